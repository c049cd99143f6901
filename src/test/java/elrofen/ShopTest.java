package elrofen;

import static elrofen.MenuTest.DOWN;
import static elrofen.MenuTest.F2;
import static elrofen.MenuTest.FIRE;
import static elrofen.MenuTest.UP;
import static elrofen.GameHarness.get;
import static elrofen.MenuTest.gold;
import static elrofen.MenuTest.items;
import static elrofen.MenuTest.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import app.sprite.GameResources;

/**
 * Jobs 10 and 11 of JOBS.md, through the shipped map 0-1: its 商人 runs 3(0) (items) and its
 * 煉金師 runs 5(0) (combine). Items 0..2 are 藥草 (20 gold), 魔法水 (40) and 萬能藥 (150); the one
 * recipe makes 萬能藥 from 藥草 then 魔法水.
 */
public class ShopTest {
    static final int LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    /** Holds a direction until the condition holds (or 8 s pass), then releases it. */
    static void walk(GameHarness h, int key, BooleanSupplier until) {
        h.hold(key);
        boolean reached = h.waitUntil(until, 8000);
        h.release(key);
        assertTrue(reached);
        GameHarness.sleep(100);
    }

    static int x(GameHarness h) {
        return h.canvas.game.player.getPixelX();
    }

    /**
     * A new game past the soldiers of 0-0 (progress 2, as their scripted battle leaves it, and no
     * random encounter on the way), down through the link to 0-1, then into the role standing at
     * column col of row 5, and Enter and a key for its greeting.
     */
    static GameHarness talkOnMap01(int col) {
        GameHarness h = GameHarness.newGame(false);
        GameResources.storyValues[0] = 2;
        GameHarness.set(h.canvas.game, "stepsSinceBattle", -100000);
        walk(h, DOWN, () -> (Integer) get(h.canvas.game, "currentStage") != 0);
        assertTrue(h.waitUntil(() -> !h.canvas.game.transitionPending, 3000));
        GameHarness.set(h.canvas.game, "stepsSinceBattle", -100000);
        talk(h, col);
        return h;
    }

    /** From row 3 or 4 of 0-1: up a little, along to column col, down into its role, and its greeting. */
    static void talk(GameHarness h, int col) {
        walk(h, UP, () -> h.canvas.game.player.getPixelY() <= 56);
        int target = col * 16 + 8;
        walk(h, x(h) > target ? LEFT : RIGHT, () -> Math.abs(x(h) - target) <= 6);
        walk(h, DOWN, () -> (Boolean) get(h.canvas.game, "nearNpc"));
        keys(h, FIRE, FIRE);
        assertTrue(h.waitUntil(() -> DrawUtil.screenState >= 4, 1000));
        h.screen();                      // the list sets its selection while painting
    }

    @Test
    public void buyWithAndWithoutGoldThenSell() {
        GameHarness h = talkOnMap01(2);
        assertEquals(4, DrawUtil.screenState);
        int gold = gold(h);
        assertEquals(100, gold);         // the opening script's 4(100)
        byte[] items = items(h);
        int herbs = items[0];
        keys(h, FIRE, FIRE);             // 買東西, 藥草
        assertEquals(herbs + 1, items[0]);
        assertEquals(gold - 20, gold(h));
        keys(h, DOWN, DOWN, FIRE);       // 萬能藥 costs 150: not enough gold, nothing is bought
        assertEquals(0, items[2]);
        assertEquals(gold - 20, gold(h));
        keys(h, F2, DOWN, FIRE, FIRE);   // 賣物品, 藥草: half its price back
        assertEquals(herbs, items[0]);
        assertEquals(gold - 10, gold(h));
        items[1] = 1;                    // the last 魔法水, on the bottom row: sold, then nothing more
        keys(h, DOWN, FIRE, FIRE);
        assertEquals(0, items[1]);
        assertEquals(gold - 10 + 20, gold(h));
        keys(h, F2, F2);                 // back to the top, then out: the script ends on the map
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 0, 1000));
    }

    /** The smith's list left on its last row; the shop keeper's shorter list opens on its first row. */
    @Test
    public void aSecondShopStartsOnItsFirstRow() {
        GameHarness h = talkOnMap01(6);
        byte[] items = items(h);
        int herbs = items[0], gold = gold(h);
        keys(h, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, F2, F2);
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 0 && !h.canvas.game.isParsing(), 1000));
        talk(h, 2);
        keys(h, FIRE, FIRE);             // 買東西, 藥草
        assertEquals(herbs + 1, items[0]);
        assertEquals(gold - 20, gold(h));
    }

    @Test
    public void combineWithAndWithoutRecipe() {
        GameHarness h = talkOnMap01(10);
        assertEquals(5, DrawUtil.screenState);
        byte[] items = items(h);
        int herbs = items[0], water = items[1];
        keys(h, FIRE, DOWN, FIRE, FIRE); // 藥草, then 魔法水, combine: the recipe's 萬能藥
        assertEquals(herbs - 1, items[0]);
        assertEquals(water - 1, items[1]);
        assertEquals(1, items[2]);
        keys(h, FIRE, FIRE, UP, FIRE, FIRE);   // 魔法水, then 藥草: no recipe, item 48
        assertEquals(herbs - 2, items[0]);
        assertEquals(water - 2, items[1]);
        assertEquals(1, items[2]);
        assertEquals(1, items[48]);
        keys(h, FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);   // the one 萬能藥 as both materials: nothing
        assertEquals(1, items[2]);
        assertEquals(1, items[48]);
        keys(h, F2, F2, F2);             // material 2 -> material 1 -> out: the script ends on the map
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 0, 1000));
    }
}
