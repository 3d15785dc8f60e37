/*
 * Tests practice mode, started as the play menu's third item, with helpers that build an end
 * position by writing GameSession fields on the event thread. clearTableBut pots all but one ball
 * the way play would record them, and potLastBall then sends that ball straight up into the top
 * pocket at x 14. The tests cover undo, putting a potted ball back on the table, and the menu
 * shown when the table is clear.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PracticeTest {

    static void startPractice() {
        Game.mainMenu();
        Game.openMainItem(0);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        MatchTest.awaitCueInHand();
    }

    /** Every ball but last is potted in number order, groups decided; last waits at 14, 40. */
    static void clearTableBut(int last) {
        Game.on(() -> {
            GameSession.playerGroup[0] = 0;
            GameSession.playerGroup[1] = 1;
            GameSession.pottedCount = 0;
            // One counter per group row keeps each pocketTaken row filled from index 0 in the
            // order balls are potted.
            int[] taken = {0, 0};
            // Only balls 0 to 14 are handled; the cue ball 15 stays where it is. With last 5,
            // pottedBall holds 0 to 4 and 6 to 14, and pottedCount ends at 14.
            for (int ball = 0; ball < 15; ball++) {
                if (ball == last) {
                    continue;
                }
                GameSession.pocketed[ball] = 1;
                GameSession.ballX[ball] = -60;
                GameSession.ballY[ball] = -60;
                GameSession.pottedBall[GameSession.pottedCount++] = ball;
                for (int group = 0; group < 2; group++) {
                    for (int member : GameSession.pocketGroups[group]) {
                        if (member == ball) {
                            GameSession.pocketTaken[group][taken[group]++] = ball;
                        }
                    }
                }
            }
        });
        MatchTest.put(last, 14, 40);
    }

    static void potLastBall() {
        MatchTest.place(14, 70);
        MatchTest.shoot(14, 40, 68);
    }

    @Test
    public void startsWithoutIntroAndUndoRestoresTheTable() {
        startPractice();
        assertEquals(1, GameSession.practiceMode);
        // The practice text is wrapped here only to compare it later with the lines shown after
        // the shot.
        Game.on(() -> Game.midlet.initText(GameSettings.texts[66], GameSession.screenWidth - 40));
        String[] intro = GameSettings.wrappedLines;
        assertEquals(0, GameSession.undoDepth);
        int[] x = GameSession.ballX.clone();
        int[] y = GameSession.ballY.clone();
        MatchTest.place(56, 164);
        // place moved the cue ball before the shot, so the expected table after undo has it at 56,
        // 164.
        x[15] = 56;
        y[15] = 164;
        MatchTest.shoot(56, 40, 68);
        assertArrayEquals("the practice text", intro, GameSettings.wrappedLines);
        assertEquals(1, GameSession.undoDepth);
        assertTrue(!Arrays.equals(y, GameSession.ballY));
        MatchTest.awaitCueInHand();
        // The left soft key undoes the shot: depth back to 0, every ball back, nothing potted, and
        // groups open again, shown as 2.
        Game.key(Game.LEFT_SOFT);
        assertEquals(0, GameSession.undoDepth);
        assertArrayEquals(x, GameSession.ballX);
        assertArrayEquals(y, GameSession.ballY);
        assertEquals(0, GameSession.pottedCount);
        assertEquals(2, GameSession.playerGroup[0]);
    }

    @Test
    public void aPutBackBallLeavesTheTrayAndOnlyThatBall() {
        startPractice();
        clearTableBut(5);
        potLastBall();
        // Potting the last ball of the table opens the choice of a potted ball to put back,
        // putBackMode 1.
        assertEquals("choosing a potted ball", 1, GameSession.putBackMode);
        int[] tray = Arrays.copyOf(GameSession.pottedBall, 15);
        // With ball 5 potted last the tray reads 0 to 4, 6 to 14, then 5, so slots 5 to 13 each
        // hold the next number: slot 5 holds ball 6.
        Game.hold(Game.UP, () -> GameSession.selectedIndex >= 5 && GameSession.selectedIndex < 14);
        int slot = GameSession.selectedIndex;
        int ball = tray[slot];
        assertNotEquals("a slot that does not hold its own number", slot, ball);
        Game.await("the tray at rest", () -> {
            for (int k = 0; k < 14; k++) {
                // The tray is at rest when each y is strictly greater than the next slot's.
                if (GameSession.pottedY[k] <= GameSession.pottedY[k + 1]) {
                    return false;
                }
            }
            return true;
        });
        int[][] spritesY = new int[2][];
        Game.on(() -> {
            spritesY[0] = GameSession.pottedY.clone();
            // Both snapshots and the key presses share one event-thread turn, so no frame moves
            // the sprites in between.
            Game.canvas().keyPressed(Game.FIRE);
            Game.canvas().keyReleased(Game.FIRE);
            spritesY[1] = GameSession.pottedY.clone();
        });
        // After removing slot s, the sprites once at slots s + 1 to 14 sit at slots s to 13 with
        // unchanged y.
        assertArrayEquals("each ball keeps its sprite", Arrays.copyOfRange(spritesY[0], slot + 1, 15),
                Arrays.copyOfRange(spritesY[1], slot, 14));
        assertEquals(3, GameSession.putBackMode);
        assertEquals(0, GameSession.pocketed[ball]);
        assertEquals(14, GameSession.pottedCount);
        int[] left = new int[14];
        for (int k = 0, j = 0; k < 15; k++) {
            if (k != slot) {
                left[j++] = tray[k];
            }
        }
        // The tray keeps its order with only the chosen slot removed.
        assertArrayEquals(left, Arrays.copyOf(GameSession.pottedBall, 14));

        int x = GameSession.ballX[ball];
        Game.hold(Game.RIGHT, () -> GameSession.ballX[ball] > x);
        // Holding right moves the returned ball; fire sets it down and putBackMode becomes 2.
        Game.key(Game.FIRE);
        assertEquals("placed", 2, GameSession.putBackMode);

        MatchTest.place(56, 164);
        MatchTest.shoot(389, 4, 8);
        assertEquals(0, GameSession.pocketed[ball]);
        assertEquals("play goes on while the ball is on the table", 1, GameSession.screenState);
    }

    @Test
    public void practiceOverMenuPlaysAgainLeavesOrExits() {
        startPractice();
        for (int choice = 0; choice < 3; choice++) {
            clearTableBut(10);
            // putBackMode 2 skips the put-back choice, so potting ball 10 on a cleared table ends
            // the practice with the menu of createMenu(15).
            Game.on(() -> GameSession.putBackMode = 2);
            potLastBall();
            assertEquals(9, GameSession.screenState);
            assertArrayEquals(Game.midlet.createMenu(15), GameSettings.menuItems);
            while (GameSession.menuIndex != choice) {
                Game.key(Game.DOWN);
            }
            Game.key(Game.FIRE);
            if (choice == 0) {
                assertEquals("again", 0, GameSession.pottedCount);
                assertEquals(1, GameSession.practiceMode);
                MatchTest.awaitCueInHand();
            } else if (choice == 1) {
                assertEquals(3, Game.canvas().state);
                assertEquals(0, GameSession.practiceMode);
                // Leaving ends practice mode, so the next round of the loop needs a new practice.
                startPractice();
            } else {
                assertEquals("exit question", 4, Game.canvas().state);
                Game.key(Game.RIGHT_SOFT);
                assertEquals(25, Game.canvas().state);
            }
        }
    }
}
