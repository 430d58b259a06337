/*
 * Runs a card table where the local player sits in seat 1 and the other seats are played by the
 * computer, overriding the board's attack, throw-in, cover, transfer and defend steps. Each
 * override first lets the base class accept the move. It then places the card the caller passed
 * in, or, for a computer seat given no card, waits a random 300–1300 ms and asks the shared
 * DurakUiHelper.strategy for a hand index. After placing a card each step calls the next one
 * directly: attack hands off to defend, defend and cover either end the bout or return to attack,
 * and throwIn repeats until it finds no card or retryCount runs out. State lives in static
 * DurakUiHelper fields and inherited flags such as ready, pendingRefresh, settled and readyToTurn,
 * so the order of these calls matters.
 */
package app.game.ai;

import android.content.Context;
import android.os.Handler;

import app.game.board.ArcLayout;
import app.game.board.BoardView;
import app.game.board.DurakUiHelper;
import app.game.board.MainActivity;
import app.game.board.PieceView;
import app.game.board.tiles.VoicePlayer;

public final class AutoPlayTable extends BoardView {

    public AutoPlayTable(Context context) {
        super(context, 0, 1);
        try {
            // computerLevel picks the card-choice analyzer shared by every computer seat; any value
            // other than 2 or 3 falls back to DiscardAnalyzer.
            switch (DurakUiHelper.computerLevel) {
                case 2:
                    DurakUiHelper.strategy = new SafeDiscardAnalyzer();
                    break;
                case 3:
                    DurakUiHelper.strategy = new MoveSelector();
                    break;
                default:
                    DurakUiHelper.strategy = new DiscardAnalyzer();
                    break;
            }
            String playerName;
            // Each seat name carries a leading digit before the display name; seats 2 and 4 get an
            // empty name when playerCount does not allow them.
            DurakUiHelper.attachPlayerView(this, 1, "1" + DurakUiHelper.userName);
            // With 4 players seat 2 is filled and with 3 or 4 seat 4 is filled, while seats 1 and
            // 3 are always named.
            playerName = DurakUiHelper.playerCount == 4 ? "1Paul" : "";
            DurakUiHelper.attachPlayerView(this, 2, playerName);
            DurakUiHelper.attachPlayerView(this, 3, "0Mary");
            playerName = DurakUiHelper.playerCount > 2 ? "1Peter" : "";
            DurakUiHelper.attachPlayerView(this, 4, playerName);
            if (DurakUiHelper.seatOne.inPlay) {
                if (pileView1 != null) pileView1.setImage(null, 0f);
            }
            // Seats 2 and 4 sit on the sides: their pile views turn about the top-left corner
            // (pivot 0,0) by 90 and 270 degrees, and the image inside gets the opposite turn, 270
            // and 90.
            if (DurakUiHelper.seatTwo.inPlay) {
                if (pileView2 != null) {
                    pileView2.setPivotX(0);
                    pileView2.setPivotY(0);
                    pileView2.setRotation(90);
                    pileView2.setImageRotation(270f);
                }
            }
            if (DurakUiHelper.seatThree.inPlay) {
                if (pileView3 != null) {
                    pileView3.alignTop();
                    pileView3.setImage(DurakUiHelper.femaleAvatar, 0f);
                }
            }
            if (DurakUiHelper.seatFour.inPlay) {
                if (pileView4 != null) {
                    pileView4.setPivotX(0);
                    pileView4.setPivotY(0);
                    pileView4.setRotation(270);
                    pileView4.setImageRotation(90f);
                }
            }
        } catch (Throwable th) {
            // A failure during setup is only logged, so the view still exists with whatever seats
            // were attached before the error.
            DurakUiHelper.logException("ga", th);
        }
    }

    @Override
    protected boolean attack(int i, PieceView piece) {
        PieceView card;
        try {
            // Seat 0 is not a real seat: it resets the attacker to the round opener, and if that
            // still yields 0 the move is refused.
            if (i == 0) {
                DurakUiHelper.setAttacker(DurakUiHelper.getRoundOpener());
                i = DurakUiHelper.getAttacker();
            }
            if (i == 0) {
                DurakUiHelper.logError("gam", "who_0");
                return false;
            } else if (!super.attack(i, piece)) {
                return false;
            } else {
                ArcLayout arcLayout = DurakUiHelper.getSeat(i);
                if (arcLayout == null) {
                    DurakUiHelper.logError("gam", "hnd_" + i + "_null");
                    return false;
                } else if (arcLayout.getCount() == 0) {
                    super.passMove();
                    return true;
                } else {
                    // Only computer seats (any seat other than 1) with no card supplied pick a
                    // card themselves; for seat 1 the caller's piece is used as is.
                    if (piece == null && i != 1) {
                        // Random thinking delay for computer players
                        try {
                            Thread.sleep((long) (Math.random() * 1000.0 + 300.0));
                        } catch (Throwable th) {
                        }
                        // An empty table means the opening card of the bout (findLead); otherwise
                        // the card must join cards already down (findThrowIn).
                        int count = DurakUiHelper.tablePile.count();
                        int cardIndex;
                        if (count == 0) {
                            cardIndex = DurakUiHelper.strategy.findLead(i);
                        } else {
                            cardIndex = DurakUiHelper.strategy.findThrowIn(i);
                        }
                        // The fallback runs only on a non-empty table, so a failed lead passes
                        // straight away.
                        if (cardIndex < 0 && count > 0) {
                            cardIndex = DurakUiHelper.strategy.findThrowInFallback(i);
                        }
                        // No card found: the seat passes. The hesitation voice plays at most once
                        // per pending refresh, and the flag is re-armed only for the round opener
                        // seat.
                        if (cardIndex < 0) {
                            if (this.pendingRefresh) {
                                this.pendingRefresh = false;
                                VoicePlayer.playHesitation(arcLayout.male);
                                try {
                                    Thread.sleep(1500);
                                } catch (Throwable th2) {
                                }
                            }
                            if (i == DurakUiHelper.getRoundOpener()) {
                                this.pendingRefresh = true;
                            }
                            super.passMove();
                            return true;
                        } else if (cardIndex >= arcLayout.getCount()) {
                            DurakUiHelper.logError("gam", "ind_" + cardIndex + "_cnt_" + arcLayout.getCount());
                        } else {
                            piece = arcLayout.getItem(cardIndex);
                            if (piece == null) {
                                DurakUiHelper.logError("gam", "crd_" + cardIndex + "_null");
                            }
                        }
                    }
                    card = piece;
                    if (card == null) {
                        return true;
                    }
                    // ready is cleared before the card leaves the hand; slot -1 lets placeCard
                    // choose where the card lands.
                    this.ready = false;
                    arcLayout.removeItem(card);
                    if (!placeCard(i, card, -1)) {
                        DurakUiHelper.logError("gam", "tT");
                    }
                    // When a turn change is pending, further cards are offered through throwIn
                    // rather than handing the move to the defender.
                    if (readyToTurn) {
                        throwIn(i, null);
                        return true;
                    }
                    // settled makes a computer seat speak the card's rank once until the flag is
                    // set again, with pauses of 400 ms and 600 ms around the voice line.
                    if (i != 1 && settled) {
                        try {
                            Thread.sleep(400);
                        } catch (Throwable th3) {
                        }
                        settled = false;
                        VoicePlayer.playNumbered(arcLayout.male, DiscardAnalyzer.getRank(card.getIndex()));
                        try {
                            Thread.sleep(600);
                        } catch (Throwable th4) {
                        }
                    }
                    // defend calls back into attack or ends the bout, so this call may run the
                    // rest of the exchange before returning.
                    defend(DurakUiHelper.getDefender(), null);
                    return false;
                }
            }
        } catch (Throwable th5) {
            DurakUiHelper.logException("gam", th5);
            return false;
        }
    }

    @Override
    protected boolean throwIn(int i, PieceView piece) {
        PieceView card;
        try {
            if (!super.throwIn(i, null)) {
                return false;
            }
            ArcLayout arcLayout = DurakUiHelper.getSeat(i);
            if (arcLayout == null) {
                DurakUiHelper.logError("gaad", "ha_" + i);
                return false;
            } else if (arcLayout.getCount() == 0) {
                if (readyToTurn) {
                    super.beginTurn();
                } else {
                    super.nextThrower();
                }
                return true;
            } else {
                if (piece == null && i != 1) {
                    try {
                        Thread.sleep((long) (Math.random() * 1000.0 + 300.0));
                    } catch (Throwable th) {
                    }
                    // findCheapThrowIn is the only chooser here, with no fallback as in attack;
                    // with no pick, a computer seat moves on to the next thrower and returns
                    // false.
                    int cardIndex = DurakUiHelper.strategy.findCheapThrowIn(i);
                    if (cardIndex < 0) {
                        if (DurakUiHelper.tablePile.count() == 0) {
                            DurakUiHelper.logDebug("gaad", "cT_0");
                        }
                        // The hesitation voice uses pendingRefresh as in attack, but this method
                        // never re-arms the flag.
                        if (this.pendingRefresh) {
                            this.pendingRefresh = false;
                            VoicePlayer.playHesitation(arcLayout.male);
                            try {
                                Thread.sleep(1500);
                            } catch (Throwable th2) {
                            }
                        }
                        nextThrower();
                        return false;
                    } else if (cardIndex >= arcLayout.getCount()) {
                        DurakUiHelper.logError("gaad", "ind_" + cardIndex + "_cnt_" + arcLayout.getCount());
                        // card becomes piece, which is null on this path, so the method returns
                        // true without playing.
                        card = piece;
                    } else {
                        card = arcLayout.getItem(cardIndex);
                        if (card == null) {
                            DurakUiHelper.logError("gaad", "crd_" + cardIndex + "_null");
                        }
                    }
                } else {
                    card = piece;
                }
                if (card == null) {
                    return true;
                }
                // slideBlocked triggers a one-time spoken line for a computer seat; it also clears
                // pendingRefresh, so no hesitation line follows until that flag is set again.
                if (i != 1 && slideBlocked) {
                    slideBlocked = false;
                    this.pendingRefresh = false;
                    VoicePlayer.playAddition(arcLayout.male);
                    try {
                        Thread.sleep(1500);
                    } catch (Throwable th3) {
                    }
                }
                this.ready = false;
                arcLayout.removeItem(card);
                if (!placeCard(i, card, -1)) {
                    DurakUiHelper.logError("gaad", "tT");
                }
                // retryCount is decremented before the check, so a value of 2 allows two
                // placements: the first leaves 1 and recurses, and the second reaches 0 and the
                // defender takes the table.
                if (--DurakUiHelper.retryCount <= 0) {
                    takeTable(DurakUiHelper.getDefender());
                    return true;
                }
                // For seat 1 the recursive call has no piece and is not a computer seat, so it
                // places no card, though it may still move play on if the hand is empty; a
                // computer seat picks another card.
                throwIn(i, null);
                return false;
            }
        } catch (Throwable th4) {
            DurakUiHelper.logException("gaad", th4);
            return false;
        }
    }

    @Override
    protected boolean isInputLocked() {
        if (1 != DurakUiHelper.getLocalSeat()) {
            return false;
        }
        if (dealt) {
            return false;
        }
        if (DurakUiHelper.seatOne.getCount() <= 0 || locked) {
            // dealt is set first so later calls return false at once and cannot schedule a second
            // restart.
            dealt = true;
            locked = true;
            ready = false;
            super.scatterCards();
            // After 1500 ms the main looper replaces this view with a new AutoPlayTable, which
            // picks the strategy and attaches the seats again; the context must be a MainActivity
            // or the cast fails and is only logged.
            new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((MainActivity) AutoPlayTable.this.getContext()).showView(new AutoPlayTable(AutoPlayTable.this.getContext()), DurakUiHelper.buildSessionKey());
                    } catch (Throwable th) {
                        DurakUiHelper.logDebug("gatn", th.getMessage());
                    }
                }
            }, 1500);
            return true;
        }
        return false;
    }

    @Override
    protected boolean cover(int i, PieceView piece, int i2) {
        PieceView card;
        try {
            if (!super.cover(i, null, -1)) {
                return false;
            }
            ArcLayout arcLayout = DurakUiHelper.getSeat(i);
            if (arcLayout == null) {
                DurakUiHelper.logError("gaap", "who_" + i);
                return false;
            }
            if (piece == null && i != 1) {
                try {
                    Thread.sleep((long) (Math.random() * 1000.0 + 300.0));
                } catch (Throwable th) {
                }
                // Find the first table card that is not yet covered and pick an answer for it
                int answerIndex = -1;
                int attackSlot = 0;
                // Empty attack slots are skipped rather than ending the scan. For example, with
                // cards in slots 0, 1 and 2, slot 2 is the open attack and the answer goes to slot
                // 3.
                while (attackSlot < 8) {
                    PieceView attack = DurakUiHelper.tablePile.get(attackSlot);
                    if (attack == null) {
                        attackSlot += 2;
                    } else {
                        i2 = attackSlot + 1;
                        if (DurakUiHelper.tablePile.get(i2) != null) {
                            attackSlot += 2;
                        } else {
                            answerIndex = DurakUiHelper.strategy.findCover(i, attack.getIndex(), true);
                            break;
                        }
                    }
                }
                // Finding no open attack card, or no answer to it, makes the seat take the cards.
                if (answerIndex < 0) {
                    super.declareTake(i);
                    return true;
                } else if (answerIndex >= arcLayout.getCount()) {
                    DurakUiHelper.logError("gaap", "ans_" + answerIndex + "_cnt_" + arcLayout.getCount());
                    // card is the null piece here, so the method returns true without playing.
                    card = piece;
                } else {
                    card = arcLayout.getItem(answerIndex);
                    if (card == null) {
                        DurakUiHelper.logError("gaap", "crd_" + answerIndex + "_null");
                    }
                }
            } else {
                card = piece;
            }
            if (card == null) {
                return true;
            }
            // A cover without a target slot asks findPlayIndex where the card fits; if it fits
            // nowhere, the seat is made to take.
            if (i2 < 0) {
                i2 = DurakUiHelper.findPlayIndex(card);
            }
            if (i2 < 0) {
                DurakUiHelper.logDebug("gaap", "fi_" + DurakUiHelper.getRoundOpener() + "_ho_" + DurakUiHelper.getAttacker() + "_an_" + i + "_pl_" + DurakUiHelper.getLocalSeat() + "_ind_" + i2);
                super.declareTake(i);
                return true;
            }
            arcLayout.removeItem(card);
            if (!placeCard(i, card, i2)) {
                DurakUiHelper.logError("gaap", "tT");
            }
            // The pairs are scanned again up to the first empty attack slot. Any attack still
            // uncovered sends the seat back through cover, which for seat 1 returns without
            // placing a card.
            i2 = 0;
            while (i2 < 8 && DurakUiHelper.tablePile.get(i2) != null) {
                if (DurakUiHelper.tablePile.get(i2 + 1) == null) {
                    cover(i, null, -1);
                    return true;
                }
                i2 += 2;
            }
            // i2 and then i are reused for the table count and a rank, so the seat number is lost
            // from here on and only the attacker is used.
            i2 = DurakUiHelper.tablePile.count();
            int attacker = DurakUiHelper.getAttacker();
            // The bout ends with a discard when the defender's hand is empty or 12 or more cards
            // lie on the table.
            if (arcLayout.getCount() == 0 || i2 >= 12) {
                discardTable(attacker);
                return true;
            } else if (i2 == 8) {
                card = DurakUiHelper.tablePile.get(0);
                PieceView card1 = DurakUiHelper.tablePile.get(1);
                PieceView card2 = DurakUiHelper.tablePile.get(2);
                PieceView card3 = DurakUiHelper.tablePile.get(3);
                PieceView card4 = DurakUiHelper.tablePile.get(4);
                PieceView card5 = DurakUiHelper.tablePile.get(5);
                PieceView card6 = DurakUiHelper.tablePile.get(6);
                PieceView card7 = DurakUiHelper.tablePile.get(7);
                if (!(card == null || card1 == null || card2 == null || card3 == null)) {
                    if (!(card4 == null || card5 == null || card6 == null || card7 == null)) {
                        i2 = DiscardAnalyzer.getRank(card.getIndex());
                        i = DiscardAnalyzer.getRank(card1.getIndex());
                        if (i2 == DiscardAnalyzer.getRank(card2.getIndex()) && i2 == DiscardAnalyzer.getRank(card4.getIndex()) && i2 == DiscardAnalyzer.getRank(card6.getIndex()) && i == DiscardAnalyzer.getRank(card3.getIndex()) && i == DiscardAnalyzer.getRank(card5.getIndex()) && i == DiscardAnalyzer.getRank(card7.getIndex())) {
                            discardTable(attacker);
                            return true;
                        }
                    }
                }
            }
            // Otherwise play passes to the attacker to continue the attack.
            attack(attacker, null);
            return false;
        } catch (Throwable th3) {
            DurakUiHelper.logException("gaap", th3);
            return false;
        }
    }

    @Override
    protected int transfer(int i, PieceView piece) {
        try {
            // There is no strategy lookup in this step, so the caller must supply a card; a null
            // card is logged and refused.
            if (piece == null) {
                DurakUiHelper.logError("gap", "c_0");
                return -1;
            }
            int slot = super.transfer(i, null);
            if (slot < 0) {
                return -1;
            }
            ArcLayout arcLayout = DurakUiHelper.getSeat(i);
            if (arcLayout == null) {
                DurakUiHelper.logError("gap", "ha_" + i);
                return -1;
            }
            this.ready = false;
            arcLayout.removeItem(piece);
            if (!placeCard(i, piece, slot)) {
                DurakUiHelper.logError("gap", "tT");
            }
            if (!(i == 1 || arcLayout == null)) {
                try {
                    Thread.sleep(400);
                } catch (Throwable th) {
                }
                VoicePlayer.playAddressed(arcLayout.male, DiscardAnalyzer.getRank(piece.getIndex()));
            }
            playAutoMove();
            return -1;
        } catch (Throwable th2) {
            DurakUiHelper.logException("gap", th2);
            return -1;
        }
    }

    @Override
    protected boolean defend(int i, PieceView piece) {
        try {
            if (!super.defend(i, null)) {
                return false;
            }
            ArcLayout arcLayout = DurakUiHelper.getSeat(i);
            if (arcLayout == null) {
                DurakUiHelper.logError("gaa", "hnd_" + i + "_null");
                return false;
            }
            PieceView card;
            if (piece == null && i != 1) {
                try {
                    Thread.sleep((long) (Math.random() * 1000.0 + 300.0));
                } catch (Throwable th) {
                }
                try {
                    // Extra tactics are used only when transferRules is set: passing a card first, then
                    // resolving a pending pair.
                    if (DurakUiHelper.transferRules) {
                        if (super.hasPlayableMove()) {
                            int transferIndex = DurakUiHelper.strategy.findTransfer(i);
                            // A transfer ends this call with true, since transfer places the card
                            // and continues play itself. An index that yields no card is logged,
                            // and play falls through to the pending-pair and cover checks.
                            if (transferIndex >= 0) {
                                piece = arcLayout.getItem(transferIndex);
                                if (piece != null) {
                                    transfer(i, piece);
                                    return true;
                                }
                                DurakUiHelper.logError("gaa", "loPe_cnt_" + arcLayout.getCount() + "_ind_" + transferIndex);
                            }
                        }
                        // When a pair is pending, coverAll decides between covering through
                        // cover(), which finds the open slot itself, and taking; either way the
                        // findCover call below is skipped.
                        if (DurakUiHelper.hasPendingPair()) {
                            if (DurakUiHelper.strategy.coverAll(i)) {
                                cover(i, null, -1);
                            } else {
                                declareTake(i);
                            }
                            return true;
                        }
                    }
                    // No attack card index is given here (-1), unlike in cover, which passes the
                    // uncovered card.
                    int cardIndex = DurakUiHelper.strategy.findCover(i, -1, true);
                    if (cardIndex < 0) {
                        declareTake(i);
                        return true;
                    } else if (cardIndex >= arcLayout.getCount()) {
                        // An out-of-range index is logged and piece stays null, so the method
                        // returns true without playing.
                        DurakUiHelper.logError("gaa", "ind_" + cardIndex + "_cnt_" + arcLayout.getCount());
                    } else {
                        piece = arcLayout.getItem(cardIndex);
                        if (piece == null) {
                            DurakUiHelper.logError("gaa", "crd_" + cardIndex + "_null");
                        }
                    }
                } catch (Throwable th2) {
                    // An error in the computer's choice returns false here, before the placement
                    // code runs.
                    DurakUiHelper.logException("gaa", th2);
                    return false;
                }
            }
            card = piece;
            if (card == null) {
                return true;
            }
            this.ready = false;
            arcLayout.removeItem(card);
            if (!placeCard(i, card, -1)) {
                DurakUiHelper.logError("gaa", "tT");
            }
            // A computer seat that empties its hand with a card whose suit differs from the
            // trump suit plays a voice line before the board check.
            if (i != 1 && arcLayout.getCount() == 0) {
                if (DiscardAnalyzer.getSuit(card.getIndex()) != DurakUiHelper.getTrumpSuit()) {
                    try {
                        Thread.sleep(400);
                    } catch (Throwable th3) {
                    }
                    VoicePlayer.playKiss(arcLayout.male);
                    try {
                        Thread.sleep(1500);
                    } catch (Throwable th4) {
                    }
                }
            }
            // The end-of-bout checks match those in cover. An empty defender hand, 12 or more
            // table cards, or eight cards whose four attack ranks and four cover ranks each agree
            // all discard the table.
            int attacker = DurakUiHelper.getAttacker();
            int tableCount = DurakUiHelper.tablePile.count();
            if (arcLayout.getCount() == 0 || tableCount >= 12) {
                discardTable(attacker);
                return true;
            } else if (tableCount == 8) {
                card = DurakUiHelper.tablePile.get(0);
                piece = DurakUiHelper.tablePile.get(1);
                PieceView card2 = DurakUiHelper.tablePile.get(2);
                PieceView card3 = DurakUiHelper.tablePile.get(3);
                PieceView card4 = DurakUiHelper.tablePile.get(4);
                PieceView card5 = DurakUiHelper.tablePile.get(5);
                PieceView card6 = DurakUiHelper.tablePile.get(6);
                PieceView card7 = DurakUiHelper.tablePile.get(7);
                if (!(card == null || piece == null || card2 == null || card3 == null)) {
                    if (!(card4 == null || card5 == null || card6 == null || card7 == null)) {
                        int firstRank = DiscardAnalyzer.getRank(card.getIndex());
                        int secondRank = DiscardAnalyzer.getRank(piece.getIndex());
                        if (firstRank == DiscardAnalyzer.getRank(card2.getIndex()) && firstRank == DiscardAnalyzer.getRank(card4.getIndex()) && firstRank == DiscardAnalyzer.getRank(card6.getIndex()) && secondRank == DiscardAnalyzer.getRank(card3.getIndex()) && secondRank == DiscardAnalyzer.getRank(card5.getIndex()) && secondRank == DiscardAnalyzer.getRank(card7.getIndex())) {
                            discardTable(attacker);
                            return true;
                        }
                    }
                }
            }
            // Otherwise the attacker gets the next move, which may lead back into defend.
            attack(attacker, null);
            return false;
        } catch (Throwable th5) {
            DurakUiHelper.logException("gaa", th5);
            return false;
        }
    }
}
