/*
 * Shows the table from seat 4's side: seat 4 gets no avatar image, seat 1 is turned 90°, seat 2 is
 * top-aligned and seat 3 is turned 270°. The constructor attaches player views from the
 * underscore-split rawData and sets those avatars. layoutCards re-fans each in-play hand after the
 * base layout and places its avatar, and dealCard moves the deck's first card into one hand and
 * animates it there. All three work on static state in DurakUiHelper, and each catches and logs
 * any Throwable instead of letting it escape.
 */
package app.discovery;

import android.content.Context;

import app.game.board.ArcLayout;
import app.game.board.DurakUiHelper;
import app.game.board.PieceView;
import app.game.board.R;
import app.game.board.tiles.VoicePlayer;

public class FourthSeatView extends GameConnection {

    public FourthSeatView(Context context, int connectionMode, String rawData) {
        super(context, connectionMode, 4);

        try {
            // split discards trailing empty fields, so "a_b_c_" gives three chunks and seat 4 an
            // empty name; with fewer than three, the error is logged, then a later index throws
            // into the catch and no avatars are set.
            String[] chunks = rawData.split("_");
            if (chunks.length < 3)
                DurakUiHelper.logError("GaO4_", "arr_" + chunks.length);

             DurakUiHelper.attachPlayerView(this, 4, chunks.length >= 4 ? chunks[3] : "");

	    	 DurakUiHelper.attachPlayerView(this, 1, chunks[0]);

	          DurakUiHelper.attachPlayerView(this, 2, chunks[1]);
	          DurakUiHelper.attachPlayerView(this, 3, chunks[2]);

           if (DurakUiHelper.seatFour.inPlay && chunks.length >= 4 && pileView4 != null) {
           	pileView4.setImage(null, 0f);
           }

            // With the pivot at (0, 0) the 90° turn is about the top-left corner, which is the
            // point layoutCards later places; the 270 given to setImage pairs with the 90° turn to
            // make 360.
            if (DurakUiHelper.seatOne.inPlay && pileView1 != null) {
                pileView1.setPivotX(0f);
                pileView1.setPivotY(0f);
                pileView1.setRotation(90f);
                pileView1.setImage(
                        DurakUiHelper.seatOne.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 270f
                );
            }

            if (DurakUiHelper.seatTwo.inPlay && pileView2 != null) {
            	pileView2.alignTop();
            	pileView2.setImage(
                        DurakUiHelper.seatTwo.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 0f
                );
            }
             if (DurakUiHelper.seatThree.inPlay && pileView3 != null) {
               pileView3.setPivotX(0f);
                pileView3.setPivotY(0f);
                pileView3.setRotation(270f);
                pileView3.setImage(
                        DurakUiHelper.seatThree.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 90f
                );
            }


        } catch (Throwable t) {
            DurakUiHelper.logException("GaO4_", t);
        }
    }

    /**
     * Runs the base layout first, then re-fans each in-play hand with its current fanned flag and
     * moves its avatar; seats not in play are left as the base layout set them.
     */
    @Override
    protected void layoutCards() {
        try {
            super.layoutCards();

            if (DurakUiHelper.seatFour.inPlay) {
                DurakUiHelper.seatFour.refresh(DurakUiHelper.seatFour.fanned);
                if (pileView4 != null) {
                    // On a 1080-wide screen with baseSize 40 this x is 540 - 80 = 460.
                    pileView4.setX(DurakUiHelper.screenWidth  / 2f  - DurakUiHelper.baseSize * 2);
                    pileView4.setY(DurakUiHelper.cornerRadius - DurakUiHelper.baseSize / 2f - DurakUiHelper.avatarSize);
                }
            }
             if (DurakUiHelper.seatOne.inPlay) {
                DurakUiHelper.seatOne.refresh(DurakUiHelper.seatOne.fanned);
                if (pileView1 != null) {
                    pileView1.setX(DurakUiHelper.marginSmall + DurakUiHelper.baseSize  / 2f  + DurakUiHelper.avatarSize);
                    // Seat 1 sits avatarSize above mid-height, and the oppositely turned seat 3
                    // sits avatarSize below it.
                    pileView1.setY(DurakUiHelper.screenHeight / 2f  - DurakUiHelper.avatarSize);
                }
            }

             if (DurakUiHelper.seatTwo.inPlay) {
                DurakUiHelper.seatTwo.refresh(DurakUiHelper.seatTwo.fanned);
                if (pileView2 != null) {
                    pileView2.setX(DurakUiHelper.screenWidth  / 2f  - DurakUiHelper.avatarSize);
                    pileView2.setY(DurakUiHelper.paddingLarge + DurakUiHelper.baseSize / 2f);
                }
            }
             if (DurakUiHelper.seatThree.inPlay) {
               	DurakUiHelper.seatThree.refresh(DurakUiHelper.seatThree.fanned);
                if (pileView3 != null) {
                    pileView3.setX(DurakUiHelper.paddingSmall -  DurakUiHelper.baseSize / 2f - DurakUiHelper.avatarSize);
                    pileView3.setY(DurakUiHelper.screenHeight / 2f  + DurakUiHelper.avatarSize);
                }
            }

            bringOverlaysToFront();
        } catch (Throwable t) {
            DurakUiHelper.logException("GaO4_OR", t);
        }
    }

    /**
     * Moves deckPile's first card into the hand of seat 1–4 and animates it to that hand's next
     * slot; an empty deck, a seat not in play or a hand already at six cards returns before the
     * deck is touched.
     */
    @Override
    protected void dealCard(int seat) {
        try {
            if (seat < 1 || seat > 4) {
                DurakUiHelper.logError("g4_Gc", "who_" + seat);
                return;
            }
            if (DurakUiHelper.deckPile.count() == 0) return;

            // Cards step by a fortieth of the shorter screen side: 1080 × 1920 gives 27.
            final float screenScale = Math.min(DurakUiHelper.screenWidth, DurakUiHelper.screenHeight);
            final float cardSpacing = screenScale / 40f;

            // After the range check, each branch either returns or sets all four values, so these
            // zeros never reach animateCard.
            float destX = 0f, destY = 0f, rotFrom = 0f, rotTo = 0f;

            // Seats 1 and 3 are the side hands here: x stays at finalX plus reserveSlot while y
            // steps down from above mid-height.
            if (seat == 1) {
                if (!DurakUiHelper.seatOne.inPlay) return;
                if (DurakUiHelper.seatOne.getCount() >= 6) return;

                destX = DurakUiHelper.seatOne.finalX + DurakUiHelper.reserveSlot;
                // getCount() is read before the add, so screenHeight 1920, cardWidth 120,
                // reserveSlot 20 and three cards give y = 900 - 20 + 2 × 27 = 934; an empty hand
                // steps by -1, one spacing above the base.
                destY = (int)((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot
                        + (DurakUiHelper.seatOne.getCount() - 1) * cardSpacing);
                rotFrom = 180f;
                rotTo = -90f;

            } else if (seat == 2) {
                if (!DurakUiHelper.seatTwo.inPlay) return;
                if (DurakUiHelper.seatTwo.getCount() >= 6) return;

                // Seats 2 and 4 step across from the centre: width 1080, cardWidth 120 and two
                // cards give x = 480 + 27 = 507, and the int cast truncates the whole sum.
                destX = (int)((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatTwo.getCount() - 1) * cardSpacing);
                destY = DurakUiHelper.seatTwo.finalY;
                rotFrom = -180f;
                rotTo = 0f;

            } else if (seat == 3) {
                if (!DurakUiHelper.seatThree.inPlay) return;
                if (DurakUiHelper.seatThree.getCount() >= 6) return;

                destX = DurakUiHelper.seatThree.finalX + DurakUiHelper.reserveSlot;
                destY = (int)((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot
                        + (DurakUiHelper.seatThree.getCount() - 1) * cardSpacing);
                rotFrom = 180f;
                rotTo = -90f;

            } else if (seat == 4) {
                if (!DurakUiHelper.seatFour.inPlay) return;
                if (DurakUiHelper.seatFour.getCount() >= 6) return;

                destX = (int)((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatFour.getCount() - 1) * cardSpacing);
                destY = DurakUiHelper.seatFour.finalY;
                rotFrom = -180f;
                rotTo = 0f;
            }

            final PieceView movingCard = DurakUiHelper.deckPile.get(0);
            if (movingCard == null) {
                DurakUiHelper.logDebug("g4_gc", "dG");
                return;
            }
            // A failed removal is only logged; the card still goes to the hand.
            if (!DurakUiHelper.deckPile.remove(movingCard)) {
                DurakUiHelper.logDebug("g4_gc", "dR");
            }
            if (DurakUiHelper.deckPile.count() == 0) {
                movingCard.setHighlighted(false);
            }

            final ArcLayout destHand = DurakUiHelper.getSeat(seat);
            // Returning here leaves the card already taken out of the deck.
            if (destHand == null) {
                DurakUiHelper.logDebug("g4_gc", "hn");
                return;
            }
            if (!destHand.addItem(movingCard)) {
                DurakUiHelper.logDebug("g4_gc", "hI");
            }

            // The card is face up only when this seat is the local seat.
            final boolean shouldReveal = DurakUiHelper.getLocalSeat() == seat;
            VoicePlayer.playResource(R.raw.give);
            animateCard(movingCard, destX, destY, rotFrom, rotTo, shouldReveal, DurakUiHelper.iconScale, 0f);
        } catch (Throwable t) {
            DurakUiHelper.logException("g4_Gc", t);
        }
    }
}
