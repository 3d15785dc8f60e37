/*
 * Tests the options screen, state 11, reached as the play menu's fourth item, with one row each
 * for music, aim guide and cue colour, and a last row that leaves. Music is read back through the
 * state of each track's Player in GameCanvas.music, where STARTED means playing and PREFETCHED
 * means stopped. Settings are stored and read back by a new start of the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {

    private static void openOptions() {
        Game.mainMenu();
        Game.openMainItem(0);
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(11, Game.canvas().state);
    }

    private static int trackState(int track) {
        return GameCanvas.music.players[track].getState();
    }

    @Test
    public void eachRowChangesItsSetting() {
        openOptions();
        assertArrayEquals(Game.midlet.createMenu(9), GameSettings.menuItems);
        assertArrayEquals(Game.midlet.createMenu(10), GameSettings.musicLabels);
        assertArrayEquals(Game.midlet.createMenu(11), GameSettings.aimLabels);
        // Set directly so the first right key starts from music on.
        GameSettings.musicEnabled = 1;

        Game.key(Game.RIGHT);
        assertEquals(0, GameSettings.musicEnabled);
        // Turning music off stops track 0 rather than closing it, so it goes back to PREFETCHED.
        assertEquals(Player.PREFETCHED, trackState(0));
        Game.key(Game.LEFT);
        assertEquals(1, GameSettings.musicEnabled);
        assertEquals(Player.STARTED, trackState(0));

        Game.key(Game.DOWN);
        int guide = GameSettings.aimLevel;
        Game.key(Game.RIGHT);
        // The aim level cycles through 0, 1 and 2 both ways: from 1, right gives 2 and two lefts
        // give 0.
        assertEquals((guide + 1) % 3, GameSettings.aimLevel);
        Game.keys(Game.LEFT, Game.LEFT);
        assertEquals((guide + 2) % 3, GameSettings.aimLevel);

        Game.key(Game.DOWN);
        GameSettings.cueColor = 0;
        Game.key(Game.LEFT);
        assertEquals("wraps to the last colour", GameSettings.cueColors.length - 1, GameSettings.cueColor);
        Game.key(Game.RIGHT);
        assertEquals(0, GameSettings.cueColor);
        Game.key(Game.FIRE);
        // Fire on the colour row changes nothing; only the last row leaves, back to the play menu.
        assertEquals("fire only leaves from the last row", 11, Game.canvas().state);

        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(6, Game.canvas().state);
    }

    @Test
    public void settingsLastAcrossAnExitAndANewStart() throws Exception {
        openOptions();
        GameSettings.aimLevel = 0;
        GameSettings.cueColor = 0;
        GameSettings.musicEnabled = 1;
        GameSettings.gamesWon = 12;
        // Music row left turns music off, aim row left takes 0 to 2, colour row right twice takes
        // 0 to 2, and fire on the last row leaves; these are the values expected after the new
        // start.
        Game.keys(Game.LEFT, Game.DOWN, Game.LEFT, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.FIRE);
        Game.key(Game.RIGHT_SOFT);
        Game.menuReady();
        Game.openMainItem(2);
        // Fire here confirms the exit question as the left soft key does in MenuTest.
        Game.key(Game.FIRE);
        assertEquals(true, Game.ended());

        // a new start begins with the static defaults; loadStats reads the store back
        GameSettings.musicEnabled = 1;
        GameSettings.aimLevel = 0;
        GameSettings.cueColor = 0;
        GameSettings.gamesWon = 0;
        Game.restart();
        // Game.soundQuestion also waits until loading has read the record stores, so the values
        // below come from the store.
        Game.soundQuestion();
        assertEquals(12, GameSettings.gamesWon);
        assertEquals(0, GameSettings.musicEnabled);
        assertEquals(2, GameSettings.aimLevel);
        assertEquals(2, GameSettings.cueColor);
    }

    @Test
    public void menusAndTheMatchPlayTheirTrackWhichPausesAndResumes() throws Exception {
        Game.restart();
        Game.boot();
        Game.mainMenu();
        assertEquals(0, GameCanvas.music.currentTrack);
        assertEquals(Player.STARTED, trackState(0));

        Game.openMainItem(0);
        // The play menu's third item opens a practice match in state 25, which plays track 1 and
        // stops track 0.
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.await("the match", () -> Game.canvas().state == 25);
        assertEquals(1, GameCanvas.music.currentTrack);
        assertEquals(Player.STARTED, trackState(1));
        assertEquals(Player.PREFETCHED, trackState(0));

        // Hiding the canvas stops the match track; showing it starts the track again.
        Game.on(() -> Game.canvas().hideNotify());
        assertEquals(Player.PREFETCHED, trackState(1));
        Game.on(() -> Game.canvas().showNotify());
        assertEquals(Player.STARTED, trackState(1));

        openOptions();
        Game.key(Game.RIGHT);
        assertEquals(0, GameSettings.musicEnabled);
        // Game.mainMenu calls showMainMenu here, which must leave both tracks stopped while music
        // is off.
        Game.mainMenu();
        assertEquals("nothing plays with music off", Player.PREFETCHED, trackState(0));
        assertEquals(Player.PREFETCHED, trackState(1));
    }
}
