/*
 * Drives the MIDlet from launch through the logo screen (state 7) to the title (state 3), telling
 * screens apart by single pixel colours. The first test checks that the logo lasts at least 4 s
 * and that the sound prompt replaces the menu buttons until a soft key answers it. The second
 * walks the menu to help, about and exit. It checks that a help page changes on DOWN and comes
 * back on UP, and that exiting leaves no running MIDlet.
 */
package elrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2 of JOBS.md. The colours are those of tools/gen_data.py's placeholders. */
public class TitleTest {
    static final int LOGO = 0x3060C0, MENU = 0x804020, K2 = 0x20A040, ABOUT = 0xC040A0;

    /** The title menu's buttons are drawn: the lowest (退出) covers (21..99, 250..282). */
    static boolean menu(GameHarness h) {
        // Needs state 3, the menu colour inside the lowest button's box and zero at the corner,
        // which the help and about screens paint with K2 instead.
        return DrawUtil.screenState == 3 && h.pixel(25, 255) == MENU && h.pixel(0, 0) == 0;
    }

    @Test
    public void logoThenSoundPromptThenMenu() {
        long start = System.currentTimeMillis();
        GameHarness h = GameHarness.start();
        assertEquals(7, DrawUtil.screenState);
        assertTrue(h.screen().shows(LOGO));
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 3, 8000));
        assertTrue(System.currentTimeMillis() - start >= 4000);
        h.screen();
        assertEquals(MENU, h.pixel(120, 100));   // title picture, and 是否播放聲音 instead of buttons
        // Zero where the 退出 button would be shows the prompt is up and the buttons are not yet
        // drawn.
        assertEquals(0, h.pixel(25, 255));
        h.press(GameHarness.SOFT2);               // no sound
        assertTrue(h.waitUntil(() -> menu(h.screen()), 1000));
    }

    @Test
    public void helpAboutExit() {
        GameHarness h = GameHarness.start();
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 3, 8000));
        h.press(GameHarness.FIRE);                // sound: yes
        assertTrue(h.waitUntil(() -> menu(h.screen()), 1000));
        h.press(GameHarness.DOWN);                // 開始 -> 繼續 -> 幫助
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE);
        assertTrue(menu(h.screen()));             // Enter acts only after 200 ms
        assertTrue(h.waitUntil(() -> h.screen().pixel(0, 0) == K2, 1000));
        int[] page1 = h.screen().snapshot();
        h.press(GameHarness.DOWN);
        assertFalse(Arrays.equals(page1, h.screen().snapshot()));
        h.press(GameHarness.UP);
        assertArrayEquals(page1, h.screen().snapshot());
        h.press(GameHarness.SOFT2);
        assertTrue(h.waitUntil(() -> menu(h.screen()), 1000));
        h.press(GameHarness.DOWN);                // 關於
        h.press(GameHarness.FIRE);
        assertTrue(h.waitUntil(() -> h.screen().pixel(0, 0) == K2 && h.pixel(120, 160) == ABOUT, 1000));
        h.press(GameHarness.SOFT2);
        assertTrue(h.waitUntil(() -> menu(h.screen()), 1000));
        h.press(GameHarness.DOWN);                // 退出
        h.press(GameHarness.FIRE);
        // Exit counts only once the bridge no longer reports this MIDlet and MIDlet1's static
        // instance has been set to null.
        assertTrue(h.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != h.midlet && MIDlet1.instance == null, 2000));
    }
}
