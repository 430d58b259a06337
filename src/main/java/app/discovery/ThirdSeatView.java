/*
 * Shows the table from seat 3's side: seat 3 has no avatar image, seat 4 is turned 90°, seat 1 is
 * top-aligned and seat 2 is turned 270°. The constructor, layoutCards and dealCard share static
 * DurakUiHelper state. The constructor attaches name views from the underscore-split rawData,
 * layoutCards re-fans hands and places avatars after the base layout, and dealCard moves the first
 * deck card to a hand. Each method logs and absorbs any Throwable.
 */
package app.discovery;

import android.content.Context;

import app.game.board.ArcLayout;
import app.game.board.DurakUiHelper;
import app.game.board.PieceView;
import app.game.board.R;
import app.game.board.tiles.VoicePlayer;

public class ThirdSeatView extends GameConnection {

    public ThirdSeatView(Context context, int connectionMode, String rawData) {
        super(context, connectionMode, 3);

        try {
            // split ignores trailing empty fields, so "a_b_c_" gives seat 4 an empty name; with
            // under three chunks, the logged error is followed by chunks[2] throwing into the
            // catch, so no view is attached.
            String[] chunks = rawData.split("_");
            if (chunks.length < 3)
                DurakUiHelper.logError("GaO3_", "arr_" + chunks.length);

             DurakUiHelper.attachPlayerView(this, 3, chunks[2]);
       		 DurakUiHelper.attachPlayerView(this, 4, chunks.length >= 4 ? chunks[3] : "");
       		 DurakUiHelper.attachPlayerView(this, 1, chunks[0]);

	          DurakUiHelper.attachPlayerView(this, 2, chunks[1]);

           if (DurakUiHelper.seatThree.inPlay && pileView3 != null) {
               pileView3.setImage(null, 0f);
            }

            if (DurakUiHelper.seatFour.inPlay && chunks.length >= 4 && pileView4 != null) {
                // Pivot (0, 0) makes the 90° turn swing about the top-left corner, the point
                // layoutCards moves; setImage's 270 and the turn sum to 360, as 90 and 270 do for
                // seat 2.
                pileView4.setPivotX(0f);
                pileView4.setPivotY(0f);
                pileView4.setRotation(90f);
                pileView4.setImage(
                        DurakUiHelper.seatFour.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 270f
                );
            }

             if (DurakUiHelper.seatOne.inPlay && pileView1 != null) {
                 pileView1.alignTop();
                 pileView1.setImage(
                         DurakUiHelper.seatOne.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 0f
                 );
             }
            if (DurakUiHelper.seatTwo.inPlay && pileView2 != null) {
                pileView2.setPivotX(0f);
                pileView2.setPivotY(0f);
                pileView2.setRotation(270f);
                pileView2.setImage(
                        DurakUiHelper.seatTwo.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 90f
                );
            }


        } catch (Throwable t) {
            DurakUiHelper.logException("GaO3_", t);
        }
    }

    /**
     * Calls the base layout, then for each in-play seat re-fans the hand using its fanned flag and
     * sets its avatar position; avatars of seats out of play are not moved.
     */
    @Override
    protected void layoutCards() {
        try {
            super.layoutCards();

            if (DurakUiHelper.seatThree.inPlay) {
                DurakUiHelper.seatThree.refresh(DurakUiHelper.seatThree.fanned);
                if (pileView3 != null) {
                    pileView3.setX(DurakUiHelper.screenWidth  / 2f  - DurakUiHelper.baseSize * 2);
                    pileView3.setY(DurakUiHelper.cornerRadius - DurakUiHelper.baseSize / 2f - DurakUiHelper.avatarSize);
                }
            }
            if (DurakUiHelper.seatFour.inPlay) {
                DurakUiHelper.seatFour.refresh(DurakUiHelper.seatFour.fanned);
                if (pileView4 != null) {
                    // Seat 4 goes at marginSmall plus half a baseSize plus one avatar; with
                    // marginSmall 10, baseSize 40 and avatarSize 60 that is 90.
                    pileView4.setX(DurakUiHelper.marginSmall + DurakUiHelper.baseSize  / 2f  + DurakUiHelper.avatarSize);
                    pileView4.setY(DurakUiHelper.screenHeight / 2f  - DurakUiHelper.avatarSize);
                }
            }

             if (DurakUiHelper.seatOne.inPlay) {
                 DurakUiHelper.seatOne.refresh(DurakUiHelper.seatOne.fanned);
                if (pileView1 != null) {
                    pileView1.setX(DurakUiHelper.screenWidth  / 2f  - DurakUiHelper.avatarSize);
                    // Seat 1, opposite, is centred less one avatar and kept paddingLarge plus half
                    // a baseSize down from y = 0.
                    pileView1.setY(DurakUiHelper.paddingLarge + DurakUiHelper.baseSize / 2f);
                }
            }

             if (DurakUiHelper.seatTwo.inPlay) {
                DurakUiHelper.seatTwo.refresh(DurakUiHelper.seatTwo.fanned);
                if (pileView2 != null) {
                    pileView2.setX(DurakUiHelper.paddingSmall -  DurakUiHelper.baseSize / 2f - DurakUiHelper.avatarSize);
                    pileView2.setY(DurakUiHelper.screenHeight / 2f + DurakUiHelper.avatarSize);
                }
            }

            bringOverlaysToFront();
        } catch (Throwable t) {
            // Only the message is logged, at debug level.
            DurakUiHelper.logDebug("GaO3_R", t.getMessage());
        }
    }

    /**
     * Gives deckPile's first card to seat 1–4 and animates it to that hand's next slot;
     * out-of-range seats are logged, and an empty deck, a seat out of play or a six-card hand
     * returns before the deck changes.
     */
    @Override
    protected void dealCard(int destId) {
        try {
            if (destId < 1 || destId > 4) {
                DurakUiHelper.logError("g3_Gc", "who_" + destId);
                return;
            }
            if (DurakUiHelper.deckPile.count() == 0) return;

            // One step is the shorter screen side over 40: 27 for 1080 × 1920.
            float cardMargin = Math.min(DurakUiHelper.screenWidth, DurakUiHelper.screenHeight) / 40f;

            float x = 0f, y = 0f, fromDeg = 0f, toDeg = 0f;

            // Seats 1 and 3 are horizontal here, with x stepping from the centre and y fixed at
            // finalY; seats 2 and 4 are the side hands.
            if (destId == 1) {
                if (!DurakUiHelper.seatOne.inPlay) return;
                if (DurakUiHelper.seatOne.getCount() >= 6) return;

                // The count precedes the add: width 1080, cardWidth 120 and a five-card hand give
                // 480 + 4 × 27 = 588.
                x = (int)((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatOne.getCount() - 1) * cardMargin);
                y = DurakUiHelper.seatOne.finalY;
                fromDeg = -180f;
                toDeg = 0f;

            } else if (destId == 2) {
                if (!DurakUiHelper.seatTwo.inPlay) return;
                if (DurakUiHelper.seatTwo.getCount() >= 6) return;

                x = DurakUiHelper.seatTwo.finalX + DurakUiHelper.reserveSlot;
                // Side hand: height 1920, cardWidth 120, reserveSlot 20 and one card give 900 - 20
                // + 0 = 880.
                y = (int)((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot
                        + (DurakUiHelper.seatTwo.getCount() - 1) * cardMargin);
                fromDeg = 180f;
                toDeg = -90f;

            } else if (destId == 3) {
                if (!DurakUiHelper.seatThree.inPlay) return;
                if (DurakUiHelper.seatThree.getCount() >= 6) return;

                x = (int)((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatThree.getCount() - 1) * cardMargin);
                y = DurakUiHelper.seatThree.finalY;
                fromDeg = -180f;
                toDeg = 0f;

            } else if (destId == 4) {
                if (!DurakUiHelper.seatFour.inPlay) return;
                if (DurakUiHelper.seatFour.getCount() >= 6) return;

                x = DurakUiHelper.seatFour.finalX + DurakUiHelper.reserveSlot;
                y = (int)((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot
                        + (DurakUiHelper.seatFour.getCount() - 1) * cardMargin);
                fromDeg = 180f;
                toDeg = -90f;
            }

            final PieceView transferCard = DurakUiHelper.deckPile.get(0);
            if (transferCard == null) {
                DurakUiHelper.logDebug("g3_gc", "dG");
                return;
            }
            // A failed removal is logged and the card is still dealt.
            if (!DurakUiHelper.deckPile.remove(transferCard)) {
                DurakUiHelper.logDebug("g3_gc", "dR");
            }
            // The highlight goes off when the deck has just been emptied.
            if (DurakUiHelper.deckPile.count() == 0) {
                transferCard.setHighlighted(false);
            }

            final ArcLayout targetHand = DurakUiHelper.getSeat(destId);
            // Returning here leaves the card already removed from the deck.
            if (targetHand == null) {
                DurakUiHelper.logDebug("g3_gc", "hn");
                return;
            }
            if (!targetHand.addItem(transferCard)) {
                DurakUiHelper.logDebug("g3_gc", "hI");
            }

            // Face up only for the local seat; other seats see the card face
            // down.
            boolean isFlipped = DurakUiHelper.getLocalSeat() == destId;
            VoicePlayer.playResource(R.raw.give);
            animateCard(transferCard, x, y, fromDeg, toDeg, isFlipped, DurakUiHelper.iconScale, 0f);
        } catch (Throwable t) {
            DurakUiHelper.logException("g3_Gc", t);
        }
    }
}
