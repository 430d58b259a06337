/*
 * Builds a popup panel that slides in horizontally over the shared game board and is sized from
 * the smaller screen side. The constructor picks a width and height from a size code and parks the
 * panel at the right screen edge, vertically centred. It then loads an optional scaled background
 * and adds itself on top of the board. slide(true) animates the panel to the horizontal centre;
 * slide(false) runs onHide, animates it back to the edge and then removes an overlay from the
 * board. Subclasses fill in the empty hooks, and onDraw leaves the shared paint set up for their
 * text. Errors are logged and swallowed throughout.
 */
package app.game.board.popups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import app.game.board.DurakUiHelper;
import app.game.board.R;

/**
 * The board helper's click callback is implemented with an empty onClick, so only subclasses that
 * override it react to buttons.
 */
public class SlidePanel extends RelativeLayout implements DurakUiHelper.ViewIndexCallback {

    /**
     * Allocated once in the constructor and reused as the drawBitmap destination on every draw;
     * subclasses reuse it for their own bitmaps.
     */
    protected Rect bounds = null;
    /**
     * Stays null until the first onDraw creates it, so subclasses must call super.onDraw before
     * drawing text with it.
     */
    protected Paint paint = null;
    /**
     * Stays null when the helper has no background bitmap, and that selects the bordered drawing
     * path in onDraw.
     */
    private Bitmap background = null;

    protected SlidePanel(int dialogSize) {
        super(DurakUiHelper.gameBoard.getContext());

        try {
            this.bounds = new Rect();

            float viewW;
            float viewH;
            // Using the smaller side makes the panel fit in either orientation, e.g. a 1080 x 1920
            // screen gives 1080.
            float maxSize = Math.min(DurakUiHelper.screenWidth, DurakUiHelper.screenHeight);

            // panel width and height depend on the layout kind
            switch (dialogSize) {
                // With maxSize 1080 and marginLarge 100, code 1 gives a 1030 x 1030 square, code 5
                // gives 980 x 450, and an unknown code gives 0 x 0.
                case 1:
                    viewW = maxSize - DurakUiHelper.marginLarge / 2.0f;
                    viewH = viewW;
                    break;
                case 2:
                    viewW = maxSize;
                    viewH = maxSize - DurakUiHelper.marginLarge;
                    break;
                case 3:
                    viewW = maxSize - DurakUiHelper.marginLarge;
                    viewH = maxSize;
                    break;
                case 4:
                    viewW = maxSize;
                    viewH = maxSize;
                    break;
                case 5:
                    viewW = maxSize - DurakUiHelper.marginLarge;
                    viewH = 4.5f * DurakUiHelper.marginLarge;
                    break;
                default:
                    viewW = 0;
                    viewH = 0;
                    break;
            }

            // current position is off screen
            this.setX(DurakUiHelper.screenWidth);
            // Centres vertically, e.g. screen height 1920 and panel height 980 give y 470.
            this.setY((DurakUiHelper.screenHeight - viewH) / 2);

            this.setLayoutParams(new LayoutParams((int) viewW, (int) viewH));
            // Laying out directly makes getWidth and getHeight valid right after construction,
            // which subclass constructors rely on before any layout pass.
            this.layout(0, 0, (int) viewW, (int) viewH);
            // This solid fill shows wherever the bitmap or border leaves the panel uncovered.
            this.setBackgroundColor(0xFF008000);
            if (DurakUiHelper.backgroundBitmap != null) {
                this.background = DurakUiHelper.loadScaledResource(this.getContext().getResources(), R.drawable.dlg, (int) viewW, (int) viewH);
            }

            // bringChildToFront keeps the panel above views added to the board earlier.
            if (DurakUiHelper.gameBoard != null) {
                DurakUiHelper.gameBoard.addView(this);
                DurakUiHelper.gameBoard.bringChildToFront(this);
            }
        } catch (Throwable ex) {
            // A failure part way leaves a partly built panel, and it is only logged.
            DurakUiHelper.logDebug("d_", ex.getMessage());
        }
    }

    /**
     * Checks the board's overlay fields in the fixed order knock, promo, score, game, menu, and
     * removes and clears only the first one that is set. It never compares them with this panel.
     */
    private void removeCurrentPanel() {
        try {
            if (DurakUiHelper.gameBoard.knockOverlay != null) {
                DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.knockOverlay);
                DurakUiHelper.gameBoard.knockOverlay = null;
            } else if (DurakUiHelper.gameBoard.promoOverlay != null) {
                DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.promoOverlay);
                DurakUiHelper.gameBoard.promoOverlay = null;
            } else if (DurakUiHelper.gameBoard.scoreOverlay != null) {
                DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.scoreOverlay);
                DurakUiHelper.gameBoard.scoreOverlay = null;
            } else if (DurakUiHelper.gameBoard.gameOverlay != null) {
                DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.gameOverlay);
                DurakUiHelper.gameBoard.gameOverlay = null;
            } else if (DurakUiHelper.gameBoard.menuOverlay != null) {
                DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.menuOverlay);
                DurakUiHelper.gameBoard.menuOverlay = null;
            }
        } catch (Throwable ex) {
            DurakUiHelper.logDebug("d_R", ex.getMessage());
        }
    }

    @Override
    public void onClick(View view, int commandId) {
        // override this
    }

    // override this
    public void onShow() {
    }

    // override this
    public void onHide() {
    }

    // override this
    protected void onStateChanged(boolean state) {
    }

    // override this
    public void setMessage(String output) {
    }

    public void slide(final boolean open) {

        try {

            // onHide runs before the animation starts, while the panel is still on screen.
            if (!open) {
                this.onHide();
            }

            // With screen width 1080 and panel width 980, opening goes from x 1080 to x 50 and
            // closing goes from 50 back to 1080.
            int x1 = open ? DurakUiHelper.screenWidth : (DurakUiHelper.screenWidth - getWidth()) / 2;
            int x2 = open ? (DurakUiHelper.screenWidth - getWidth()) / 2 : DurakUiHelper.screenWidth;

            AnimatorSet anim = new AnimatorSet();
            // The duration shrinks as animationSpeed grows, for example 250 ms / 4 = 62 ms. A
            // animationSpeed of 0 throws here, and the catch block then jumps straight to the final
            // position.
            anim.setDuration(250 / DurakUiHelper.animationSpeed);
            // The "X" property makes the animator call setX on each frame.
            anim.play(ObjectAnimator.ofFloat(this, "X", x1, x2));

            // Only closing removes a panel when the animation ends; an opened panel stays
            // attached.
            if (!open) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            removeCurrentPanel();
                        } catch (Throwable ignored) {
                            removeCurrentPanel();
                        }
                    }
                });
            }

            anim.start();

        } catch (Throwable ex) {
            DurakUiHelper.logDebug("d_S", ex.getMessage());

            // Without an animation, the panel jumps to the same end position that the animation
            // would have reached.
            float g = open ? (DurakUiHelper.screenWidth - this.getWidth()) / 2.0f : DurakUiHelper.screenWidth;

            this.setX(g);

            if (!open) {
                this.removeCurrentPanel();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        try {

            // Text settings are made once here; the colour set at this point is restored after
            // border drawing.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(DurakUiHelper.baseSize);
                paint.setColor(0xFFFFE0B0);
            }

            int w = this.getWidth();
            int h = this.getHeight();

            // A recycled bitmap draws nothing, so only the green fill shows.
            if (this.background != null) {
                if (!this.background.isRecycled()) {
                    bounds.set(0, 0, w, h);
                    canvas.drawBitmap(this.background, null, bounds, null);
                }
            } else {
                // The stroke width, style and colour are saved and restored so that text drawn later
                // with this paint keeps the fill settings.
                float size = paint.getStrokeWidth();
                Paint.Style style = paint.getStyle();
                paint.setStrokeWidth(2.0f * DurakUiHelper.density);
                paint.setStyle(Paint.Style.STROKE);
                // Light top and left edges and darker bottom and right edges, inset by one density
                // unit, give a raised border.
                paint.setColor(0xFF00A000);
                canvas.drawLine(DurakUiHelper.density, DurakUiHelper.density, DurakUiHelper.density, h - 2.0f * DurakUiHelper.density, paint);
                canvas.drawLine(DurakUiHelper.density, DurakUiHelper.density, w - 2.0f * DurakUiHelper.density, DurakUiHelper.density, paint);
                paint.setColor(0xFF004000);
                canvas.drawLine(w - DurakUiHelper.density, h - DurakUiHelper.density, w - DurakUiHelper.density, DurakUiHelper.density, paint);
                canvas.drawLine(w - DurakUiHelper.density, h - DurakUiHelper.density, DurakUiHelper.density, h - DurakUiHelper.density, paint);
                paint.setStrokeWidth(size);
                paint.setStyle(style);
                paint.setColor(0xFFFFE0B0);
            }

        } catch (Throwable ex) {
            DurakUiHelper.logDebug("d_D", ex.getMessage());
        }
    }
}
