/*
 * Drives single matches of LVDPool through the Game helper. Tests reach the play menu, pick the
 * players, then steer the table by writing ball positions and aim into GameSession's static fields
 * and pressing keys on the emulator's event thread. The helpers must run in order: startMatch ends
 * in awaitCueInHand, place needs the cue ball in hand, and shoot needs aiming allowed, then waits
 * until the balls rest and the rules have been checked. Each test starts from the main menu
 * through Game.mainMenu, because the MIDlet and its static state carry over from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MatchTest {

    /** Play menu, single match, then 0: against the computer or 1: two players, both pickers. */
    static void startMatch(int way) {
        // Game.mainMenu brings back the main menu whatever the last test left, restarting the
        // MIDlet if it has ended.
        Game.mainMenu();
        Game.openMainItem(0);
        // Opens the play menu's first item; the picker screens follow, and the three fires confirm
        // the way, player one and the second player.
        Game.key(Game.FIRE);
        if (way == 1) {
            Game.key(Game.DOWN);
        }
        Game.keys(Game.FIRE, Game.FIRE, Game.FIRE);
        awaitCueInHand();
    }

    static void awaitCueInHand() {
        // Every condition must hold at once: match state 25 with 16 balls, play screen 1, cue ball
        // in hand, the hand's slide-in done (handOffset at or below 0), and human keys unlocked;
        // checking fewer lets a test press fire while the program still ignores it.
        Game.await("the cue ball in hand", () -> Game.canvas().state == 25 && GameSession.screenState == 1
                && Game.canvas().match.ballCount == 16 && GameSession.cueInHand == 1 && GameSession.handOffset <= 0
                && GameSession.inputLocked == 0);
    }

    static void put(int ball, int x, int y) {
        // The coordinates are written on the event thread through Game.on, which waits up to 10
        // seconds for the write to run.
        Game.on(() -> {
            GameSession.ballX[ball] = x;
            GameSession.ballY[ball] = y;
        });
    }

    /** Sets the cue ball down at x, y with fire and waits until it may be aimed. */
    static void place(int x, int y) {
        // Ball 15 is the cue ball here; the fire that follows sets it down where put left it.
        put(15, x, y);
        Game.key(Game.FIRE);
        Game.await("aiming", () -> GameSession.cueInHand == 0 && GameSession.canMove == 1);
    }

    /**
     * Aims at the table edge point aimIndex (0 to 112 is the top edge, x = aimIndex), starts the
     * power bar with fire and shoots with fire once its rising power lies in low..high.
     */
    static void shoot(int aimIndex, int low, int high) {
        // layoutDirty is cleared together with the new aim so the next wait can only end once the
        // program has set it back to 1 after taking up that aim.
        Game.on(() -> {
            GameSession.aimIndex = aimIndex;
            GameSession.layoutDirty = 0;
        });
        Game.await("the aim", () -> GameSession.layoutDirty == 1);
        Game.key(Game.FIRE);
        // The one-element array lets the lambda record the press; without it, later polls could
        // press fire a second time.
        boolean[] shot = {false};
        Game.await("power " + low, () -> {
            Game.on(() -> {
                // Power is checked and fire pressed within one event-thread turn, so the value
                // cannot move between the check and the press; the press only happens while
                // powerDir is 0.
                if (!shot[0] && GameSession.powerDir == 0 && GameSession.power >= low && GameSession.power <= high) {
                    Game.canvas().keyPressed(Game.FIRE);
                    shot[0] = true;
                }
            });
            return shot[0];
        });
        // Waits until nothing moves and either no check is pending or the play screen 1 has given
        // way to a banner or menu, so callers can assert the outcome at once.
        Game.await("the balls at rest", () -> GameSession.ballsMoving == 0
                && (GameSession.pendingCheck == 0 || GameSession.screenState != 1));
    }

    static void pauseMenuItem(int item) {
        // The right soft key opens the pause menu, screen state 9; the loop then steps down until
        // the selected item matches.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(9, GameSession.screenState);
        while (GameSession.menuIndex != item) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void againstTheComputerPicksAPlayerAndAnotherOpponent() {
        Game.mainMenu();
        Game.openMainItem(0);
        Game.key(Game.FIRE);
        // Opening single match shows the items of createMenu(7): against the computer, then two
        // players.
        assertArrayEquals(Game.midlet.createMenu(7), GameSettings.menuItems);
        Game.key(Game.FIRE);
        assertEquals(14, Game.canvas().state);
        int slot = Game.canvas().renderer.selectedSlot;
        // The player picker wraps over four slots: from slot 3, right lands on slot 0.
        Game.key(Game.RIGHT);
        assertEquals((slot + 1) % 4, Game.canvas().renderer.selectedSlot);
        // The avatar follows the cursor only after a frame, hence the wait instead of a direct
        // assertion.
        Game.await("the player", () -> GameSettings.playerOneAvatar == (slot + 1) % 4);
        Game.key(Game.FIRE);
        assertEquals(15, Game.canvas().state);
        Game.key(Game.DOWN);
        Game.await("the opponent", () -> GameSettings.playerTwoAvatar != GameSettings.playerOneAvatar);
        int opponent = GameSettings.playerTwoAvatar;
        Game.key(Game.FIRE);
        awaitCueInHand();
        assertEquals(1, GameSession.vsComputer);
        // Player names come from texts starting at index 47, one per avatar, so avatar 2 is named
        // by texts[49].
        assertEquals(GameSettings.texts[47 + (slot + 1) % 4], GameSettings.playerName);
        assertEquals(GameSettings.texts[47 + opponent], GameSettings.playerTwoName);
    }

    @Test
    public void twoPlayersPickDifferentCharacters() {
        Game.mainMenu();
        Game.openMainItem(0);
        Game.keys(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(16, Game.canvas().state);
        // State 16 is the first picker of a two-player match and state 17 the second.
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        assertEquals(17, Game.canvas().state);
        for (int i = 0; i < 4; i++) {
            // Four steps right go all the way round; the second cursor never stops on player one's
            // slot.
            Game.key(Game.RIGHT);
            assertNotEquals(Game.canvas().renderer.selectedSlot, Game.canvas().renderer.cursorIndex);
        }
        int second = Game.canvas().renderer.cursorIndex;
        Game.await("player 2", () -> GameSettings.playerTwoAvatar == second);
        Game.key(Game.FIRE);
        awaitCueInHand();
        assertEquals(0, GameSession.vsComputer);
        assertNotEquals(GameSettings.playerOneAvatar, GameSettings.playerTwoAvatar);
    }

    @Test
    public void aHeldKeyTurnsTheCueFasterAndItsReleaseStopsIt() throws Exception {
        startMatch(1);
        place(56, 164);
        int start = GameSession.aimIndex;
        // A held right key turns the aim one step, one more, then five at a time, so after
        // releasing at start + 7 or more the distance is 7, 12, 17 and so on, each leaving 2 when
        // divided by 5.
        Game.hold(Game.RIGHT, () -> GameSession.aimIndex >= start + 7);
        int released = GameSession.aimIndex;
        assertEquals("two single steps, then steps of five", 2, (released - start) % 5);
        assertEquals(0, GameSession.downPressed);
        assertEquals(0, GameSession.pressCount);
        // A pause of several frames shows that no step follows the release.
        Thread.sleep(200);
        assertEquals(released, GameSession.aimIndex);
    }

    @Test
    public void aPottedBallGivesTheGroupAndTheTurnPassesWhenNothingDrops() {
        startMatch(1);
        // Ball 0 sits straight above the cue ball at x 14, and aim index 14 points up the same
        // column to the top edge, so a power of 40 to 68 sends it into the pocket.
        put(0, 14, 40);
        place(14, 70);
        shoot(14, 40, 68);
        assertEquals(1, GameSession.pocketed[0]);
        assertEquals(0, GameSession.pottedBall[0]);
        assertEquals("ball 0 is in group row 1", 1, GameSession.playerGroup[0]);
        assertEquals(0, GameSession.playerGroup[1]);
        assertEquals("a pot keeps the turn", 0, GameSession.currentPlayer);
        assertEquals("the group hint", 1, GameSession.popupShown);
        Game.key(Game.FIRE);

        // The second shot is a soft tap of ball 3 straight up from 15 pixels below it, which the
        // test expects to leave every ball on the table.
        put(15, 56, 150);
        put(3, 56, 135);
        shoot(56, 8, 12);
        assertEquals(0, GameSession.pocketed[3]);
        assertEquals(1, GameSession.currentPlayer);
        assertEquals("no foul, no ball in hand", 0, GameSession.cueInHand);
    }

    @Test
    public void foulsGiveTheOtherPlayerTheCueBallInHand() {
        startMatch(1);
        place(56, 164);
        // Aim index 389 sends the cue ball where it touches no ball, so the shot is a foul shown
        // as screen state 5.
        shoot(389, 4, 8);
        assertEquals("no ball hit", 5, GameSession.screenState);
        Game.key(Game.FIRE);
        awaitCueInHand();
        // Until player one sets the ball down again, the turn has not yet passed.
        assertEquals("the rules run once the cue ball is set down", 0, GameSession.currentPlayer);
        Game.key(Game.FIRE);
        Game.await("the turn", () -> GameSession.currentPlayer == 1);
        awaitCueInHand();

        // The cue ball goes right under the pocket at the top of column 14, so the upward shot
        // pots it and pocketed[15] becomes 1.
        place(14, 40);
        shoot(14, 12, 24);
        assertEquals(1, GameSession.pocketed[15]);
        Game.key(Game.FIRE);
        awaitCueInHand();
        Game.key(Game.FIRE);
        Game.await("cue ball potted", () -> GameSession.screenState == 6);
        Game.key(Game.FIRE);
        assertEquals(0, GameSession.currentPlayer);
        awaitCueInHand();

        // With the break marked done, hitting ball 10 first is judged as the foul foulState 2,
        // shown on screen state 4.
        Game.on(() -> GameSession.breakDone = 1);
        put(10, 30, 130);
        place(30, 150);
        shoot(30, 8, 12);
        assertEquals("ball 10 first", 2, GameSession.foulState);
        assertEquals(4, GameSession.screenState);
        Game.key(Game.FIRE);
        Game.await("the turn", () -> GameSession.currentPlayer == 1);
        assertEquals(1, GameSession.cueInHand);
    }

    @Test
    public void theComputerTakesItsTurnByItself() {
        startMatch(0);
        place(56, 164);
        shoot(389, 4, 8);
        Game.key(Game.FIRE);
        awaitCueInHand();
        Game.key(Game.FIRE);
        Game.await("the computer's turn", () -> GameSession.currentPlayer == 1);
        // While the computer plays, the human keys are locked; they come free once it has pulled
        // the cue and the balls roll.
        assertEquals("the human keys are locked", 1, GameSession.inputLocked);
        Game.await("the computer's shot", () -> GameSession.pullArmed == 1 && GameSession.ballsMoving == 1);
        assertEquals(0, GameSession.inputLocked);
    }

    /** Player 0, groups still open, sends ball 10 down first: a foul banner, then the loss. */
    static void potBall10Early() {
        // Ball 10 goes to 14, 40 with the groups still open, then the upward shot of place and
        // shoot pots it.
        Game.on(() -> GameSession.breakDone = 1);
        put(10, 14, 40);
        place(14, 70);
        shoot(14, 40, 68);
        assertEquals("ball 10 first is a foul", 4, GameSession.screenState);
        Game.key(Game.FIRE);
    }

    /** Player 0 has cleared group row 0 and pots ball 10: the win. */
    static void clearGroupThenPotBall10() {
        // Player 0 takes group row 0 and player 1 row 1; the seven balls of row 0 are marked
        // potted, entered in pocketTaken, and moved off the table to -60, -60 so no shot can touch
        // them.
        Game.on(() -> {
            GameSession.breakDone = 1;
            GameSession.playerGroup[0] = 0;
            GameSession.playerGroup[1] = 1;
            for (int k = 0; k < 7; k++) {
                int ball = GameSession.pocketGroups[0][k];
                GameSession.pocketed[ball] = 1;
                GameSession.pocketTaken[0][k] = ball;
                GameSession.ballX[ball] = -60;
                GameSession.ballY[ball] = -60;
            }
        });
        put(10, 14, 40);
        place(14, 70);
        shoot(14, 40, 68);
    }

    @Test
    public void ball10EndsTheGameOnTheResultScreen() {
        startMatch(0);
        potBall10Early();
        // Losing leads to state 29 and clears gameLoaded, so the main menu offers no continue
        // item; winning leads to state 28.
        Game.await("the loser's screen", () -> Game.canvas().state == 29);
        assertEquals(0, GameSettings.gameLoaded);
        Game.key(Game.FIRE);
        assertEquals(3, Game.canvas().state);

        startMatch(0);
        clearGroupThenPotBall10();
        Game.await("the winner's screen", () -> Game.canvas().state == 28);
        Game.key(Game.LEFT);
        assertEquals(3, Game.canvas().state);
    }

    @Test
    public void pauseMenuResumesRestartsLeavesAndExits() {
        startMatch(1);
        // A single match is no tournament match, which decides what the pause menu's items do.
        assertEquals(0, GameSession.tournamentMatch);
        pauseMenuItem(0);
        assertArrayEquals(Game.midlet.createMenu(13), GameSettings.menuItems);
        assertEquals("resumed", 1, GameSession.screenState);

        place(56, 164);
        pauseMenuItem(1);
        // Restart goes back to screen state 0 and then to a fresh cue ball in hand.
        assertEquals("restarted", 0, GameSession.screenState);
        awaitCueInHand();

        pauseMenuItem(2);
        assertEquals(3, Game.canvas().state);
        Game.menuReady();
        // Leaving mid-match gives the main menu five items, continue first, and fire on it takes
        // the match back to state 25.
        assertEquals(5, GameSettings.menuItems.length);
        Game.key(Game.FIRE);
        assertEquals("continue resumes the match", 25, Game.canvas().state);

        pauseMenuItem(3);
        // Pause item 3 asks the exit question, state 4, and the right soft key declines it.
        assertEquals(4, Game.canvas().state);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(25, Game.canvas().state);

        // hideNotify pauses the match by opening the pause menu, screen state 9.
        Game.on(() -> Game.canvas().hideNotify());
        assertEquals(9, GameSession.screenState);
    }
}
