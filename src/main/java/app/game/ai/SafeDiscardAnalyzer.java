/*
 * Picks a hand position for an AI seat to lead, throw in or cover with, or -1 when no card suits.
 * Each choice method first calls loadHand, which fills the shared handCards and tableCards arrays
 * and here also caches the deck size. It then scans hand positions from the last one down. When an
 * override's heuristics pick nothing, it hands over through super, and the base rule reloads the
 * hand. Leading with an empty deck also loads the defender's hand through loadAnswer and tries
 * chooseEndgameCard, which needs both arrays loaded first.
 */
package app.game.ai;

import app.game.board.ArcLayout;
import app.game.board.DurakUiHelper;

/**
 * Refines the base choices using the deck size (deckCount) and a second seat's hand (answerCards).
 * Each override falls back to the base rule when its own heuristics find nothing.
 */
public class SafeDiscardAnalyzer extends DiscardAnalyzer {
    /**
     * Number of live entries in answerCards. loadAnswer resets it to zero, and it stays zero when
     * the seat lookup fails.
     */
    int answerCount;
    /**
     * Deck size cached by the latest loadHand. A call that skips the reload, such as findCover
     * with refreshHand false, sees the value from that earlier load.
     */
    int deckCount;
    /**
     * Copy of another seat's hand, laid out like handCards: up to 36 cards followed by a -1
     * terminator.
     */
    final int[] answerCards = new int[37];

    /**
     * Counts the cards of one rank in the loaded hand. For example, hand ranks 3, 3, 7 with rank 3
     * give 2.
     */
    private int countRank(int rank) {
        int count = 0;

        // Ranks run from 0 to 8, since cards 0 to 35 divided by 4 give at most 8.
        if (rank < 0 || rank > 8) {
            try {
                DurakUiHelper.logDebug("L2_BC", "val_" + rank);
                return 0;
            } catch (Throwable e) {
                DurakUiHelper.logDebug("L2_BC", e.getMessage());
            }

            return count;
        }

        try {
            for (int i = 0; i < handCount; ++i) {
                if (getRank(handCards[i]) == rank) {
                    ++count;
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_BC", e.getMessage());
        }

        return count;
    }

    /**
     * Returns the first hand position holding exactly this rank and suit, or -1. chooseEndgameCard
     * always passes the trump suit, so the result is that trump's position.
     */
    private int findCardIndex(int rank, int suit) {
        try {
            if (rank < 0 || rank > 9) {
                DurakUiHelper.logDebug("L2_Se", "val_" + rank);
                return -1;
            }

            if (suit < 0 || suit > 3) {
                DurakUiHelper.logDebug("L2_Se", "mas_" + suit);
                return -1;
            }

            for (int i = 0; i < handCount; ++i) {
                if (getRank(handCards[i]) == rank && getSuit(handCards[i]) == suit) {
                    return i;
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_Se", e.getMessage());
        }

        return -1;
    }

    /**
     * Needs loadHand and loadAnswer to have run. It returns a hand position or -1, and it gives up
     * at once when more than two seats are active.
     */
    private int chooseEndgameCard() {
        try {
            if (DiscardAnalyzer.countActiveSeats() > 2) {
                return -1;
            }

            // The loop runs backwards and overwrites the value, so it ends with the trump at the
            // lowest position in answerCards, or -1 if there is none.
            int minTrump = -1;
            for (int i = answerCount - 1; i >= 0; --i) {
                if (getSuit(answerCards[i]) == DurakUiHelper.getTrumpSuit()) {
                    minTrump = getRank(answerCards[i]);
                }
            }

            // Only trumps move these two. The first trump met from the end goes to minRank and the
            // second to nextMinRank, and each later trump shifts them down. Trumps at positions 5,
            // 3, 1 with ranks a, b, c end as minRank b and nextMinRank c.
            int minRank = -1;
            // Starts at 1 and grows at each rank change between neighbouring hand cards, so it
            // counts runs of equal rank. For example, ranks 2, 2, 5, 7 give 3.
            int suitCount = 1;
            int nextMinRank = -1;
            for (int i = handCount - 1; i >= 0; --i) {
                int rank;
                if (getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit()) {
                    if (minRank < 0) {
                        minRank = getRank(handCards[i]);
                    } else if (nextMinRank < 0) {
                        nextMinRank = getRank(handCards[i]);
                    } else {
                        rank = getRank(handCards[i]);
                        minRank = nextMinRank;
                        nextMinRank = rank;
                    }
                }

                if (i > 0 && getRank(handCards[i]) != getRank(handCards[i - 1])) {
                    ++suitCount;
                }
            }

            // minTrump is -1 when the defender holds no trump, so then any held trump rank passes
            // the first test. A minRank of -1 never passes it.
            if (minRank > minTrump && countRank(minRank) <= answerCount && countActiveSeats() < 3) {
                if (suitCount < 3) {
                    return findCardIndex(minRank, DurakUiHelper.getTrumpSuit());
                }

                if (suitCount <= 3 && nextMinRank >= 0) {
                    return findCardIndex(minRank, DurakUiHelper.getTrumpSuit());
                }
            }

            // With fewer than two trumps in hand, nextMinRank stays -1. That is never above
            // minTrump, which is at least -1, so the method stops here.
            if (nextMinRank <= minTrump) {
                return -1;
            }
            if (suitCount <= 2 && countRank(nextMinRank) <= answerCount) {
                return findCardIndex(nextMinRank, DurakUiHelper.getTrumpSuit());
            }
            if (suitCount <= 3) {
                if (minRank > minTrump
                 && (countRank(minRank) <= answerCount || countRank(minRank) == 1)) {
                    return findCardIndex(minRank, DurakUiHelper.getTrumpSuit());
                }

                if (countRank(minRank) == 1 && countRank(nextMinRank) <= answerCount) {
                    return findCardIndex(nextMinRank, DurakUiHelper.getTrumpSuit());
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_TE", e.getMessage());
        }

        return -1;
    }

    @Override
    public int findThrowIn(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L2_Ad", "mov_" + who);
                return -1;
            }
            loadHand(who);

            if (handCount < 1) {
                return -1;
            }

            int prevRank = -1;
            int curRank = -1;
            // Looks at neighbouring table cards where a non-trump below rank 8 is followed by a
            // trump, meaning it was beaten by a trump. The variables named prevRank and curRank
            // actually store suits, up to two of them.
            for (int i = 0; i < tableCount - 1; ++i) {
                if (getRank(tableCards[i]) < 8) {
                    if (getSuit(tableCards[i]) != DurakUiHelper.getTrumpSuit()
                     && getSuit(tableCards[i + 1]) == DurakUiHelper.getTrumpSuit()) {
                        if (prevRank < 0) {
                            prevRank = getSuit(tableCards[i]);
                        } else {
                            curRank = getSuit(tableCards[i]);
                        }
                    }
                }
            }

            // First choice is to add a card whose rank is on the table, in a suit the defender has
            // already had to trump.
            for (int i = handCount - 1; i >= 0; --i) {
                // prevRank and curRank start at -1, which no suit equals, so this loop finds
                // nothing unless a trumped pair was seen.
                if ((getSuit(handCards[i]) == prevRank || getSuit(handCards[i]) == curRank)
                 && super.isTableRank(handCards[i])
                 && getRank(handCards[i]) < 8) {
                    return i;
                }
            }

            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()
                 && super.isTableRank(handCards[i])) {
                    return i;
                }
            }

            int trumpCards = 0;
            for (int i = 0; i < handCount; ++i) {
                if (getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit()) {
                    ++trumpCards;
                }
            }

            // Every non-trump card of a table rank has already returned above, so only trumps
            // reach this loop. For example, rank 6 with 3 deck cards gives 15 < 16 and qualifies,
            // but with 4 deck cards it gives 16 and does not.
            for (int i = handCount - 1; i >= 0; --i) {
                if (super.isTableRank(handCards[i])) {
                    if (trumpCards > 1
                     && (getRank(handCards[i]) <= 4 || getRank(handCards[i]) * 2 + deckCount < 16)) {
                        return i;
                    }

                    if (deckCount == 0) {
                        return i;
                    }
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_Ad", e.getMessage());
        }

        return -1;
    }

    @Override
    public int findThrowInFallback(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L2_Ad2", "mov_" + who);
                return -1;
            }
            loadHand(who);

            if (handCount < 1) {
                return -1;
            }

            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()
                 && getRank(handCards[i]) < 6
                 && super.isTableRank(handCards[i])) {
                    return i;
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_Ad2", e.getMessage());
        }

        // The base fallback calls findThrowIn, which dispatches to this class's override. So the
        // fallback ends in the heuristic throw-in above, with the hand loaded again.
        return super.findThrowInFallback(who);
    }

    @Override
    public int findCover(int who, int target, boolean refreshHand) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L2_An", "ans_" + who);
                return -1;
            }

            if (refreshHand) {
                loadHand(who);
            }

            if (tableCount == 0) {
                DurakUiHelper.logDebug("L2_An", "cntT_0");
                return -1;
            }

            if (target < 0) {
                target = tableCards[tableCount - 1];
            }

            // A trump beats any non-trump target, so no rank check against the target is needed.
            // This first pass prefers trumps whose rank is on the table, and only ranks below 6
            // unless at most two deck cards remain.
            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit()
                 && getSuit(target) != DurakUiHelper.getTrumpSuit()
                 && super.isTableRank(handCards[i])
                 && (getRank(handCards[i]) < 6 || deckCount <= 2)) {
                    return i;
                }
            }

            // Remembers the first unpaired qualifying trump met in the scan. It is returned only
            // in place of a paired trump that lies more than two ranks above it.
            int candidateIndex = -1;
            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit()
                 && getSuit(target) != DurakUiHelper.getTrumpSuit()) {
                    // Hand order is assumed to put high ranks last, so the scan passes over the
                    // high trumps while more than two deck cards are left.
                    if (getRank(handCards[i]) >= 6 && deckCount > 2) {
                        continue;
                    }

                    if (i > 0 && getRank(handCards[i]) == getRank(handCards[i - 1])
                     || i < handCount - 1 && getRank(handCards[i]) == getRank(handCards[i + 1])) {
                        if (getRank(handCards[i]) > getRank(target)) {
                            // For example, an unpaired candidate of rank 2 against a paired trump
                            // of rank 5 gives 5 - 2 = 3 > 2, so the unpaired candidate is played.
                            if (candidateIndex >= 0
                             && getRank(handCards[i]) - getRank(handCards[candidateIndex]) > 2) {
                                return candidateIndex;
                            }
                            return i;
                        }
                    } else if (candidateIndex == -1) {
                        candidateIndex = i;
                    }
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_An", e.getMessage());
        }

        // The base rule reloads the hand only when refreshHand is true. The base coverAll reaches
        // this override with false, so it works on coverAll's shrinking hand copy.
        return super.findCover(who, target, refreshHand);
    }

    @Override
    public int findLead(int who) {
        int handIndex = -1;

        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L2_M", "mov_" + who);
                return -1;
            }
            loadHand(who);

            if (handCount < 1) {
                return -1;
            }

            if (deckCount == 0) {
                // The defender is loaded by seat number, and seat 1 is allowed here,
                // unlike loadHand.
                loadAnswer(DurakUiHelper.getDefender());

                // The returned index is a position in handCards, which loadHand filled just above.
                handIndex = chooseEndgameCard();
                if (handIndex >= 0) {
                    return handIndex;
                }
            }

            // The last non-trump position serves as the reference rank when the pair scan below
            // judges how far a pair lies above it.
            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()) {
                    handIndex = i;
                    break;
                }
            }

            int trumpCards = 0;
            for (int i = 0; i < handCount; ++i) {
                if (getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit()) {
                    ++trumpCards;
                }
            }

            // Scans neighbouring cards of equal rank, from the end down. deckCount / 2 * 2 rounds
            // the deck size down to even. For example, rank 5 with 5 deck cards gives 10 + 4 = 14
            // and continues, but with 6 deck cards it gives 16 and stops the scan.
            for (int i = handCount - 1; i >= 1; --i) {
                if (getRank(handCards[i]) == getRank(handCards[i - 1])) {
                    if (getRank(handCards[i]) - getRank(handCards[handIndex]) > 2
                     || getRank(handCards[i]) * 2 + deckCount / 2 * 2 > 14) {
                        break;
                    }

                    if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()
                     && getSuit(handCards[i - 1]) != DurakUiHelper.getTrumpSuit()
                     || trumpCards > 1
                     && getRank(handCards[i]) * 2 + deckCount / 2 * 2 <= 14) {
                        // Of a pair, the trump is never the one played, so the other card is
                        // chosen.
                        return getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit() ? i - 1 : i;
                    }
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_M", e.getMessage());
        }

        // The base rule reloads the hand and returns the last non-trump, or the last card if every
        // card is trump.
        return super.findLead(who);
    }

    @Override
    void loadHand(int who) {
        try {
            // The base methods call loadHand through dynamic dispatch, so every hand load in
            // either class also refreshes deckCount.
            super.loadHand(who);
            deckCount = DurakUiHelper.deckPile.count();
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_SHT", e.getMessage());
        }
    }

    void loadAnswer(int who) {
        try {
            // Reset before any check, so an invalid seat or a missing layout leaves an empty list.
            // chooseEndgameCard then sees minTrump as -1.
            answerCount = 0;
            answerCards[0] = -1;

            if (who < 1 || who > 4) {
                DurakUiHelper.logDebug("L2_Sp", "ans_" + who);
                return;
            }

            ArcLayout handLayout = DurakUiHelper.getSeat(who);
            if (handLayout == null) {
                DurakUiHelper.logDebug("L2_Sp", "h_null_ans_" + who);
                return;
            }

            answerCount = handLayout.getCount();
            int i;
            for (i = 0; i < answerCount; ++i) {
                answerCards[i] = handLayout.getItem(i).getIndex();
            }
            // The terminator sits at position answerCount, matching the layout of handCards.
            answerCards[i] = -1;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L2_Sp", e.getMessage());
        }
    }
}
