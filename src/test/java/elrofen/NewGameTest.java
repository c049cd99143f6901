/*
 * Starts a new game through GameHarness, with sound on or off, and checks by reflection that the
 * map screen (state 0) shows the stage named "0-0". It also checks that the opening script set
 * story value 0, 100 gold and party slot 0. A MIDI player exists and is started only when sound is
 * on.
 */
package elrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import app.sprite.GameResources;

/** Jobs 4 and 3 (music) of JOBS.md: 開始 reaches the first map, with music only when sound is on. */
public class NewGameTest {
    @Test
    public void newGameReachesFirstMapWithMusic() {
        GameHarness h = GameHarness.newGame(true);
        GameResources g = h.canvas.game;
        assertEquals(0, DrawUtil.screenState);
        // The current stage index picks its name out of mapNames, so this checks the loaded map
        // and not just the index.
        assertEquals("0-0", ((String[]) GameHarness.get(g, "mapNames"))[(Integer) GameHarness.get(g, "currentStage")]);
        assertEquals(1, GameResources.storyValues[0]);        // the opening script's d(1) ran
        assertEquals(100, GameHarness.get(g, "gold"));         // and its 4(100)
        assertEquals(1, ((byte[]) GameHarness.get(g, "inParty"))[0]);
        Player music = (Player) GameHarness.get(h.canvas, "midiPlayer");
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void noMusicWithSoundOff() {
        GameHarness h = GameHarness.newGame(false);
        assertEquals(0, DrawUtil.screenState);
        assertNull(GameHarness.get(h.canvas, "midiPlayer"));
    }
}
