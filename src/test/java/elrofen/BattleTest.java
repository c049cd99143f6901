package elrofen;

import static elrofen.GameHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.sprite.GameResources;

/**
 * Job 8 of JOBS.md: battles, driven by keys on map 0-0 of tools/gen_data.py (random groups of
 * wolves and soldiers, and the soldiers' scripted battle on the row of event tiles 4 at row 16).
 */
public class BattleTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT2 = GameHarness.SOFT2;
    static final int ATTACK = 0, DEFEND = 1, ESCAPE = 4;

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static boolean flag(Object o, String name) {
        return (Boolean) get(o, name);
    }

    /** Holds key for ms while on the map; returns true once a battle screen is up. */
    static boolean walk(GameHarness h, int key, long ms) {
        h.hold(key);
        GameHarness.sleep(ms);
        h.release(key);
        return DrawUtil.screenState == 1;
    }

    /** Walks right and left on the hero's row until a random encounter opens the battle screen. */
    static void walkIntoRandomBattle(GameHarness h) {
        assertTrue(h.waitUntil(() -> walk(h, RIGHT, 1500) || walk(h, LEFT, 1500), 25000));
        assertTrue(flag(h.canvas.game, "canEscape"));
    }

    static boolean partyTurn(GameResources g) {
        return DrawUtil.screenState == 1 && flag(g, "isPartyTurn") && num(g, "battlePhase") == 0
                && !flag(g, "battleOver") && !flag(g, "commandPressed");
    }

    /** On the party's turn moves the command cursor to cmd and confirms it. */
    static void command(GameHarness h, int cmd) {
        GameResources g = h.canvas.game;
        assertTrue(h.waitUntil(() -> partyTurn(g), 15000));
        for (int i = 0; i < 5 && num(g, "selectedCommand") != cmd; i++) {
            h.press(RIGHT);
        }
        assertEquals(cmd, num(g, "selectedCommand"));
        h.press(FIRE);
    }

    /** On the target grid (phase 1) moves the one-cell mask onto the first cell of a living enemy. */
    static void aim(GameHarness h) {
        GameResources g = h.canvas.game;
        short[][] enemies = (short[][]) get(g, "enemyStats");
        int target = -1;
        for (int e = 0; e < 3 && target < 0; e++) {
            if (enemies[e][1] > 0) {
                target = Integer.numberOfTrailingZeros(enemies[e][23]);
            }
        }
        int cell = Integer.numberOfTrailingZeros(num(g, "targetMask"));
        for (; cell % 5 < target % 5; cell++) h.press(RIGHT);
        for (; cell % 5 > target % 5; cell--) h.press(LEFT);
        for (; cell / 5 < target / 5; cell += 5) h.press(DOWN);
        for (; cell / 5 > target / 5; cell -= 5) h.press(UP);
        assertEquals(1 << target, num(g, "targetMask"));
    }

    static int rgb(String png) {
        try {
            return javax.imageio.ImageIO.read(BattleTest.class.getResource(png)).getRGB(0, 0) & 0xFFFFFF;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static short[][] stats(GameResources g) {
        return (short[][]) get(g, "charStats");
    }

    static short[][] enemies(GameResources g) {
        return (short[][]) get(g, "enemyStats");
    }

    /** Setup only, to keep the tests short: the enemies are left with 1 HP each; then attacks until the battle is won. */
    static void win(GameHarness h, Runnable afterEachAttack) {
        GameResources g = h.canvas.game;
        for (short[] e : enemies(g)) {
            e[1] = (short) Math.min(e[1], 1);
        }
        assertTrue(h.waitUntil(() -> {
            if (flag(g, "battleOver")) return true;
            if (partyTurn(g)) {
                command(h, ATTACK);
                h.waitUntil(() -> num(g, "battlePhase") == 1, 2000);
                aim(h);
                h.press(FIRE);
                afterEachAttack.run();
            }
            return false;
        }, 25000));
    }

    @Test
    public void randomBattleAttackAndVictory() {
        GameHarness h = GameHarness.newGame(false);
        GameResources g = h.canvas.game;
        int gold = num(g, "gold");
        int exp = stats(g)[0][1];
        walkIntoRandomBattle(h);
        short[][] enemies = (short[][]) get(g, "enemyStats");
        int enemyGold = 0;
        int enemyExp = 0;
        for (short[] e : enemies) {
            if (e[22] >= 0) {
                enemyGold += e[15];
                enemyExp += e[14];
            }
        }
        assertTrue("the map's enemy group is placed", enemies[0][22] >= 0 && enemies[0][1] > 0);
        assertTrue("the battle background is drawn", h.screen().shows(rgb("/res/mf0.png")));
        // Setup only: the enemies neither dodge nor hit, and are of element 1.
        for (short[] e : enemies) {
            e[4] = -100;
            e[13] = 1;
        }

        // The first attack targets the member's default mask (stat 33), and the grid stops the
        // mask at its edges: 5 columns, 3 rows.
        command(h, ATTACK);
        assertTrue(h.waitUntil(() -> num(g, "battlePhase") == 1, 2000));
        int side = num(g, "actingMember");
        stats(g)[side][21] = 1;          // setup only: this member's attacks match element 1
        assertEquals(stats(g)[side][33], num(g, "targetMask"));
        h.press(LEFT);
        h.press(UP);
        assertEquals(1, num(g, "targetMask"));
        for (int i = 0; i < 6; i++) h.press(RIGHT);
        for (int i = 0; i < 4; i++) h.press(DOWN);
        assertEquals(1 << 14, num(g, "targetMask"));
        aim(h);
        int[] hp = {enemies[0][1], enemies[1][1], enemies[2][1]};
        h.press(FIRE);
        assertEquals(2, num(g, "battlePhase"));
        assertEquals("元素相克", get(g, "damageSuffix"));
        int[] hit = new int[3];
        int marked = 0;
        for (int e = 0; e < 3; e++) {
            hit[e] = enemies[e][25] == 1 || enemies[e][25] == 3 ? enemies[e][24] : 0;
            marked += enemies[e][25] > 0 ? 1 : 0;
        }
        assertEquals("the targeted enemy is hit (or missed)", 1, marked);
        // A hit (result 1, or 3 for a critical) is taken off when the attack's effect ends.
        assertTrue(h.waitUntil(() -> num(g, "battlePhase") != 2 || flag(g, "battleOver"), 3000));
        for (int e = 0; e < 3; e++) {
            assertEquals(hp[e] - hit[e], enemies[e][1]);
        }

        // The next plain hits carry no element note; member 1, at the last level, still gains and
        // the rewards go on to the hero.
        stats(g)[side][21] = 0;
        stats(g)[1][0] = 5;
        win(h, () -> assertEquals("", get(g, "damageSuffix")));
        assertEquals(gold + enemyGold, num(g, "gold"));
        assertEquals(exp + enemyExp, stats(g)[0][1]);
        assertEquals(1, DrawUtil.screenState);
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 0 || h.pressAfter(FIRE, 50), 3000));
        assertFalse(flag(g, "battleOver"));
    }

    /**
     * Walks into a random battle. Setup only: the enemies attack plainly, and their agility
     * decides their hits (20: every one lands, -100: none does).
     */
    static GameResources plainBattle(GameHarness h, int agility) {
        walkIntoRandomBattle(h);
        for (short[] e : enemies(h.canvas.game)) {
            e[4] = (short) agility;
            e[7] = 100;
        }
        return h.canvas.game;
    }

    /** Member 1 is out, so the hero takes the hits; the enemies attack plainly and never miss. */
    @Test
    public void theEnemiesFirstHitMeetsTheHerosDefence() {
        GameHarness h = GameHarness.newGame(false);
        GameResources g = plainBattle(h, 20);
        short[][] enemies = enemies(g), party = stats(g);
        party[1][2] = 0;
        command(h, ATTACK);
        assertTrue(h.waitUntil(() -> num(g, "battlePhase") == 1, 2000));
        aim(h);
        h.press(FIRE);
        int[] hit = new int[2];
        assertTrue(h.waitUntil(() -> {
            hit[0] = party[0][24];
            hit[1] = enemies[num(g, "actingEnemy")][2] - party[0][5];   // attack less defence
            return !flag(g, "isPartyTurn") && party[0][23] == 1;
        }, 10000));
        int plain = hit[0] > hit[1] * 104 / 100 ? hit[0] / 2 : hit[0];   // a critical doubles it
        assertTrue(hit[0] + " from " + hit[1], plain >= hit[1] * 95 / 100 && plain <= hit[1] * 104 / 100);
    }

    /** The hero and the enemy in slot 0 are poisoned, and the enemies never hit: 10 a round each. */
    @Test
    public void poisonTakesTenOnceARoundOnBothSides() {
        GameHarness h = GameHarness.newGame(false);
        GameResources g = plainBattle(h, -100);
        short[][] enemies = enemies(g), party = stats(g);
        party[0][31] = 1;
        enemies[0][26] = 1;
        int[] hp = new int[4];
        for (int round = 0; round < 2; round++) {
            assertTrue(h.waitUntil(() -> partyTurn(g) && num(g, "actingMember") == 0, 15000));
            hp[round * 2] = party[0][2];
            hp[round * 2 + 1] = enemies[0][1];
            command(h, DEFEND);
            command(h, DEFEND);
        }
        assertEquals(hp[0] - 10, hp[2]);
        assertEquals(hp[1] - 10, hp[3]);
    }

    @Test
    public void defeatShowsGameOverAndAKeyReturnsToTheTitle() {
        GameHarness h = GameHarness.newGame(false);
        GameResources g = h.canvas.game;
        walkIntoRandomBattle(h);
        // Setup only: member 1 is down and member 0 has 1 HP, so the next hit ends the battle.
        stats(g)[1][2] = 0;
        stats(g)[0][2] = 1;
        command(h, DEFEND);
        assertTrue(h.waitUntil(() -> !flag(g, "isPartyTurn") || DrawUtil.screenState == 6, 3000));
        assertEquals("defend doubles the defence", 2 * stats(g)[0][5], ((short[]) get(g, "memberDefence"))[0]);
        // Enemies act until they hit; a miss gives member 0 another turn.
        assertTrue(h.waitUntil(() -> {
            if (partyTurn(g)) command(h, DEFEND);
            return DrawUtil.screenState == 6;
        }, 25000));
        assertTrue(h.screen().shows(rgb("/res/k2.png")));
        h.press(FIRE);
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 3 && h.canvas.game == null, 2000));
    }

    @Test
    public void scriptedBattleRefusesEscapeAndWonResumesItsScript() {
        GameHarness h = GameHarness.newGame(false);
        GameResources g = h.canvas.game;
        // Down to the event row, through the soldier's line; random battles on the way are fled.
        assertTrue(h.waitUntil(() -> {
            if (DrawUtil.screenState == 1) {
                if (!flag(g, "canEscape")) return true;
                if (partyTurn(g)) command(h, ESCAPE);
                return false;
            }
            if (g.dialogPending) return h.pressAfter(FIRE, 50);
            return !g.isParsing() && walk(h, DOWN, 300) && false;   // no key held into the battle
        }, 25000));
        // l(25,26,0,6,8,0): templates 0 and 1 on cells 6 and 8, the third slot empty.
        short[][] enemies = (short[][]) get(g, "enemyStats");
        assertEquals(0, enemies[0][22]);
        assertEquals(1, enemies[1][22]);
        assertEquals(-1, enemies[2][22]);
        assertEquals(1 << 6, enemies[0][23]);
        assertEquals(1 << 8, enemies[1][23]);
        command(h, ESCAPE);
        assertTrue(h.waitUntil(() -> "無法逃跑".equals(get(g, "statusText")), 2000));
        assertEquals(1, DrawUtil.screenState);
        assertTrue("the member keeps the turn", partyTurn(g) && num(g, "actingMember") == 0);
        // Defend passes the turn to member 1, whose escape is refused too.
        command(h, DEFEND);
        assertTrue(h.waitUntil(() -> partyTurn(g) && num(g, "actingMember") == 1, 2000));
        command(h, ESCAPE);
        assertTrue(h.waitUntil(() -> "無法逃跑".equals(get(g, "statusText")), 2000));
        assertEquals(1, num(g, "actingMember"));
        win(h, () -> { });
        assertTrue(h.waitUntil(() -> DrawUtil.screenState == 0 || h.pressAfter(FIRE, 50), 5000));
        assertTrue(h.waitUntil(() -> g.dialogPending, 2000));
        assertEquals("總算打退他們了。", MapTest.args(h)[2]);   // after d(2)
        assertEquals(2, GameResources.storyValues[0]);
    }
}
