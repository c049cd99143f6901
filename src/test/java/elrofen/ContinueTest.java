package elrofen;

import static elrofen.MenuTest.DOWN;
import static elrofen.MenuTest.F1;
import static elrofen.MenuTest.F2;
import static elrofen.MenuTest.FIRE;
import static elrofen.GameHarness.get;
import static elrofen.MenuTest.gold;
import static elrofen.MenuTest.items;
import static elrofen.MenuTest.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.sprite.GameResources;

/** Job 12 of JOBS.md: 繼續 on the title menu, the four slots of record store "t0". */
public class ContinueTest {

    /** From the title menu with 開始 selected: 繼續 opens the slot list. */
    static void openSlots(GameHarness h) {
        keys(h, DOWN, FIRE);
        assertTrue(h.waitUntil(() -> (Integer) get(h.screen().canvas, "screenMode") == 1, 1000));
    }

    /** From the map: 保存 (the menu keeps its row), on slot n. */
    static void saveTo(GameHarness h, int n) {
        keys(h, F1);
        while (((Number) get(h.canvas.game, "listCursor")).intValue() != 3) {
            keys(h, DOWN);
        }
        keys(h, FIRE);
        while (DrawUtil.selectedSaveSlot != n) {
            keys(h, DOWN);
        }
        keys(h, FIRE);
        assertTrue(h.waitUntil(() -> !(Boolean) get(h.screen().canvas.game, "isConfirmed"), 2000));
        keys(h, F2, F2);
    }

    /** The new game in slot 0; then moved, richer and with fewer herbs in slot 1, which 繼續 loads. */
    @Test
    public void continueLoadsTheGameOfTheChosenSlot() {
        GameHarness h = GameHarness.newGame(false);
        saveTo(h, 0);
        GameResources saved = h.canvas.game;
        GameHarness.set(saved, "stepsSinceBattle", -100000);   // no random encounter on this short walk
        MenuTest.hold(h, GameHarness.UP, 400);
        GameHarness.set(saved, "gold", gold(h) + 123);
        items(h)[0] = 2;
        saveTo(h, 1);
        int x = saved.player.getPixelX(), y = saved.player.getPixelY();
        int gold = gold(h);
        byte[] items = items(h).clone();
        short[] hero = MenuTest.stats(h, 0).clone();
        int progress = GameResources.storyValues[0];
        keys(h, F2, FIRE);               // 是否返回菜單: yes, to the title menu
        assertEquals(3, DrawUtil.screenState);
        GameResources.storyValues[0] = 0;   // what a new program would hold
        openSlots(h);
        assertEquals(1, DrawUtil.selectedSaveSlot);  // the slot saved last
        keys(h, FIRE);
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 0 && h.screen().canvas.game != null, 2000));
        assertNotSame(saved, h.canvas.game);
        assertEquals(x, h.canvas.game.player.getPixelX());
        assertEquals(y, h.canvas.game.player.getPixelY());
        assertEquals(gold, gold(h));
        assertTrue(Arrays.equals(items, items(h)));
        assertTrue(Arrays.equals(hero, MenuTest.stats(h, 0)));
        assertEquals(progress, GameResources.storyValues[0]);
        assertEquals(0, get(h.canvas.game, "currentStage"));
    }

    @Test
    public void enterOnEmptySlotStaysOnList() {
        GameHarness h = GameHarness.start();
        Arrays.fill(DrawUtil.slotFilled, (byte) 0);   // as in a fresh program, the slots come from the
        h.canvas.loadSaveRecords();                   // store alone (DrawUtil's statics outlive a start)
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 3, 8000));
        keys(h, F2);
        openSlots(h);
        for (int i = 0; i < 4 && DrawUtil.slotFilled[DrawUtil.selectedSaveSlot] != 0; i++) {
            keys(h, DOWN);
        }
        assertEquals(0, DrawUtil.slotFilled[DrawUtil.selectedSaveSlot]);
        keys(h, FIRE);
        GameHarness.sleep(300);
        h.screen();
        assertEquals(3, DrawUtil.screenState);
        assertEquals(1, get(h.canvas, "screenMode"));
        assertNull(h.canvas.game);
        keys(h, F2);                     // back to the title menu
        assertEquals(0, get(h.canvas, "screenMode"));
    }
}
