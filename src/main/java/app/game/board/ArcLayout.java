/*
 * Computes where the cards of one table side sit and animates them there, while the cards
 * themselves are held in a SlotBoard that addItem and removeItem keep up to date. refresh posts a
 * runnable to the main looper that sets fanned and gap and picks one of four layout methods by the
 * local seat. That method writes finalX, finalY and step, the first card's origin and the spacing
 * between cards. The runnable then scales the local side's cards to 1.7, refreshes the views and
 * posts animateItems and rotateItems, plus pulseFirstItem for a lone fanned card. Those later
 * runnables read the fields the layout pass left behind, so they must run after it.
 */
package app.game.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

/**
 * Lays out the cards of one table side. side is the side number (1 to 4), and the local seat
 * decides which side is drawn as the local, enlarged row. Within each layoutX method, the side
 * whose case number equals the local seat gets the enlarged row.
 */
public final class ArcLayout {
    /**
     * Side number given to the constructor; it is stamped onto each added card and compared with
     * the local seat to choose the enlarged row, the anchor formula and the base rotation.
     */
    private int side = 0;
    /**
     * Spacing used while collapsed or with fewer than two cards; refresh sets it to cardWidth / 6
     * (10 for a card width of 60), so it is 0 until the first refresh.
     */
    private int gap = 0;
    /**
     * Distance between consecutive card origins along the row, written by the layout methods and
     * multiplied by the card index in animateItems. The enlarged-row branch leaves it untouched
     * for fewer than two cards, which is harmless because the only index is then 0.
     */
    private float step;
    int state = 0;
    public boolean inPlay = false;
    /**
     * Set from refresh's argument; when false, every side keeps the collapsed spacing and
     * rotateItems skips the fan.
     */
    public boolean fanned = false;
    public boolean male = true;

    /**
     * Origin of the first card. On horizontal rows later cards move right by step; on vertical
     * rows finalX stays fixed and finalY grows by step.
     */
    public float finalX;
    public float finalY;

    /**
     * Ordered card store behind getCount, getItem, addItem, removeItem and the animations; it
     * stays null if the constructor's SlotBoard creation throws.
     */
    private SlotBoard items = null;

    /**
     * Any Throwable while storing the side or creating the store is only logged, so the object is
     * still returned.
     */
    public ArcLayout(int slot) {
        try {
            side = slot;
            items = new SlotBoard();
        } catch (Throwable t) {
            DurakUiHelper.logException("h_", t);
        }
    }

    // Positions for this side when the local seat is 1
    private void layoutFirst() {
        // Only the local side gets the 1.7-scaled row at the bottom. Side 2 gets a vertical column
        // at marginSmall - cardHeight, side 3 a top row and side 4 a vertical column at
        // paddingSmall.
        try {
            // Held as a float so each division by (count - 1) below is floating point and keeps
            // fractional spacing.
            float count = getCount();

            switch (side) {
                case 1:
                    // The row sits below cornerRadius. It is pushed down by half the extra height
                    // that the 1.7 scale adds, and by another 0.3 card height while collapsed. For
                    // example, with cardHeight 100 the shift is 35 when fanned and 65 when
                    // collapsed.
                    finalY = DurakUiHelper.cornerRadius + ((DurakUiHelper.cardHeight * 1.7f - DurakUiHelper.cardHeight) / 2f) + (!fanned ? DurakUiHelper.cardHeight * 0.3f : 0);
                    // Half the width a card gains when scaled by 1.7 about its centre, enlarged by
                    // 1.2. It shifts the row right so the grown left edge of the first card is not
                    // pushed left of finalX. With cardWidth 60 it is (102 - 60) / 2 * 1.2 = 25.2.
                    float offsetX1 = (DurakUiHelper.cardWidth * 1.7f - DurakUiHelper.cardWidth) / 2f * 1.2f;
                    if (count < 2) {
                        // A lone enlarged card is centred: with screenWidth 1000 and cardWidth 60,
                        // (1000 - 102) / 2 + 25.2 = 474.2.
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth * 1.7f) / 2 + offsetX1;
                    } else {
                        // Spacing that would fill the span from marginSmall to paddingSmall, minus
                        // one scaled card, split over count - 1 gaps.
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + 1.7f * DurakUiHelper.cardWidth)) / (count - 1);
                        // When that room allows at least marginLarge, spacing is capped at
                        // marginLarge and the row is centred. With marginLarge 40 and 5 cards the
                        // row is 4 * 40 + 102 = 262 wide, so finalX = (1000 - 262) / 2 + 25.2 =
                        // 394.2.
                        if (step >= DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                            finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX1;
                        } else {
                            // Otherwise the row is spread over the whole screen width. The
                            // centring term then cancels to 0, because step * (count - 1) plus the
                            // subtracted card width equals screenWidth, so finalX ends up as
                            // offsetX1 in both inner branches.
                            step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth) / (count - 1);
                            if (step < DurakUiHelper.marginLarge) {
                                // If even the full width gives less than marginLarge, only half a
                                // scaled card is reserved. That makes step larger, and finalX
                                // again reduces to offsetX1.
                                step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth / 2) / (count - 1);
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + 1.7f * DurakUiHelper.cardWidth / 2)) / 2 + offsetX1;
                            } else {
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX1;
                            }
                        }
                    }
                    break;
                case 2:
                    // Vertical side: the column's x is fixed, and lengths along y use cardWidth,
                    // matching a card turned by 270 degrees in rotateItems.
                    finalX = DurakUiHelper.marginSmall - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        // Spacing that fills the range from paddingLarge + marginLarge / 2 down to
                        // cornerRadius, less one card, capped at marginLarge before centring on
                        // the screen height.
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        // If the centred column would start above the top bound or run past
                        // cornerRadius, it falls back to the uncapped fill spacing and starts
                        // exactly at the top bound.
                        if (finalY < DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        // Collapsed or single-card column: cards sit gap apart starting one card
                        // width above the vertical centre.
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
                case 3:
                    // Opposite (top) row, with its y one card height above paddingLarge; spacing
                    // is fitted between marginSmall + marginLarge / 2 and paddingSmall the same
                    // way as the vertical case.
                    finalY = DurakUiHelper.paddingLarge - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        // Same fallback along x: a centred row that overflows either bound is
                        // refitted to start exactly at marginSmall + marginLarge / 2.
                        if (finalX < DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f || finalX + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.paddingSmall) {
                            step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalX = DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        // A collapsed top row starts at the horizontally centred position of one
                        // unscaled card.
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2.0f;
                    }
                    break;
                case 4:
                    // Remaining vertical column at x = paddingSmall; its bounds are paddingLarge
                    // and cornerRadius, with no marginLarge / 2 inset.
                    finalX = DurakUiHelper.paddingSmall;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
            }
        } catch (Throwable t) {
            DurakUiHelper.logException("hl1", t);
        }
    }

    // Positions for this side when the local seat is 2
    private void layoutSecond() {
        try {
            float count = getCount();

            // Same four formulas rotated by one seat: the local side gets the enlarged row, local
            // + 1 the column at marginSmall - cardHeight, local + 2 the top row, and local + 3 the
            // column at paddingSmall.
            switch (side) {
                case 1:
                    finalX = DurakUiHelper.paddingSmall;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
                case 2:
                    finalY = DurakUiHelper.cornerRadius + ((DurakUiHelper.cardHeight * 1.7f - DurakUiHelper.cardHeight) / 2f) + (!fanned ? DurakUiHelper.cardHeight * 0.3f : 0);
                    float offsetX2 = (DurakUiHelper.cardWidth * 1.7f - DurakUiHelper.cardWidth) / 2f * 1.2f;
                    if (count < 2) {
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth * 1.7f) / 2 + offsetX2;
                    } else {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + 1.7f * DurakUiHelper.cardWidth)) / (count - 1);
                        if (step >= DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                            finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX2;
                        } else {
                            step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth) / (count - 1);
                            if (step < DurakUiHelper.marginLarge) {
                                step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth / 2) / (count - 1);
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + 1.7f * DurakUiHelper.cardWidth / 2)) / 2 + offsetX2;
                            } else {
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX2;
                            }
                        }
                    }
                    break;
                case 3:
                    finalX = DurakUiHelper.marginSmall - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
                case 4:
                    finalY = DurakUiHelper.paddingLarge - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalX < DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f || finalX + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.paddingSmall) {
                            step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalX = DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2.0f;
                    }
                    break;
            }
        } catch (Throwable t) {
            DurakUiHelper.logException("hl2", t);
        }
    }

    // Positions for this side when the local seat is 3
    private void layoutThird() {
        try {
            float count = getCount();

            // Rotation for seat 3: side 1 is the top row, side 2 the paddingSmall column, side 3
            // the enlarged row and side 4 the marginSmall - cardHeight column.
            switch (side) {
                case 1:
                    finalY = DurakUiHelper.paddingLarge - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalX < DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f || finalX + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.paddingSmall) {
                            step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalX = DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2.0f;
                    }
                    break;
                case 2:
                    finalX = DurakUiHelper.paddingSmall;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
                case 3:
                    finalY = DurakUiHelper.cornerRadius + ((DurakUiHelper.cardHeight * 1.7f - DurakUiHelper.cardHeight) / 2f) + (!fanned ? DurakUiHelper.cardHeight * 0.3f : 0);
                    float offsetX3 = (DurakUiHelper.cardWidth * 1.7f - DurakUiHelper.cardWidth) / 2f * 1.2f;
                    if (count < 2) {
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth * 1.7f) / 2 + offsetX3;
                    } else {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + 1.7f * DurakUiHelper.cardWidth)) / (count - 1);
                        if (step >= DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                            finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX3;
                        } else {
                            step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth) / (count - 1);
                            if (step < DurakUiHelper.marginLarge) {
                                step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth / 2) / (count - 1);
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + 1.7f * DurakUiHelper.cardWidth / 2)) / 2 + offsetX3;
                            } else {
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX3;
                            }
                        }
                    }
                    break;
                case 4:
                    finalX = DurakUiHelper.marginSmall - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f || finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
            }
        } catch (Throwable t) {
            DurakUiHelper.logException("hl3", t);
        }
    }

    // Positions for this side when the local seat is 4
    private void layoutFourth() {
        try {
            float count = getCount();

            // Rotation for seat 4: side 1 is the marginSmall - cardHeight column, side 2 the top
            // row, side 3 the paddingSmall column and side 4 the enlarged row.
            switch (side) {
                case 1:
                    finalX = DurakUiHelper.marginSmall - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
                case 2:
                    finalY = DurakUiHelper.paddingLarge - DurakUiHelper.cardHeight;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalX < DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f || finalX + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.paddingSmall) {
                            step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f + DurakUiHelper.cardWidth)) / (count - 1);
                            finalX = DurakUiHelper.marginSmall + DurakUiHelper.marginLarge / 2.0f;
                        }
                    } else {
                        step = gap;
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth) / 2.0f;
                    }
                    break;
                case 3:
                    finalX = DurakUiHelper.paddingSmall;
                    if (count >= 2 && fanned) {
                        step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                        if (step > DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                        }
                        finalY = (DurakUiHelper.screenHeight - (step * (count - 1) + DurakUiHelper.cardWidth)) / 2;
                        if (finalY < DurakUiHelper.paddingLarge || (finalY + step * (count - 1) + DurakUiHelper.cardWidth > DurakUiHelper.cornerRadius)) {
                            step = (DurakUiHelper.cornerRadius - (DurakUiHelper.paddingLarge + DurakUiHelper.cardWidth)) / (count - 1);
                            finalY = DurakUiHelper.paddingLarge;
                        }
                    } else {
                        step = gap;
                        finalY = DurakUiHelper.screenHeight / 2.0f - DurakUiHelper.cardWidth;
                    }
                    break;
                case 4:
                    finalY = DurakUiHelper.cornerRadius + ((DurakUiHelper.cardHeight * 1.7f - DurakUiHelper.cardHeight) / 2f) + (!fanned ? DurakUiHelper.cardHeight * 0.3f : 0);
                    float offsetX4 = (DurakUiHelper.cardWidth * 1.7f - DurakUiHelper.cardWidth) / 2f * 1.2f;
                    if (count < 2) {
                        finalX = (DurakUiHelper.screenWidth - DurakUiHelper.cardWidth * 1.7f) / 2 + offsetX4;
                    } else {
                        step = (DurakUiHelper.paddingSmall - (DurakUiHelper.marginSmall + 1.7f * DurakUiHelper.cardWidth)) / (count - 1);
                        if (step >= DurakUiHelper.marginLarge) {
                            step = DurakUiHelper.marginLarge;
                            finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX4;
                        } else {
                            step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth) / (count - 1);
                            if (step < DurakUiHelper.marginLarge) {
                                step = (DurakUiHelper.screenWidth - 1.7f * DurakUiHelper.cardWidth / 2) / (count - 1);
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + 1.7f * DurakUiHelper.cardWidth / 2)) / 2 + offsetX4;
                            } else {
                                finalX = (DurakUiHelper.screenWidth - (step * (count - 1) + DurakUiHelper.cardWidth * 1.7f)) / 2 + offsetX4;
                            }
                        }
                    }
                    break;
            }
        } catch (Throwable t) {
            DurakUiHelper.logException("hl4", t);
        }

    }

    /**
     * Posted to the main looper, so it runs after the refresh pass that queued it. It scales card
     * 0 up by 1.4 and then back to where it was.
     */
    private void pulseFirstItem() {
        Context ctx = DurakUiHelper.gameBoard.getContext();
        Handler handler = new Handler(ctx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final PieceView first = getItem(0);

                    if (first == null) return;

                    // Captured when the runnable runs, after refresh has set the local side to
                    // 1.7. A lone local card therefore pulses from 1.7 to 2.38 and back.
                    final float baseScale = first.getScaleX();
                    final float pulseScale = 1.4f * baseScale;

                    AnimatorSet pulseOut = new AnimatorSet();
                    // Both halves last 250 / animationSpeed ms, so the pulse gets quicker as the
                    // speed setting rises.
                    pulseOut.setDuration(250 / DurakUiHelper.animationSpeed);

                    try {
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(first, "scaleX", baseScale, pulseScale);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(first, "scaleY", baseScale, pulseScale);
                        pulseOut.playTogether(scaleX, scaleY);

                    } catch (Throwable th) {
                        // If the animators cannot be built, the card is set straight to the
                        // enlarged scale.
                        first.setScaleX(pulseScale);
                        first.setScaleY(pulseScale);
                    }

                    // The shrink-back animation is built only once the grow animation ends, so the
                    // two halves play one after the other; if it fails, the scale snaps back to
                    // baseScale.
                    pulseOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                AnimatorSet pulseIn = new AnimatorSet();
                                pulseIn.setDuration(250 / DurakUiHelper.animationSpeed);

                                ObjectAnimator scaleXBack = ObjectAnimator.ofFloat(first, "scaleX", pulseScale, baseScale);
                                ObjectAnimator scaleYBack = ObjectAnimator.ofFloat(first, "scaleY", pulseScale, baseScale);

                                pulseIn.playTogether(scaleXBack, scaleYBack);
                                pulseIn.start();

                            } catch (Throwable th) {
                                first.setScaleX(baseScale);
                                first.setScaleY(baseScale);
                            }
                        }
                    });

                    pulseOut.start();
                } catch (Throwable t) {
                    DurakUiHelper.logDebug("hsc", t.getMessage());
                }
            }
        });
    }

    // Slot alignment
    private void animateItems(final int count) {
        // Moves cards 0 to count - 1 to their anchors in one AnimatorSet, so all cards travel
        // together over the same duration.
        Context ctx = DurakUiHelper.gameBoard.getContext();
        Handler handler = new Handler(ctx.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final AnimatorSet set = new AnimatorSet();
                    set.setDuration(250 / DurakUiHelper.animationSpeed);

                    // count is the value read when refresh ran, not when this runnable runs;
                    // getItem results are null-checked for that reason.
                    for (int i = 0; i < count; i++) {

                        final PieceView card = items.get(i);

                        if (card != null) {
                            Point anchor = new Point(0, 0);

                            // Which sides are horizontal depends on the local seat. Seats 1 and 3 make
                            // sides 1 and 3 horizontal, while seats 2 and 4 make sides 2 and 4
                            // horizontal. This must stay in step with the 270-degree choice in
                            // rotateItems.
                            switch (DurakUiHelper.getLocalSeat()) {
                                case 1:
                                case 3:
                                    if (side == 1 || side == 3) {
                                        // Horizontal row: the x advances by i * step and is
                                        // truncated to int. With finalX 394.2 and step 40, card 2
                                        // lands at x 474.
                                        anchor = new Point((int) (finalX + i * step), (int) finalY);
                                    } else {
                                        // Vertical column: both coordinates are shifted by
                                        // reserveSlot and y advances by i * step. Any local seat
                                        // outside 1 to 4 leaves the anchor at (0, 0).
                                        anchor = new Point((int) (finalX + DurakUiHelper.reserveSlot), (int) (finalY + i * step - DurakUiHelper.reserveSlot));
                                    }
                                    break;
                                case 2:
                                case 4:
                                    if (side == 2 || side == 4) {
                                        anchor = new Point((int) (finalX + i * step), (int) finalY);
                                    } else {
                                        anchor = new Point((int) (finalX + DurakUiHelper.reserveSlot), (int) (finalY + i * step - DurakUiHelper.reserveSlot));
                                    }
                                    break;
                            }

                            // Only the local side records its resting point in origin, so other
                            // code can return that card to the same spot.
                            if (DurakUiHelper.getLocalSeat() == side) {
                                card.origin = anchor;
                            }

                            try {
                                // Each playTogether call adds this card's pair of animators to the
                                // shared set rather than replacing earlier cards. On failure the
                                // card is placed at its anchor at once.
                                ObjectAnimator moveX = ObjectAnimator.ofFloat(card, "X", card.getX(), anchor.x);
                                ObjectAnimator moveY = ObjectAnimator.ofFloat(card, "Y", card.getY(), anchor.y);

                                set.playTogether(moveX, moveY);
                            } catch (Throwable th) {
                                card.setX(anchor.x);
                                card.setY(anchor.y);
                            }
                        }
                    }

                    set.start();

                } catch (Throwable t) {
                    DurakUiHelper.logException("hs", t);
                }
            }
        });
    }

    // Turns and arc
    private void rotateItems(final int count) {
        Context ctx = DurakUiHelper.gameBoard.getContext();
        Handler handler = new Handler(ctx.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Vertical sides are turned 270 degrees, using the same horizontal and
                    // vertical split as animateItems.
                    float base = 0f;

                    switch (DurakUiHelper.getLocalSeat()) {
                        case 1:
                        case 3:
                            if (side == 2 || side == 4) {
                                base = 270f;
                            }
                            break;
                        case 2:
                        case 4:
                            if (side == 1 || side == 3) {
                                base = 270f;
                            }
                            break;
                    }

                    // The local seat and side table flips the arc direction for two of the four sides
                    // for each local seat, so both halves of the table fan the same way as seen from the
                    // local player.
                    boolean inwardArc = true;

                    switch (DurakUiHelper.getLocalSeat()) {
                        case 1:
                            if (side == 3 || side == 4) {
                                inwardArc = false;
                            }
                            break;
                        case 2:
                            if (side == 1 || side == 4) {
                                inwardArc = false;
                            }
                            break;
                        case 3:
                            if (side == 1 || side == 2) {
                                inwardArc = false;
                            }
                            break;
                        case 4:
                            if (side == 2 || side == 3) {
                                inwardArc = false;
                            }
                            break;

                    }

                    // Collapsed sides and single cards get no fan; every card just takes the base
                    // rotation.
                    if (count < 2 || !fanned) {
                        for (int i = 0; i < count; i++) {
                            final View view = items.get(i);
                            if (view != null) {
                                view.setRotation(base);
                            }
                        }
                        return;
                    }

                    // Fewer degrees between neighbours as the hand grows, so the outer tilt stays
                    // bounded: 6 up to 8 cards, 4 from 9 and 2 from 12.
                    float spread = 6f;
                    if (count >= 9) spread = 4f;
                    if (count >= 12) spread = 2f;

                    // Indexes of the two innermost cards around the centre. For even counts they
                    // are adjacent; for odd counts right skips the middle card. For 4 cards they
                    // are 1 and 2, and for 5 cards 1 and 3. right always equals count - 1 - left.
                    int left = count / 2 - 1;
                    int right = left + 1 + (count % 2);
                    float tilt = spread;

                    // For an odd count the middle card (index 2 of 5) stays at the base angle.
                    if (right - left > 1) {
                        final View center = getItem(left + 1);
                        if (center != null) center.setRotation(base);
                    }

                    // The innermost pair tilts by half a step. inwardArc picks which side tilts
                    // negative, mirroring the fan for the sides where it is false.
                    if (inwardArc) {
                        View view = getItem(left);
                        if (view != null) view.setRotation(base - tilt / 2f);
                        view = getItem(right);
                        if (view != null) view.setRotation(base + tilt / 2f);
                    } else {
                        View view = getItem(left);
                        if (view != null) view.setRotation(base + tilt / 2f);
                        view = getItem(right);
                        if (view != null) view.setRotation(base - tilt / 2f);
                    }

                    left--;
                    right++;

                    // Each outer pair tilts one more spread than the pair inside it, until index 0
                    // and count - 1 are done. With 5 cards and spread 6 the angles are -6, -3, 0,
                    // 3, 6 from the base.
                    while (left >= 0) {
                        if (inwardArc) {
                            View view = getItem(left);
                            if (view != null) view.setRotation(base - tilt);
                            view = getItem(right);
                            if (view != null) view.setRotation(base + tilt);
                        } else {
                            View view = getItem(left);
                            if (view != null) view.setRotation(base + tilt);
                            view = getItem(right);
                            if (view != null) view.setRotation(base - tilt);
                        }

                        left--;
                        right++;
                        tilt += spread;
                    }
                } catch (Throwable t) {
                    DurakUiHelper.logException("hv", t);
                }
            }
        });
    }

    // Board items
    void clear() {
        // Empties the store only; the views themselves are not touched here.
        items.clear();
    }

    /**
     * Live count from the store, read by each layout pass and by refresh.
     */
    public int getCount() {
        return items.count();
    }

    public PieceView getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns whether the store accepted the card; a null card is logged and rejected without
     * touching the store.
     */
    public boolean addItem(final PieceView view) {
        try {
            if (view == null) {
                DurakUiHelper.logError("hi", "c_nu");
                return false;
            }

            // The side is stamped onto the card before insertion, whatever insertSlot then
            // returns.
            view.setSide(side);

            boolean added = items.insertSlot(view);

            // Only the local side is sorted, and only when tableLayout is 1; other sides keep
            // insertion order.
            if (side == DurakUiHelper.getLocalSeat() && DurakUiHelper.tableLayout == 1) {
                items.sort();
            }
            return added;
        } catch (Throwable t) {
            DurakUiHelper.logException("hi", t);
        }
        return false;
    }

    /**
     * Everything runs on the main looper. fanned and gap are set inside the posted runnable, so
     * reading them before it runs gives the old values. animateItems, rotateItems and
     * pulseFirstItem post again, so they run after this layout has finished.
     */
    public void refresh(final boolean expand) {
        Context ctx = DurakUiHelper.gameBoard.getContext();
        Handler handler = new Handler(ctx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both fields are written before the layout switch because every layout method
                    // reads them.
                    fanned = expand;
                    gap = DurakUiHelper.cardWidth / 6;

                    // A seat outside 1 to 4 runs no layout method, so finalX, finalY and step keep
                    // their previous values.
                    int localSeat = DurakUiHelper.getLocalSeat();
                    switch (localSeat) {
                        case 1:
                            layoutFirst();
                            break;
                        case 2:
                            layoutSecond();
                            break;
                        case 3:
                            layoutThird();
                            break;
                        case 4:
                            layoutFourth();
                            break;
                    }

                    final int count = getCount();
                    if (side == localSeat) {
                        // scale set directly, without animation
                        for (int i = 0; i < count; i++) {
                            final View view = items.get(i);
                            if (view != null) {
                                view.setScaleX(1.7f);
                                view.setScaleY(1.7f);
                            }
                        }
                    }

                    // Views are refreshed before the animation and rotation runnables are posted,
                    // so those run on the updated views.
                    layoutChildren();

                    // Both runnables receive the same count, so the anchors and the fan cover the
                    // same cards.
                    animateItems(count);
                    rotateItems(count);

                    // A lone card on a fanned side is drawn attention to with a pulse.
                    if (count == 1 && fanned) {
                        pulseFirstItem();
                    }
                } catch (Throwable t) {
                    DurakUiHelper.logException("hl2", t);
                }
            }
        });
    }

    /**
     * Resets the card's side to 0 before removing it and returns the store's result; a null card
     * is logged and rejected.
     */
    public boolean removeItem(final PieceView view) {
        try {
            if (view == null) {
                DurakUiHelper.logError("hr", "c_nu");
                return false;
            }
            view.setSide(0);
            return items.remove(view);
        } catch (Throwable t) {
            DurakUiHelper.logException("hr", t);
        }
        return false;
    }

    /**
     * Delegates to the store and is called from refresh after scaling and before the animations
     * are posted.
     */
    void layoutChildren() {
        items.refreshViews();
    }

}
