/*
 * Shows the table from seat 2's side: seat 2 has no avatar image, seat 3 is turned 90°, seat 4 is
 * top-aligned and seat 1 is turned 270°. The constructor reads one name per seat from the
 * underscore-split rawData. layoutCards calls the base layout, re-fans the in-play hands and
 * positions their avatars. dealCard takes the first deckPile card, adds it to the chosen seat's
 * hand and animates it into place. Shared state lives in static DurakUiHelper fields, and each
 * method swallows Throwables after logging them.
 */
package app.discovery;

import android.content.Context;

import app.game.board.ArcLayout;
import app.game.board.DurakUiHelper;
import app.game.board.PieceView;
import app.game.board.R;
import app.game.board.tiles.VoicePlayer;

public class SecondSeatView extends GameConnection {

    public SecondSeatView(Context context, int connectionMode, String rawData) {
        super(context, connectionMode, 2);
        try {
            // Trailing empty fields vanish in split, so "a_b_c_" leaves seat 4 an empty name;
            // fewer than three chunks are logged first, and an index below then throws into the
            // catch before any avatar is set.
            String[] chunks = rawData.split("_");
            if (chunks.length < 3)
                DurakUiHelper.logError("GaO2_", "arr_" + chunks.length);

             DurakUiHelper.attachPlayerView(this, 2, chunks[1]);
       		 DurakUiHelper.attachPlayerView(this, 3, chunks[2]);
       		 DurakUiHelper.attachPlayerView(this, 4, chunks.length >= 4 ? chunks[3] : "");
        	 DurakUiHelper.attachPlayerView(this, 1, chunks[0]);

            if (DurakUiHelper.seatTwo.inPlay && pileView2 != null) {
                pileView2.setImage(null, 0f);
            }
            if (DurakUiHelper.seatThree.inPlay && pileView3 != null) {
                // Because the pivot is (0, 0), the turn happens about the top-left corner, which
                // is what layoutCards positions. View rotation 90 pairs with 270 in setImage, and
                // 270 pairs with 90 for seat 1.
                pileView3.setPivotX(0f);
                pileView3.setPivotY(0f);
                pileView3.setRotation(90f);
                pileView3.setImage(
                        DurakUiHelper.seatThree.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 270f
                );
            }

            // Seat 4 gets an avatar only when a fourth chunk came in, even if its inPlay flag
            // is set.
            if (DurakUiHelper.seatFour.inPlay && chunks.length >= 4 && pileView4 != null) {
            	pileView4.alignTop();

            	pileView4.setImage(
                        DurakUiHelper.seatFour.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 0f
                );
            }
             if (DurakUiHelper.seatOne.inPlay && pileView1 != null) {
                pileView1.setPivotX(0f);
                pileView1.setPivotY(0f);
                pileView1.setRotation(270f);
                pileView1.setImage(
                        DurakUiHelper.seatOne.male ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar, 90f
                );
            }

        } catch (Throwable t) {
            DurakUiHelper.logException("GaO2_", t);
        }
    }

    /**
     * Base layout first; then each in-play hand is re-fanned with its stored fanned flag and its
     * avatar is placed according to its seat position relative to seat 2.
     */
    @Override
    protected void layoutCards() {
        try {
            super.layoutCards();

            if (DurakUiHelper.seatTwo.inPlay) {
                DurakUiHelper.seatTwo.refresh(DurakUiHelper.seatTwo.fanned);
                if (pileView2 != null) {
                    // With width 1080 and baseSize 40 the x is 540 - 80 = 460; the y sits above
                    // cornerRadius by half a baseSize plus one avatarSize.
                    pileView2.setX(DurakUiHelper.screenWidth  / 2f  - DurakUiHelper.baseSize * 2);
                    pileView2.setY(DurakUiHelper.cornerRadius - DurakUiHelper.baseSize / 2f - DurakUiHelper.avatarSize);
                }
            }
            if (DurakUiHelper.seatThree.inPlay) {
                DurakUiHelper.seatThree.refresh(DurakUiHelper.seatThree.fanned);
                if (pileView3 != null) {
                    pileView3.setX(DurakUiHelper.marginSmall + DurakUiHelper.baseSize  / 2f  + DurakUiHelper.avatarSize);
                    // Seat 3 sits avatarSize above mid-height and seat 1 avatarSize below it,
                    // matching their opposite turns.
                    pileView3.setY(DurakUiHelper.screenHeight / 2f  - DurakUiHelper.avatarSize);
                }
            }
            if (DurakUiHelper.seatFour.inPlay) {
                DurakUiHelper.seatFour.refresh(DurakUiHelper.seatFour.fanned);
                if (pileView4 != null) {
                    pileView4.setX(DurakUiHelper.screenWidth  / 2f  - DurakUiHelper.avatarSize);
                    pileView4.setY(DurakUiHelper.paddingLarge + DurakUiHelper.baseSize / 2f);
                }
            }

             if (DurakUiHelper.seatOne.inPlay) {
                DurakUiHelper.seatOne.refresh(DurakUiHelper.seatOne.fanned);
                if (pileView1 != null) {
                    pileView1.setX(DurakUiHelper.paddingSmall -  DurakUiHelper.baseSize / 2f - DurakUiHelper.avatarSize);
                    pileView1.setY(DurakUiHelper.screenHeight / 2f  + DurakUiHelper.avatarSize);
                }
            }

            bringOverlaysToFront();
        } catch (Throwable t) {
            // Only the message is logged, at debug level, with no stack trace.
            DurakUiHelper.logDebug("GaO2_R", t.getMessage());
        }
    }

    /**
     * Deals the first deckPile card to seat 1–4. Range errors are logged, and an empty deck, a
     * seat not in play or a six-card hand returns with the deck untouched. Otherwise the card
     * leaves the deck, joins the hand and animates to its slot with the give sound.
     */
    @Override
    protected void dealCard(int target) {
        try {
            if (target < 1 || target > 4) {
                DurakUiHelper.logError("g2_Gc", "who_" + target);
                return;
            }
            if (DurakUiHelper.deckPile.count() == 0) return;

            // The shorter screen side over 40 is the per-card step, which is 27 on a 1080 × 1920
            // screen.
            final float diameter = Math.min(DurakUiHelper.screenWidth, DurakUiHelper.screenHeight);
            float cardOffset = diameter / 40f;

            float destX = 0f, destY = 0f, startRot = 0f, endRot = 0f;

            // Seats 1 and 3 are side hands here: x stays at finalX plus reserveSlot while y steps
            // down from above mid-height.
            if (target == 1) {
                if (!DurakUiHelper.seatOne.inPlay) return;
                if (DurakUiHelper.seatOne.getCount() >= 6) return;

                destX = DurakUiHelper.seatOne.finalX + DurakUiHelper.reserveSlot;
                // The count is taken before the add: height 1920, cardWidth 120, reserveSlot 20
                // and a four-card hand give 900 - 20 + 3 × 27 = 961, while an empty hand gives
                // 853.
                destY = (int)((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot
                        + (DurakUiHelper.seatOne.getCount() - 1) * cardOffset);
                startRot = 180f;
                endRot = -90f;
            } else if (target == 2) {
                if (!DurakUiHelper.seatTwo.inPlay) return;
                if (DurakUiHelper.seatTwo.getCount() >= 6) return;

                // Seats 2 and 4 step across the screen instead, centred on the width: 1080 wide,
                // cardWidth 120 and an empty hand give 480 - 27 = 453.
                destX = (int)((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatTwo.getCount() - 1) * cardOffset);
                destY = DurakUiHelper.seatTwo.finalY;
                startRot = -180f;
                endRot = 0f;
             } else if (target == 3) {
                if (!DurakUiHelper.seatThree.inPlay) return;
                if (DurakUiHelper.seatThree.getCount() >= 6) return;
                destX = DurakUiHelper.seatThree.finalX + DurakUiHelper.reserveSlot;
                destY = (int)((DurakUiHelper.screenHeight - DurakUiHelper.cardWidth) / 2 - DurakUiHelper.reserveSlot
                        + (DurakUiHelper.seatThree.getCount() - 1) * cardOffset);
                startRot = 180f;
                endRot = -90f;
            } else if (target == 4) {
                if (!DurakUiHelper.seatFour.inPlay) return;
                if (DurakUiHelper.seatFour.getCount() >= 6) return;

                destX = (int)((DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2 + (DurakUiHelper.seatFour.getCount() - 1) * cardOffset);
                destY = DurakUiHelper.seatFour.finalY;
                startRot = -180f;
                endRot = 0f;
            }

            final PieceView card = DurakUiHelper.deckPile.get(0);
            if (card == null) {
                DurakUiHelper.logDebug("g2_gc", "dG");
                return;
            }
            // A failure to remove is logged and dealing continues.
            if (!DurakUiHelper.deckPile.remove(card)) {
                DurakUiHelper.logDebug("g2_gc", "dR");
            }
            // Once the deck is empty, the card just drawn loses its highlight.
            if (DurakUiHelper.deckPile.count() == 0) {
                card.setHighlighted(false);
            }

            final ArcLayout target_hand = DurakUiHelper.getSeat(target);
            // The card has already left the deck when this returns.
            if (target_hand == null) {
                DurakUiHelper.logDebug("g2_gc", "hn");
                return;
            }
            if (!target_hand.addItem(card)) {
                DurakUiHelper.logDebug("g2_gc", "hI");
            }

            // The card is shown face up only when the target seat is the local seat.
            final boolean reveal = DurakUiHelper.getLocalSeat() == target;
            VoicePlayer.playResource(R.raw.give);
            animateCard(card, destX, destY, startRot, endRot, reveal, DurakUiHelper.iconScale, 0f);
        } catch (Throwable t) {
            DurakUiHelper.logException("g2_Gc", t);
        }
    }
}
