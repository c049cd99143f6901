/*
 * Tests of walking, map links, the exit prompt and the music toggle, each starting a game through
 * GameHarness, driving it only by key events and reading the game's private fields by reflection.
 * newGame sets the random-battle step counter far negative so that walks are not cut short by a
 * battle. walk holds a direction until the hero's pixel position has stayed the same for 250 ms,
 * or until a map change or a script starts. The helpers read h.canvas.game again on every call,
 * since leaving or loading a game replaces that object.
 */
package elrofen;

import static elrofen.GameHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import app.anim.Role;
import app.sprite.GameResources;

/**
 * Job 5 and the 0 key of JOBS.md, on the maps of tools/gen_data.py. A new game leaves the hero at
 * (112, 144) on 0-0 (15 x 20 tiles); 村民 stands at tile (4, 8), walls fill columns 0..1 of row 6,
 * the link at tile (10, 1) leads to 0-1 (15 x 30 tiles) at (7, 3), and the one at (14, 10) needs
 * progress 5.
 */
public class MapTest {
    /**
     * F2 is the right soft key, SOFT2, which answers no at the exit prompt and opens that prompt
     * on the map.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, F2 = GameHarness.SOFT2;

    /**
     * Sound is answered no at the prompt, so no music player runs during these walks.
     */
    static GameHarness newGame() {
        GameHarness h = GameHarness.newGame(false);
        GameHarness.set(h.canvas.game, "stepsSinceBattle", -100000);   // no random battle in the way
        return h;
    }

    static Role hero(GameHarness h) {
        return h.canvas.game.player;
    }

    static Role role(GameHarness h, int index) {
        // Index 1 is the party's follower in the tests below.
        return ((Role[]) get(h.canvas.game, "mapUnits"))[index];
    }

    static String map(GameHarness h) {
        // currentStage indexes mapNames, so the result is a name such as "0-0" or "0-1" that the
        // tests compare as a string.
        return ((String[]) get(h.canvas.game, "mapNames"))[(Integer) get(h.canvas.game, "currentStage")];
    }

    static String[] args(GameHarness h) {
        // Element 2 holds the dialog text of the current script command in the tests below.
        return (String[]) get(h.canvas.game, "commandArgs");
    }

    /** Holds a direction until the hero stops (a block, the map's edge, an event or the wipe). */
    static void walk(GameHarness h, int key) {
        h.hold(key);
        // These are one-element arrays so that the polling lambda can update them; starting at -1,
        // -1, the first poll always counts as a move and starts the 250 ms clock.
        int[] last = {-1, -1};
        long[] since = {System.currentTimeMillis()};
        boolean stopped = h.waitUntil(() -> {
            GameResources g = h.canvas.game;
            // A wipe or a running script counts as stopped at once, so the key is released before
            // the event goes on.
            if (g.transitionPending || g.isParsing()) {
                return true;
            }
            int x = g.player.getPixelX(), y = g.player.getPixelY();
            if (x != last[0] || y != last[1]) {
                last[0] = x;
                last[1] = y;
                since[0] = System.currentTimeMillis();
            }
            // 250 ms without a pixel change counts as stopped; after 10 s the wait gives up and
            // the assert below fails.
            return System.currentTimeMillis() - since[0] > 250;
        }, 10000);
        h.release(key);
        assertTrue(stopped);
        // Lets the game's thread take the release before the next key or check.
        GameHarness.sleep(60);
    }

    @Test
    public void walkingStopsAtBlocksAndTheFollowerTrails() {
        GameHarness h = newGame();
        h.hold(UP);
        assertTrue(h.waitUntil(() -> hero(h).getPixelY() < 120, 2000));
        assertEquals(4, hero(h).getActionIndex());               // walking up while the key is held
        walk(h, UP);
        assertEquals(16, hero(h).getPixelY());                    // the map's edge
        assertEquals(1, hero(h).getActionIndex());               // released: standing, facing up
        walk(h, LEFT);
        assertEquals(8, hero(h).getPixelX());
        walk(h, DOWN);
        assertEquals(80, hero(h).getPixelY());                    // the walls' event code blocks
        assertEquals(8, hero(h).getPixelX());
        Role follower = role(h, 1);                              // member 1: the last tile left
        assertTrue(h.waitUntil(() -> follower.getPixelX() == 8 && follower.getPixelY() == 76, 2000));
        assertEquals(0, GameResources.cameraOffsetX);            // a map of the screen's size
        assertEquals(0, GameResources.cameraOffsetY);
    }

    @Test
    public void linkWipesToTheOtherMapAndTheCameraFollowsInsideIt() {
        GameHarness h = newGame();
        walk(h, UP);
        walk(h, RIGHT);
        assertTrue(h.canvas.game.transitionPending);             // keys and walking stop
        assertEquals("0-0", map(h));
        assertTrue(h.waitUntil(() -> map(h).equals("0-1"), 3000));
        assertTrue(h.waitUntil(() -> !h.canvas.game.transitionPending, 3000));
        assertEquals(112, hero(h).getPixelX());
        // The link lands on tile (7, 3), and 7 * 16 = 112, 3 * 16 = 48.
        assertEquals(48, hero(h).getPixelY());
        assertEquals(112, role(h, 1).getPixelX());                // the follower comes along
        assertEquals(0, GameResources.cameraOffsetY);             // clamped at the top
        h.hold(DOWN);
        assertTrue(h.waitUntil(() -> {
            int y = hero(h).getPixelY();
            // The camera keeps the hero near the screen's middle row: offset plus y must come
            // within 4 of 160 at some moment while y is between 240 and 400.
            return y > 240 && y < 400 && Math.abs(GameResources.cameraOffsetY + y - 160) <= 4;
        }, 4000));
        h.release(DOWN);
        walk(h, DOWN);
        // 30 rows of 16 px give 480, and the hero stops 2 px short of it, at 478.
        assertEquals(30 * 16 - 2, hero(h).getPixelY());            // the map's last row
        // The offset is 320 - 480 = -160, which shows the last map row at the bottom of the
        // screen.
        assertEquals(320 - 30 * 16, GameResources.cameraOffsetY);  // clamped at the bottom
        assertEquals(0, GameResources.cameraOffsetX);
    }

    @Test
    public void lockedLinkShowsItsMessageAndBlocks() {
        GameHarness h = newGame();
        walk(h, RIGHT);
        // The map is 15 tiles of 16 px, 240 px wide, and the hero stops at x 230.
        assertEquals(230, hero(h).getPixelX());                   // the map's right edge
        assertEquals("facing right, drawn where he stands", BattleTest.rgb("/res/r0.png"), h.screen().pixel(236, 144));
        walk(h, DOWN);
        // From (230, 144) the hero steps onto the link at tile (14, 10), which needs progress 5;
        // it shows a dialog instead and the hero does not move.
        assertTrue(h.waitUntil(() -> h.canvas.game.dialogPending, 1000));
        assertEquals("前方危險，暫時不能通過。", args(h)[2]);
        assertEquals(144, hero(h).getPixelY());
        assertFalse(h.canvas.game.transitionPending);
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> !h.canvas.game.isParsing(), 1000));
        assertEquals("0-0", map(h));
    }

    @Test
    public void exitPromptNoStaysYesReturnsToTheTitleMenu() {
        GameHarness h = newGame();
        h.press(F2);
        assertTrue((Boolean) get(h.canvas, "showExitConfirm"));
        h.press(F2);                                              // no
        assertFalse((Boolean) get(h.canvas, "showExitConfirm"));
        assertEquals(0, DrawUtil.screenState);
        walk(h, RIGHT);                                           // still playing
        assertEquals(230, hero(h).getPixelX());
        h.press(F2);
        h.press(FIRE);                                            // yes
        // Screen 3 is the title menu, and the game object is dropped.
        assertEquals(3, DrawUtil.screenState);
        assertNull(h.canvas.game);
        assertTrue(h.waitUntil(() -> TitleTest.menu(h.screen()), 1000));
    }

    @Test
    public void zeroStopsAndRestartsTheMusic() {
        GameHarness h = GameHarness.start();
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 3, 8000));
        h.press(FIRE);                                            // sound: yes
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> (Boolean) get(h.canvas, "showIntro"), 2000));
        h.press(FIRE);
        // The player exists only after sound was answered yes and the map screen is up.
        assertTrue(h.waitUntil(() -> get(h.canvas, "midiPlayer") != null, 5000));
        assertEquals(0, DrawUtil.screenState);
        assertEquals(Player.STARTED, ((Player) get(h.canvas, "midiPlayer")).getState());
        // Key codes '0'..'9' are the characters themselves, so '0' toggles the music off, and the
        // next press turns it back on.
        h.press('0');
        assertNull(get(h.canvas, "midiPlayer"));
        assertEquals((byte) 0, get(h.canvas, "soundOn"));
        h.press('0');
        assertNotNull(get(h.canvas, "midiPlayer"));
        assertEquals(Player.STARTED, ((Player) get(h.canvas, "midiPlayer")).getState());
    }
}
