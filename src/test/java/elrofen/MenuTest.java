package elrofen;

import static elrofen.GameHarness.get;
import static elrofen.GameHarness.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 9 of JOBS.md: the in-game menu (F1 on the map, screen 2). */
public class MenuTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE,
            F1 = GameHarness.SOFT1, F2 = GameHarness.SOFT2;

    /** A key, then one painted frame (the screens set their cursors' targets while painting). */
    static void keys(GameHarness h, int... codes) {
        for (int k : codes) {
            h.press(k);
            h.screen();
        }
    }

    /** Holds a key for ms milliseconds, as a player walking does. */
    static void hold(GameHarness h, int key, long ms) {
        h.hold(key);
        GameHarness.sleep(ms);
        h.release(key);
        GameHarness.sleep(100);
    }

    static short[] stats(GameHarness h, int member) {
        return ((short[][]) get(h.canvas.game, "charStats"))[member];
    }

    static byte[] items(GameHarness h) {
        return (byte[]) get(h.canvas.game, "itemCounts");
    }

    static byte[] equipment(GameHarness h) {
        return (byte[]) get(h.canvas.game, "equipCounts");
    }

    static int gold(GameHarness h) {
        return (Integer) get(h.canvas.game, "gold");
    }

    /** 藥草 (item 0, restores 30% of max HP) given to the hero: heals up to the maximum, one used each time. */
    @Test
    public void potionHealsAndIsUsedUp() {
        GameHarness h = GameHarness.newGame(false);
        short[] hero = stats(h, 0);
        hero[25] = 80;
        hero[2] = 10;
        int potions = items(h)[0];
        keys(h, F1);
        assertEquals(2, DrawUtil.screenState);
        keys(h, FIRE, FIRE, FIRE);       // 物品, the first item, the first member
        assertEquals(10 + 80 * 30 / 100, hero[2]);
        assertEquals(potions - 1, items(h)[0]);
        hero[2] = 70;
        keys(h, FIRE, FIRE);             // back on the item list: the same again
        assertEquals(80, hero[2]);
        assertEquals(potions - 2, items(h)[0]);
        keys(h, F2, F2);                 // item list -> top -> map
        assertEquals(0, DrawUtil.screenState);
    }

    /**
     * 技能 治療 on the hero heals max HP times its percent (the battle's preview amount) and costs
     * 法師 its MP; with less MP than the cost it can't be chosen.
     */
    @Test
    public void healingSkillHealsThePreviewAmountAndNeedsTheMp() {
        GameHarness h = GameHarness.newGame(false);
        short[] hero = stats(h, 0), mage = stats(h, 1);
        hero[25] = 80;
        hero[2] = 10;
        keys(h, F1, DOWN, DOWN, FIRE, FIRE, FIRE);   // 技能, 治療, the first member
        assertEquals(10 + 80 * 30 / 100, hero[2]);
        assertEquals(30 - 3, mage[3]);
        mage[3] = 2;
        keys(h, FIRE, FIRE);
        assertEquals(10 + 80 * 30 / 100, hero[2]);
        assertEquals(2, mage[3]);
    }

    /** 裝備 (equip from the list), 卸下 (remove) and 最強 (best) on the hero's weapon slot. */
    @Test
    public void equipRemoveAndBestChangeAttack() {
        GameHarness h = GameHarness.newGame(false);
        short[] hero = stats(h, 0);
        int attack = hero[4];
        int sword = equipment(h)[0];     // 短劍 (type 1, power 10), from the new game's stock
        assertTrue(sword > 0);
        keys(h, F1, DOWN, FIRE, FIRE);   // 裝備, member 0
        keys(h, FIRE, FIRE, FIRE);       // 裝備 -> slot 0 -> the list -> 短劍
        assertEquals(attack + 10, hero[4]);
        assertEquals(1, hero[27]);
        assertEquals(sword - 1, equipment(h)[0]);
        keys(h, F2, F2, DOWN, DOWN, FIRE, FIRE);   // back to the actions, 卸下, slot 0
        assertEquals(attack, hero[4]);
        assertEquals(0, hero[27]);
        assertEquals(sword, equipment(h)[0]);
        keys(h, F2, DOWN, FIRE);         // 最強
        assertEquals(attack + 10, hero[4]);
        assertEquals(1, hero[27]);
    }

    /** 保存 to a slot, walk and spend, then 讀取 the slot: position, items and gold come back. */
    @Test
    public void saveThenLoadRestores() {
        GameHarness h = GameHarness.newGame(false);
        keys(h, F1, DOWN, DOWN, DOWN, FIRE, DOWN);   // 保存, the next slot
        int slot = DrawUtil.selectedSaveSlot;
        int[] before = h.snapshot();
        keys(h, FIRE);
        assertTrue(h.waitUntil(() -> !(Boolean) get(h.screen().canvas.game, "isConfirmed"), 2000));
        assertEquals(1, DrawUtil.slotFilled[slot]);
        int[] after = h.screen().snapshot();   // below the slots, where the message is
        assertFalse("保存完畢 stays after the save", Arrays.equals(Arrays.copyOfRange(before, 200 * 240, 320 * 240),
                Arrays.copyOfRange(after, 200 * 240, 320 * 240)));
        keys(h, F2, F2);
        int x = h.canvas.game.player.getPixelX(), y = h.canvas.game.player.getPixelY();
        int gold = gold(h);
        byte potions = items(h)[0];
        set(h.canvas.game, "stepsSinceBattle", -100000);   // no random encounter on this short walk
        hold(h, DOWN, 400);
        assertNotEquals(y, h.canvas.game.player.getPixelY());
        set(h.canvas.game, "gold", gold + 500);
        items(h)[0] = 0;
        keys(h, F1, DOWN, FIRE);         // 保存 -> 讀取, the same slot
        assertEquals(slot, DrawUtil.selectedSaveSlot);
        keys(h, FIRE);
        assertTrue(h.waitUntil(() -> h.screen().canvas.game != null && DrawUtil.screenState == 0, 2000));
        assertEquals(x, h.canvas.game.player.getPixelX());
        assertEquals(y, h.canvas.game.player.getPixelY());
        assertEquals(gold, gold(h));
        assertEquals(potions, items(h)[0]);
    }
}
