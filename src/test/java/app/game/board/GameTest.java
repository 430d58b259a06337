package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.ai.DiscardAnalyzer;
import app.game.ai.MoveSelector;
import app.game.ai.SafeDiscardAnalyzer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A game against the computer, played through the board as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Same suit: only a higher rank beats. Otherwise only a trump beats, so a trump attack needs a
     * higher trump.
     */
    private static boolean beats(int cover, int attack) {
        int trump = DurakUiHelper.getTrumpSuit();
        if (DiscardAnalyzer.getSuit(cover) == DiscardAnalyzer.getSuit(attack))
            return DiscardAnalyzer.getRank(cover) > DiscardAnalyzer.getRank(attack);
        return DiscardAnalyzer.getSuit(cover) == trump;
    }

    @Test
    public void userAttacksThrowsInAndPasses() {
        start(2, 1, false, false);
        // seat 3 deals first, so the user (seat 1) attacks; trump: suit 2
        deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
        assertEquals(1, DurakUiHelper.getAttacker());
        assertEquals(3, DurakUiHelper.getDefender());

        play(0);
        waitFor(() -> onTable(1) >= 0, 15000);
        // Even table slots hold attacks, and the odd slot after each holds its cover.
        assertEquals(0, onTable(0));
        assertTrue(beats(onTable(1), 0));

        play(1);                                  // a six again: thrown in
        waitFor(() -> onTable(3) >= 0, 15000);
        assertEquals(1, onTable(2));
        assertTrue(beats(onTable(3), 1));

        play(4);                                  // a seven matches no rank on the table
        // A refused card stays in the hand; its slot stays -1.
        assertEquals(-1, onTable(4));
        assertTrue(inHand(1, 4));

        tapTable();                               // all covered: the user passes
        waitFor(() -> DurakUiHelper.getAttacker() == 3 && seat(1).getCount() == 6, 15000);
        assertEquals(-1, onTable(0));
    }

    @Test
    public void userCoversRefusesALowerCardAndTakes() {
        start(2, 1, false, false);
        // seat 1 deals first, so the computer (seat 3) attacks with an eight or a nine
        deal(false, false, 1, deck(2, 0, 8, 1, 9, 3, 11, 4, 12, 5, 13, 34, 15));
        waitFor(() -> onTable(0) >= 0, 15000);
        int attack = onTable(0);
        // The attack's suit number is also the card number of that suit's six.
        int lower = DiscardAnalyzer.getSuit(attack);   // the six of the attack's suit
        play(lower);
        assertEquals(-1, onTable(1));
        assertTrue(inHand(1, lower));
        play(34);                                      // the ace of trumps covers
        waitFor(() -> onTable(1) == 34 || onTable(0) == -1, 15000);

        // the user holds nothing that beats the attack, so takes the table
        deal(false, false, 1, deck(2, 0, 8, 1, 9, 3, 11, 4, 12, 5, 13, 7, 15));
        waitFor(() -> onTable(0) >= 0 && DurakUiHelper.gameBoard.ready, 15000);
        // Copied to a final local for the lambda below.
        final int taken = onTable(0);
        swipeDown();
        waitFor(() -> inHand(1, taken) && onTable(0) == -1, 20000);
        waitFor(() -> DurakUiHelper.getAttacker() == 3, 15000);
    }

    @Test
    public void transferPassesTheAttackOn() {
        start(2, 1, true, false);
        // the computer attacks with a six or a seven; the user holds the trump six and seven
        deal(true, false, 1, deck(10, 2, 0, 6, 1, 8, 3, 9, 4, 12, 5, 13, 7));
        waitFor(() -> onTable(0) >= 0 && DurakUiHelper.gameBoard.ready, 15000);
        final int rank = DiscardAnalyzer.getRank(onTable(0));
        // Cards 2 and 6 are the six and seven of suit 2; the one of the attack's rank is played to
        // transfer.
        final int same = rank == 0 ? 2 : 6;
        play(same);
        // A transferred card takes the next attack slot, 2.
        assertEquals(same, onTable(2));
        // the computer, now defending, holds another card of that rank and passes it back on
        waitFor(() -> onTable(4) >= 0 && DiscardAnalyzer.getRank(onTable(4)) == rank
                && DurakUiHelper.getDefender() == 1 && DurakUiHelper.gameBoard.ready, 15000);
    }

    @Test
    public void threePlayersAreSeatedAndDealt() {
        start(3, 1, false, false);
        assertTrue(seat(1).inPlay && seat(3).inPlay && seat(4).inPlay);
        assertTrue(!seat(2).inPlay);
        waitFor(() -> seat(1).getCount() == 6 && seat(3).getCount() == 6 && seat(4).getCount() == 6, 15000);
        assertEquals("Me", DurakUiHelper.gameBoard.pileView1.getLabel());
        assertEquals("Mary", DurakUiHelper.gameBoard.pileView3.getLabel());
        assertEquals("Peter", DurakUiHelper.gameBoard.pileView4.getLabel());
        // Three hands of six leave 36 - 18 cards in the deck.
        assertEquals(36 - 18, DurakUiHelper.deckPile.count());
    }

    /** Late in a game: the deck is used up and the user keeps only the given cards. */
    private static void endgame(int... keep) {
        // With the deck empty no cards are drawn, so emptying the hand ends the game.
        DurakUiHelper.deckPile.clear();
        for (int n = 0; n < 36; n++) {
            boolean kept = false;
            for (int k : keep) kept |= k == n;
            if (!kept && inHand(1, n)) seat(1).removeItem(card(n));
        }
    }

    @Test
    public void theGameEndsIsCountedAndATapDealsTheNext() {
        start(2, 1, false, false);
        deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
        endgame(0);
        // Counters read before the game ends, since they persist across tests.
        int total = MainActivity.statTotal1, won = MainActivity.statDone1;
        play(0);                                    // the user's last card
        waitFor(() -> DurakUiHelper.gameBoard.locked, 20000);
        assertEquals(total + 1, MainActivity.statTotal1);
        assertEquals(won + 1, MainActivity.statDone1);
        assertTrue(ShadowToast.showedToast(app.game.board.tiles.Strings.get(29)));
        // The computer in seat 3 lost and deals next.
        assertEquals(3, DurakUiHelper.variantCode);  // the loser deals the next game

        // Kept to tell the next game's board from this one.
        final BoardView over = DurakUiHelper.gameBoard;
        tapTable();
        waitFor(() -> DurakUiHelper.gameBoard != over && !DurakUiHelper.gameBoard.dealt
                && DurakUiHelper.getAttacker() > 0, 30000);
        assertEquals(1, DurakUiHelper.getAttacker());   // the seat after the loser attacks first
    }

    @Test
    public void pogonyEndTheRoundWithStraps() {
        start(2, 1, false, false);
        deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
        endgame(0, 1);                              // two plain sixes against a defender without straps
        play(0);
        // After a card is played, the board waits for the computer's turn.
        assertTrue(DurakUiHelper.gameBoard.readyToTurn);
        waitFor(() -> DurakUiHelper.gameBoard.ready, 15000);
        play(1);
        // Seat 3 ends the round in state 1, the one with shoulder straps.
        waitFor(() -> seat(3).state == 1, 15000);
        assertTrue(ShadowToast.showedToast(app.game.board.tiles.Strings.get(60)));
    }

    @Test
    public void eachLevelPlaysThroughItsOwnStrategy() {
        Class<?>[] strategy = {DiscardAnalyzer.class, SafeDiscardAnalyzer.class, MoveSelector.class};
        for (int level = 1; level <= 3; level++) {
            start(2, level, false, false);
            // Level 1 to 3 picks strategy[level - 1].
            assertEquals(strategy[level - 1], DurakUiHelper.strategy.getClass());
            deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
            play(0);
            // the computer covers by the rules, or takes the card
            waitFor(() -> onTable(1) >= 0 || inHand(3, 0), 15000);
            assertTrue(inHand(3, 0) || beats(onTable(1), 0));
            // Each level starts from a stopped app.
            stop();
        }
    }

    @Test
    public void twoAgainstTwoAttacksTheOtherSideAndEndsBySides() {
        start(4, 1, false, true);
        // seat 4 deals first; the user (seat 1) and seat 3 play against seats 2 and 4
        deal(false, true, 4, deck(2, 35, 0, 32, 12, 31, 1, 33, 13, 27, 4, 28, 16,
                23, 5, 29, 17, 19, 8, 24, 20, 15, 9, 25, 21));
        assertTrue(DurakUiHelper.twoVsTwo);
        assertEquals(1, DurakUiHelper.getAttacker());
        assertEquals(2, DurakUiHelper.getDefender());

        endgame(0);
        // Seat 3's hand is emptied too, so the user's side runs out of cards with the user's last
        // card.
        for (int n = 0; n < 36; n++) if (inHand(3, n)) seat(3).removeItem(card(n));
        int total = MainActivity.statTotal1, won = MainActivity.statDone1;
        play(0);
        // the user's side has no cards left: it wins though both opponents hold cards
        waitFor(() -> DurakUiHelper.gameBoard.locked, 20000);
        assertEquals(total + 1, MainActivity.statTotal1);
        assertEquals(won + 1, MainActivity.statDone1);
        // The game ends by sides with variant code 2.
        assertEquals(2, DurakUiHelper.variantCode);
    }

    @Test
    public void throwInLimitAfterATakeFollowsTheCoveredCards() {
        start(2, 1, false, false);
        deal(false, false, 3, deck(2, 24, 0, 25, 1, 28, 4, 29, 8, 32, 12, 33, 16));
        DurakUiHelper.tablePile.clear();
        // Slot 0 holds an attack and slot 1 its cover; slot 2 is a further attack.
        DurakUiHelper.tablePile.set(card(3), 0);
        assertTrue(DurakUiHelper.allowsFullThrowIn());      // one attack, nothing covered
        DurakUiHelper.tablePile.set(card(7), 2);
        assertTrue(DurakUiHelper.allowsFullThrowIn());      // two attacks after a transfer
        DurakUiHelper.tablePile.set(card(11), 1);
        // Once an attack is covered, the throw-in limit is no longer full.
        assertTrue(!DurakUiHelper.allowsFullThrowIn());     // a covered pair
        // Emptied so the teardown starts from a clear table.
        DurakUiHelper.tablePile.clear();
    }
}
