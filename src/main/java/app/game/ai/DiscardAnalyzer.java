package app.game.ai;

import app.game.board.ArcLayout;
import app.game.board.DurakUiHelper;
import app.game.board.PieceView;

/**
 * Reads seat hands and the table pile into fixed arrays, then picks hand positions for the AI
 * seats. Every lookup returns a hand position or -1, and all errors are logged and swallowed, so
 * callers must treat -1 as "no choice".
 */
public class DiscardAnalyzer {
    int handCount;
    int tableCount;
    /**
     * Holds up to 36 cards plus a -1 terminator written right after the last live entry. The hand
     * shift in coverAll relies on that terminator.
     */
    final int[] handCards = new int[37];
    /**
     * Holds the 12 table slots plus one terminator, so tableCards[12] = -1 stays in bounds.
     */
    final int[] tableCards = new int[13];

    /**
     * On the secondary path the result is 2 or 3, and 0 for any level other than 1 to 4. Otherwise
     * it counts the seats that are in play and still hold cards, from 0 to 4.
     */
    static int countActiveSeats() {
        int n = 0;
        try {
            if (DurakUiHelper.twoVsTwo) {
                switch (DurakUiHelper.getLocalSeat()) {
                    case 1:
                    case 3:
                        return 2
                         + (DurakUiHelper.seatTwo.getCount() <= 0 || DurakUiHelper.seatFour.getCount() <= 0 ? 0 : 1);
                    case 2:
                    case 4:
                        return 2
                         + (DurakUiHelper.seatOne.getCount() <= 0 || DurakUiHelper.seatThree.getCount() <= 0 ? 0 : 1);
                }
                return 0;
            }

            if (DurakUiHelper.seatOne.inPlay
             && DurakUiHelper.seatOne.getCount() > 0) {
                ++n;
            }
            if (DurakUiHelper.seatTwo.inPlay
             && DurakUiHelper.seatTwo.getCount() > 0) {
                ++n;
            }
            if (DurakUiHelper.seatThree.inPlay
             && DurakUiHelper.seatThree.getCount() > 0) {
                ++n;
            }
            if (DurakUiHelper.seatFour.inPlay
             && DurakUiHelper.seatFour.getCount() > 0) {
                ++n;
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_CP", e.getMessage());
        }

        return n;
    }

    /**
     * Card indices 0 to 35 pack rank and suit as rank * 4 + suit. For example, 22 is rank 5, suit
     * 2, and anything outside that range yields -1.
     */
    public static int getSuit(int n) {
        if (n < 0 || n > 35) {
            return -1;
        }

        try {
            return n % 4;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_Mt", e.getMessage());
        }

        return -1;
    }

    public static int getRank(int n) {
        if (n < 0 || n > 35) {
            return -1;
        }

        try {
            return n / 4;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_V", e.getMessage());
        }

        return -1;
    }

    /**
     * who is limited to seats 2 to 4. The scan runs from the back of the hand, so the later
     * positions win.
     */
    public int findThrowIn(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_Ad", "mo_" + who);
                return -1;
            }
            loadHand(who);

            if (handCount < 1) {
                return -1;
            }

            for (int i = handCount - 1; i >= 0; --i) {
                // A card may be thrown in only if its rank already lies on the table. A trump card
                // is used only as the very last card once the deck is empty.
                if (isTableRank(handCards[i])) {
                    if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()) {
                        return i;
                    }

                    if (DurakUiHelper.deckPile.count() == 0 && handCount == 1) {
                        return i;
                    }
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_Ad", e.getMessage());
        }

        return -1;
    }

    public int findThrowInFallback(int who) {
        return findThrowIn(who);
    }

    /**
     * A target below zero means "the newest table card". With refreshHand false, the arrays
     * left by the previous loadHand are used, which lets coverAll answer card after card
     * against one shrinking hand.
     */
    public int findCover(int who, int target, boolean refreshHand) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_An", "ans_" + who);
                return -1;
            }

            if (refreshHand) {
                loadHand(who);
            }

            if (tableCount == 0) {
                DurakUiHelper.logDebug("L1_An", "cntT_0");
                return -1;
            }

            if (target < 0) {
                target = tableCards[tableCount - 1];
            }

            // First look for a higher card of the same suit. Failing that, any trump beats a
            // non-trump anchor. A trump anchor can only be beaten by a higher trump.
            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) == getSuit(target)
                 && getRank(handCards[i]) > getRank(target)) {
                    return i;
                }
            }

            if (getSuit(target) != DurakUiHelper.getTrumpSuit()) {
                for (int i = handCount - 1; i >= 0; --i) {
                    if (getSuit(handCards[i]) == DurakUiHelper.getTrumpSuit()) {
                        return i;
                    }
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_An", e.getMessage());
        }

        return -1;
    }

    /**
     * Answers every table card in turn and removes each answering card from the local hand copy.
     * The table must hold 2 to 7 cards. A single unanswerable card makes the whole call false, and
     * the hand is left partly shifted.
     */
    boolean coverAll(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_AA", "ans_" + who);
                return false;
            }
            loadHand(who);

            if (tableCount < 2 || tableCount >= 8) {
                DurakUiHelper.logDebug("L1_AA", "cntT_" + tableCount);
                return false;
            }

            for (int i = 0; i < tableCount; ++i) {
                // false keeps the already shortened hand, so one hand card cannot answer two table
                // cards.
                int cardIndex = findCover(who, tableCards[i], false);
                if (cardIndex < 0) {
                    return false;
                }

                // shift the rest of the hand left over the removed card
                while (cardIndex < 36) {
                    handCards[cardIndex] = handCards[cardIndex + 1];
                    if (handCards[cardIndex] < 0) {
                        break;
                    }
                    ++cardIndex;
                }
                --handCount;
            }

            return true;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_AA", e.getMessage());
        }

        return false;
    }

    public int findLead(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_M", "mo_" + who);
                return -1;
            }

            loadHand(who);
            if (handCount < 1) {
                return -1;
            }

            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()) {
                    return i;
                }
            }

            // Every card is trump, so the last position is taken.
            return handCount - 1;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_M", e.getMessage());
        }

        return -1;
    }

    boolean isTableRank(int cardIndex) {
        try {
            int rank = getRank(cardIndex);

            for (int i = 0; i < tableCount; ++i) {
                if (rank == getRank(tableCards[i])) {
                    return true;
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_OT", e.getMessage());
        }

        return false;
    }

    /**
     * Works only when every table card shares one rank. Of two adjacent matching cards, the
     * earlier one is preferred if the later one is trump, which keeps the trump in hand.
     */
    int findTransfer(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_P", "ans_" + who);
                return -1;
            }

            loadHand(who);
            if (tableCount == 0) {
                DurakUiHelper.logDebug("L1_P", "cntT_0");
                return -1;
            }

            if (handCount == 0) {
                DurakUiHelper.logDebug("L1_P", "cntH_0");
                return -1;
            }

            int expectedRank = getRank(tableCards[0]);
            for (int i = 1; i < tableCount; ++i) {
                if (expectedRank != getRank(tableCards[i])) {
                    return -1;
                }
            }

            for (int i = handCount - 1; i >= 0; --i) {
                if (expectedRank == getRank(handCards[i])) {
                    if (i > 0 && expectedRank == getRank(handCards[i - 1])
                     && DurakUiHelper.getTrumpSuit() == getSuit(handCards[i])) {
                        return i - 1;
                    }

                    return i;
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_P", e.getMessage());
        }

        return -1;
    }

    /**
     * Resets both counts before anything else. On a bad seat or a missing layout, callers then see
     * an empty hand and an empty pile instead of stale data.
     */
    void loadHand(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_SHT", "who_" + who);
                return;
            }

            tableCount = 0;
            handCount = 0;
            tableCards[0] = -1;
            handCards[0] = -1;

            ArcLayout handLayout = DurakUiHelper.getSeat(who);
            if (handLayout == null) {
                DurakUiHelper.logDebug("L1_SHT", "h_null_who_" + who);
                return;
            }

            handCount = handLayout.getCount();
            tableCount = 0;
            int i;
            for (i = 0; i < handCount; ++i) {
                handCards[i] = handLayout.getItem(i).getIndex();
            }
            handCards[i] = -1;

            // Table slots can be empty, so tableCards is packed and tableCount counts only the
            // occupied slots. The loop ends with i equal to 12, and that is where the terminator
            // goes.
            for (i = 0; i < 12; ++i) {
                PieceView card = DurakUiHelper.tablePile.get(i);
                if (card != null) {
                    tableCards[tableCount++] = card.getIndex();
                }
            }
            tableCards[i] = -1;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_SHT", e.getMessage());
        }
    }

    int findCheapThrowIn(int who) {
        try {
            if (who < 2 || who > 4) {
                DurakUiHelper.logDebug("L1_T3", "add_" + who);
                return -1;
            }
            loadHand(who);

            if (tableCount == 0) {
                DurakUiHelper.logDebug("L1_T2", "cntT_0_who_" + who +
                                                  "_M_" +
                                                  DurakUiHelper.getAttacker() +
                                                  "_A_" +
                                                  DurakUiHelper.getDefender());
                return -1;
            }

            // The rank limit loosens as the deck runs down. With 7 or more cards left, ranks up to
            // 6 qualify. With 1 to 6 left the limit is 7, and with an empty deck it is 8.
            int deckCount = DurakUiHelper.deckPile.count();
            int maxRank;
            if (deckCount == 0) {
                maxRank = 8;
            } else if (deckCount <= 6) {
                maxRank = 7;
            } else {
                maxRank = 6;
            }
            // With readyToTurn set, a single remaining card is always played, whatever it is.
            if (DurakUiHelper.gameBoard.readyToTurn && handCount == 1) {
                return 0;
            }

            for (int i = handCount - 1; i >= 0; --i) {
                if (getSuit(handCards[i]) != DurakUiHelper.getTrumpSuit()
                 && isTableRank(handCards[i]) && getRank(handCards[i]) <= maxRank) {
                    return i;
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("L1_T", e.getMessage());
        }

        return -1;
    }
}
