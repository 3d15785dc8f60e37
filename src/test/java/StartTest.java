/*
 * Starts LVDPool and follows the boot path through the logo, the sound question answered yes with
 * the left soft key, the title prompt, and the main menu with its four items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAndReachesTheMainMenu() {
        Game.start();
        Game.await("the logo after the loading bar", () -> Game.canvas().state == 0);
        Game.soundQuestion();
        Game.key(Game.LEFT_SOFT);
        // Answering yes gives state 2 and music on.
        assertEquals(2, Game.canvas().state);
        assertEquals(1, GameSettings.musicEnabled);
        Game.await("the title prompt", () -> Game.canvas().renderer.introDelay >= 40);
        Game.key(Game.FIRE);
        Game.menuReady();
        assertArrayEquals(new String[] {"Play", "Help", "Exit", "More games"}, GameSettings.menuItems);
        assertArrayEquals(Game.midlet.createMenu(3), GameSettings.menuItems);
    }
}
