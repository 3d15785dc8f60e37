/*
 * Tests the tournament: a bracket of eight characters in state 18, matches played from the
 * next-match menu, and saving and clearing the saved tournament in the Pool_game record store.
 * Match outcomes come from MatchTest's potting helpers, and the tests read the bracket from
 * MenuRenderer's fields: slotPlayers for the first round, round2Players and round2Filled for its
 * winners, and currentRound for the match to play next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class TournamentTest {

    /** Play menu, tournament, then item 0 (one human) or 1 (two humans): the bracket. */
    static MenuRenderer newTournament(int humans) {
        Game.mainMenu();
        Game.openMainItem(0);
        Game.keys(Game.DOWN, Game.FIRE);
        // Item 0 of the tournament menu is one human and item 1 two humans, so humans minus one
        // downs pick it.
        for (int i = 1; i < humans; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertEquals(18, Game.canvas().state);
        return Game.canvas().renderer;
    }

    /** From the bracket: the next-match menu, then play. */
    static void playNextMatch() {
        Game.key(Game.FIRE);
        assertEquals(19, Game.canvas().state);
        // Fire on the bracket opens the next-match menu, state 19, and its first item starts the
        // match.
        assertArrayEquals(Game.midlet.createMenu(5), GameSettings.menuItems);
        Game.key(Game.FIRE);
        MatchTest.awaitCueInHand();
        assertEquals(1, GameSession.tournamentMatch);
    }

    @Test
    public void aNewBracketHoldsEachCharacterOnceAndTheAskedHumans() {
        for (int humans = 1; humans <= 2; humans++) {
            MenuRenderer r = newTournament(humans);
            int[] ids = r.slotPlayers.clone();
            Arrays.sort(ids);
            // Sorted, the first round holds characters 0 to 7 once each, and slotFilled marks
            // exactly the asked number of humans.
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, ids);
            assertEquals(humans, Arrays.stream(r.slotFilled).sum());
            for (int match = 0; match < r.currentRound; match++) {
                // Every first-round match before currentRound has a winner set, while the pair at
                // currentRound holds at least one human.
                assertTrue("a computer match before the first human one is decided", r.round2Players[match] >= 0);
            }
            assertTrue(r.slotFilled[2 * r.currentRound] + r.slotFilled[2 * r.currentRound + 1] > 0);

            // Right then down scrolls the bracket by one offset and one row; left and up undo
            // both.
            Game.keys(Game.RIGHT, Game.DOWN);
            assertEquals(1, r.scrollOffset);
            assertEquals(1, r.scrollRow);
            Game.keys(Game.LEFT, Game.UP);
            assertEquals(0, r.scrollOffset + r.scrollRow);
        }
    }

    @Test
    public void aWonMatchMovesTheWinnerOnAndDecidesTheComputerMatches() {
        MenuRenderer r = newTournament(1);
        int match = r.currentRound;
        playNextMatch();
        int human = GameSettings.playerOneAvatar;
        assertEquals(1, GameSession.vsComputer);
        MatchTest.clearGroupThenPotBall10();
        Game.await("the round's result", () -> Game.canvas().state == 26);
        assertArrayEquals(Game.midlet.createMenu(30), GameSettings.menuItems);
        assertEquals(human, r.round2Players[match]);
        assertEquals(1, r.round2Filled[match]);
        for (int i = 0; i < 4; i++) {
            assertTrue(r.round2Players[i] >= 0);
        }
        // The first-round winners of matches 0 and 1 meet in match 4, those of 2 and 3 in match 5:
        // human match 3 gives 4 + 3 / 2 = 5.
        assertEquals("the semifinal with the human", 4 + match / 2, r.currentRound);
        Game.key(Game.FIRE);
        assertEquals("bracket", 18, Game.canvas().state);
    }

    @Test
    public void aSavedTournamentContinuesAfterANewStart() throws Exception {
        MenuRenderer r = newTournament(2);
        playNextMatch();
        int[] slots = r.slotPlayers.clone();
        int[] humans = r.slotFilled.clone();
        int[] second = r.round2Players.clone();
        int round = r.currentRound;
        // In a tournament, pause item 2 asks the exit question, state 4, and fire confirms it.
        MatchTest.pauseMenuItem(2);
        assertEquals(4, Game.canvas().state);
        Game.key(Game.FIRE);
        assertTrue(Game.ended());
        RecordStore saved = RecordStore.openRecordStore("Pool_game", false);
        // The saved game is record 1 of Pool_game, 29 bytes long.
        assertEquals(29, saved.getRecord(1).length);
        saved.closeRecordStore();

        GameSession.matchStarted = 0; // a new start begins with no match laid out
        Game.restart();
        Game.boot();
        MenuRenderer loaded = Game.canvas().renderer;
        assertEquals(5, GameSettings.menuItems.length);
        // The first item names the saved player after the words of createMenu(4)[0].
        assertEquals(Game.midlet.createMenu(4)[0] + " " + GameSettings.playerName, GameSettings.menuItems[0]);
        assertArrayEquals(slots, loaded.slotPlayers);
        assertArrayEquals(humans, loaded.slotFilled);
        assertArrayEquals(second, loaded.round2Players);
        assertEquals(round, loaded.currentRound);
        Game.key(Game.FIRE);
        // Fire on it opens the next-match menu, state 7, whose second item shows the restored
        // bracket, state 20.
        assertEquals("the next-match menu", 7, Game.canvas().state);
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals("its bracket", 20, Game.canvas().state);
    }

    @Test
    public void aFinishedTournamentLeavesNoSavedGame() throws Exception {
        newTournament(1);
        playNextMatch();
        MatchTest.potBall10Early();
        Game.await("the loser's screen", () -> Game.canvas().state == 29);
        // Losing in the first round gives currentRound 7, and the tournament is over.
        assertEquals(7, Game.canvas().renderer.currentRound);
        Game.key(Game.FIRE);
        Game.menuReady();
        Game.openMainItem(2);
        Game.key(Game.FIRE);
        assertTrue(Game.ended());
        try {
            // Opening without creating must fail, because ending the tournament deletes the store.
            RecordStore.openRecordStore("Pool_game", false);
            fail("the saved game is gone");
        } catch (RecordStoreNotFoundException expected) {
        }
    }
}
