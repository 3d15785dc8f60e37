/*
 * Checks the main, play, help and exit menus by pressing keys and reading the canvas state and the
 * MenuRenderer's index and scroll fields. The main menu ignores movement until its reveal has
 * ended, so tests call Game.menuReady after every move there, while the other menus answer each
 * key at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void movesTheBallOverTheItemsOnceRevealedAndOpensTheSelectedOne() {
        Game.mainMenu();
        // Showing the main menu again restarts its reveal, so the next key arrives before the
        // items are out.
        Game.on(() -> Game.canvas().showMainMenu());
        Game.key(Game.DOWN);
        // A down key sent during the reveal is dropped and starts no slide.
        assertEquals("a key before the reveal has ended", 0, Game.canvas().renderer.menuIndex);
        assertEquals(0, Game.canvas().renderer.sliding);
        Game.menuReady();
        Game.key(Game.DOWN);
        Game.menuReady();
        assertEquals(1, Game.canvas().renderer.menuIndex);
        // Right moves the ball like down and left like up: 0, 1, 2, then back to 1 and 0.
        Game.key(Game.RIGHT);
        Game.menuReady();
        assertEquals(2, Game.canvas().renderer.menuIndex);
        Game.key(Game.UP);
        Game.menuReady();
        Game.key(Game.LEFT);
        Game.menuReady();
        assertEquals(0, Game.canvas().renderer.menuIndex);
        // The left soft key opens the selected item like fire does, here Play with state 6.
        Game.key(Game.LEFT_SOFT);
        assertEquals("play menu", 6, Game.canvas().state);
    }

    @Test
    public void playMenuMovesOpensAndGoesBack() {
        Game.mainMenu();
        Game.openMainItem(0);
        assertEquals(6, Game.canvas().state);
        assertArrayEquals(Game.midlet.createMenu(6), GameSettings.menuItems);
        Game.key(Game.UP);
        // Up on the first item wraps to index 6, the last of the play menu's seven items; two
        // downs from there wrap on to index 1.
        assertEquals("wraps to the last item", 6, Game.canvas().renderer.menuIndex);
        Game.keys(Game.DOWN, Game.DOWN);
        assertEquals(1, Game.canvas().renderer.menuIndex);
        Game.key(Game.FIRE);
        assertEquals("tournament menu", 9, Game.canvas().state);
        assertArrayEquals(Game.midlet.createMenu(12), GameSettings.menuItems);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(6, Game.canvas().state);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, Game.canvas().state);
    }

    @Test
    public void textScreensScrollAndGoBackWhereTheyCameFrom() {
        Game.mainMenu();
        Game.openMainItem(1);
        assertEquals(5, Game.canvas().state);
        assertEquals(GameSettings.texts[34], GameSettings.hintText);
        int hidden = GameSettings.wrappedLines.length - GameSettings.visibleLineCount;
        assertTrue("text 46 is longer than the screen", hidden > 0);
        // Two presses past the end show that the offset stops at hidden, the last line that still
        // fills the screen.
        for (int i = 0; i < hidden + 2; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(hidden, Game.canvas().renderer.listOffset);
        Game.key(Game.UP);
        assertEquals(hidden - 1, Game.canvas().renderer.listOffset);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, Game.canvas().state);

        Game.menuReady();
        Game.openMainItem(0);
        // Three ups from index 0 go 6, 5, 4, so fire opens item 4, the text screen in state 12.
        Game.keys(Game.UP, Game.UP, Game.UP, Game.FIRE);
        assertEquals(12, Game.canvas().state);
        assertEquals(GameSettings.texts[33], GameSettings.hintText);
        assertEquals(0, Game.canvas().renderer.listOffset);
        Game.key(Game.RIGHT_SOFT);
        assertEquals("back to the play menu", 6, Game.canvas().state);

        String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        // Two 50-character words at width 100: each is wider than the line and is cut, and the
        // space between them is dropped, so the lines join back to the two words with nothing
        // between.
        Game.on(() -> Game.midlet.initText(word + " " + word, 100));
        assertEquals("words wider than the screen are cut", word + word, String.join("", GameSettings.wrappedLines));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        Game.mainMenu();
        Game.openMainItem(2);
        assertEquals(4, Game.canvas().state);
        assertEquals(GameSettings.texts[37], GameSettings.hintText);
        // The right soft key answers no and goes back to the main menu; the left soft key answers
        // yes and ends the MIDlet.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, Game.canvas().state);
        assertFalse(Game.ended());

        Game.menuReady();
        Game.openMainItem(2);
        Game.key(Game.LEFT_SOFT);
        assertTrue(Game.ended());
    }

    @Test
    public void moreGamesEndsTheMidlet() {
        Game.mainMenu();
        Game.openMainItem(3);
        assertTrue(Game.ended());
    }
}
