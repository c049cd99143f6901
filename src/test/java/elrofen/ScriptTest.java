package elrofen;

import static elrofen.MapTest.LEFT;
import static elrofen.MapTest.RIGHT;
import static elrofen.MapTest.UP;
import static elrofen.MapTest.DOWN;
import static elrofen.MapTest.FIRE;
import static elrofen.MapTest.args;
import static elrofen.MapTest.hero;
import static elrofen.MapTest.role;
import static elrofen.GameHarness.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.anim.Role;
import app.sprite.GameResources;

/**
 * Job 6 and 7 of JOBS.md. The search tiles of map 0-0 (tools/gen_data.py) lie where walking until
 * the hero stops leaves him: right (text and titles), right then up (conditions and progress), up
 * (roles and camera), up, left (map change), up, left, down (waits and fades), up, left, down, right
 * (type 9: items and gold). Bumping into 村民 makes him the role whose next text a
 * failed condition runs, so the conditions' tile is reached without passing him. 村民 stands left of the start; the soldiers' row below
 * runs at progress 1.
 */
public class ScriptTest {
    static GameHarness at(int... keys) {
        GameHarness h = MapTest.newGame();
        for (int k : keys) {
            MapTest.walk(h, k);
        }
        return h;
    }

    static GameResources game(GameHarness h) {
        return h.canvas.game;
    }

    /** Enter, then a key for each dialog until the script ends; the dialogs' texts (or commands). */
    static List<String> search(GameHarness h) {
        List<String> seen = new ArrayList<>();
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> {
            GameResources g = game(h);
            if (g.dialogPending) {
                seen.add(args(h)[0].equals("a") ? args(h)[2] : args(h)[0]);
                if (args(h)[0].equals("k") || args(h)[0].equals("4")) {
                    assertTrue("the message is on screen", h.screen().span(DrawUtil.colorWhite) > 32);
                }
                h.press(FIRE);
            }
            return !g.isParsing() && !g.transitionPending;
        }, 10000));
        return seen;
    }

    @Test
    public void talkingShowsTheRolesDialogAndAKeyClosesIt() {
        GameHarness h = at(LEFT);
        assertEquals(76, hero(h).getPixelX());                    // another role blocks
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> game(h).dialogPending, 1000));
        assertEquals("村民", args(h)[1]);
        assertEquals("南邊的路上有士兵把守，小心。", args(h)[2]);
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> !game(h).isParsing(), 1000));
    }

    @Test
    public void typeNineSearchGivesItemsAndGoldOnceThenNothing() {
        GameHarness h = at(UP, LEFT, DOWN, RIGHT);
        byte[] items = MenuTest.items(h), equipment = MenuTest.equipment(h);
        int potions = items[1], armour = equipment[2], gold = MenuTest.gold(h);
        assertEquals(Arrays.asList("牆角有個錢袋。", "k", "k", "4"), search(h));
        assertEquals(potions + 2, items[1]);                     // k(0,1,2), added once
        assertEquals(armour + 1, equipment[2]);                  // k(1,2,1)
        assertEquals(gold + 30, MenuTest.gold(h));                // 4(30)
        assertEquals(Arrays.asList("什麼也沒發現"), search(h));
        assertEquals(potions + 2, items[1]);
        assertEquals(gold + 30, MenuTest.gold(h));
    }

    @Test
    public void walkingOntoAProgressKeyedTileRunsItsEvent() {
        GameHarness h = MapTest.newGame();
        assertEquals(1, GameResources.storyValues[0]);
        MapTest.walk(h, DOWN);
        assertTrue(h.waitUntil(() -> game(h).dialogPending, 1000));
        assertEquals("站住！不准通過！", args(h)[2]);
        assertTrue(hero(h).getPixelY() < 256);                   // stopped on entering row 16
    }

    @Test
    public void textPagesThenScrollThenTheFinalTitleEndsTheGame() {
        GameHarness h = at(RIGHT);
        GameResources g = game(h);
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> g.dialogPending, 1000));
        int length = args(h)[2].length(), pages = (length + DrawUtil.charsPerLine - 1) / DrawUtil.charsPerLine;
        assertTrue(pages > 1);
        for (int page = 0; page < pages; page++) {
            assertTrue(h.waitUntil(() -> g.dialogPending, 1000));
            assertEquals("a", args(h)[0]);
            assertEquals(page, get(g, "dialogPage"));
            h.press(FIRE);
        }
        assertTrue(h.waitUntil(() -> args(h)[0].equals("n"), 1000));
        long start = System.currentTimeMillis();
        GameHarness.sleep(3000);
        assertTrue("the scroll is on screen", h.screen().span(DrawUtil.colorCream) > 32);
        assertTrue(h.waitUntil(() -> args(h)[0].equals("m"), 14000));
        assertTrue(System.currentTimeMillis() - start > 11500);   // 380 px over 12 s
        assertEquals(250, get(g, "titleBottomX"));                // line two enters from the right
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        System.setErr(System.out);
        try {
            assertTrue(h.waitUntil(() -> DrawUtil.screenState == 3, 6000));
            GameHarness.sleep(200);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertNull(h.canvas.game);
        assertFalse(console.toString(), console.toString().contains("Exception"));
    }

    @Test
    public void conditionsAndProgressRunTheirBranches() {
        GameHarness h = at(RIGHT, UP);
        GameResources g = game(h);
        short[] visible = (short[]) get(g, "stageRoleBits");
        byte[] party = (byte[]) get(g, "inParty");
        int before = visible[0];
        short[] member2 = MenuTest.stats(h, 2);
        MenuTest.stats(h, 0)[0] = 2;                              // the hero a level up
        int attack = member2[4];
        assertEquals(0, search(h).size());                        // the last c fails: no dialog
        assertEquals(1, GameResources.storyValues[4]);            // b(4) d(1)
        assertArrayEquals(new byte[] {1, 1, 1}, party);           // v(0,2): member 2 joins
        assertEquals(before ^ 1 << 2 ^ 3 << 4, visible[0]);       // and 0(4,5) flips two bits
        assertEquals(attack + 3, member2[4]);                     // at the hero's level: 攻 gains as at a level-up
        assertEquals(member2[25], member2[2]);
        assertEquals(0, search(h).size());                        // now u(0,0) fails at once
        assertEquals(before ^ 1 << 2 ^ 3 << 4, visible[0]);
        assertEquals(1, party[2]);
    }

    @Test
    public void rolesAndTheCameraMove() {
        GameHarness h = at(UP);
        GameResources g = game(h);
        Role villager = role(h, 3), elder = role(h, 4);
        int[] lowest = {0};
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> {
            lowest[0] = Math.min(lowest[0], GameResources.cameraOffsetY);
            return g.dialogPending;
        }, 3000));
        assertEquals(-48, lowest[0]);                            // o(0,3)
        assertEquals(0, GameResources.cameraOffsetX);             // r: the hero at (112, 16) near (100, 100)
        assertEquals(80, GameResources.cameraOffsetY);
        h.press(FIRE);
        boolean[] followed = {false};
        int colour = BattleTest.rgb("/res/n3.png");
        assertTrue(h.waitUntil(() -> {
            // on f's later frames: its first one still has r's locked camera
            followed[0] |= args(h)[0].equals("f") && villager.getPixelY() > 150 && h.screen().pixel(108, 104) == colour;
            return g.dialogPending;
        }, 10000));
        assertTrue("e(3): the camera keeps 村民 at (100, 100)", followed[0]);
        assertEquals(64, villager.getPixelX());                   // f down to row 11, w up to row 8
        assertEquals(128, villager.getPixelY());
        assertSame(elder, role(h, 3));                            // z(3,4)
        assertSame(villager, role(h, 4));
        assertEquals(112, role(h, 1).getPixelX());                // 1 walks, then y places
        assertEquals(96, role(h, 1).getPixelY());
        assertEquals(0, hero(h).getLastDirection());              // j(0,0)
        assertEquals(39, hero(h).getPixelX());                    // y(0,3,4), then 2 to x < 40
        assertEquals(64, hero(h).getPixelY());
        Object actor = ((Object[]) get(g, "actorPool"))[4];
        assertEquals(-9, get(actor, "currentX"));                 // moved along by 2
        assertEquals(true, get(actor, "finished"));               // p(5,0) waited for one pass
        assertEquals((byte) 1, ((byte[][]) get(g, "charLayer"))[6][12]);   // q(1,6,12,1)
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> !g.isParsing(), 1000));
    }

    @Test
    public void waitsAndFadesTakeTheirTime() {
        GameHarness h = at(UP, LEFT, DOWN);
        GameResources g = game(h);
        long start = System.currentTimeMillis();
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> args(h)[0].equals("h"), 3000));
        assertTrue(System.currentTimeMillis() - start > 500);     // t: 22 frames of a growing band
        assertEquals((byte) 22, get(g, "fadeBandStep"));
        long wait = System.currentTimeMillis();
        assertTrue(h.waitUntil(() -> args(h)[0].equals("x"), 3000));
        assertTrue(System.currentTimeMillis() - wait > 900);      // h(1)
        assertTrue(h.waitUntil(() -> g.dialogPending, 3000));
        assertEquals((byte) -1, get(g, "fadeBandStep"));          // x shrank it away
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> !g.isParsing(), 1000));
    }

    @Test
    public void mapChangeLoadsTheOtherMapAndGoesOn() {
        GameHarness h = at(UP, LEFT);
        GameResources g = game(h);
        assertEquals(8, hero(h).getPixelX());
        assertEquals(16, hero(h).getPixelY());
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> g.transitionPending, 1000));
        assertTrue(h.waitUntil(() -> g.dialogPending, 5000));
        assertEquals("0-1", MapTest.map(h));
        assertEquals(112, hero(h).getPixelX());
        assertEquals(160, hero(h).getPixelY());
        assertEquals("來到了另一張地圖。", args(h)[2]);
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> !g.isParsing(), 1000));
    }
}
