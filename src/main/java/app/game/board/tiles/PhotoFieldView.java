/*
 * Lays out the player's profile strip: a square photo panel on the left three sevenths, a name
 * field on the remaining four, and a tappable avatar that switches DurakUiHelper.isMale. The photo
 * panel and this view call each other: tapping the panel or one of its gallery cells calls
 * setPhoto, which decides whether to open the gallery or close it with a chosen picture, hides or
 * shows the name field and toggle to match, and forwards the result to the panel's setExpanded.
 * The panel's shared expanded flag also tells onDraw whether to paint the two labels.
 */
package app.game.board.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.game.board.DurakUiHelper;

public final class PhotoFieldView extends RelativeLayout {

    /**
     * Filled with DurakUiHelper.userName at construction; sanitizeInput reads and rewrites it.
     */
    private TextInput inputField = null;
    private PhotoPanelView photoPanel = null;
    private ImageView toggleImage = null;
    private Paint paint = null;

    public PhotoFieldView(final float width, final float height) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
            layout(0, 0, (int)width, (int)height);
            setBackgroundColor(0);
            // The width is cut into sevenths: at width 700 and marginLarge 50 this gives 100, a
            // 300 wide strip for the panel, a 290 square panel (300 minus 50/5) and gap 145, which
            // places the name field at x 300, y 95 and the toggle at x 555.
            float thirdWidth = width / 7F;
            float panelWidth = thirdWidth * 3F;
            float panelHeight = panelWidth - DurakUiHelper.marginLarge / 5F;
            float gap = panelHeight / 2F;
            photoPanel = new PhotoPanelView(this, panelHeight);
            addView(photoPanel);
            inputField = DurakUiHelper.addBoldText(this, panelWidth,
                    gap - (float)DurakUiHelper.marginLarge, thirdWidth * 4F,
                    DurakUiHelper.marginLarge, true);
            inputField.setValue(DurakUiHelper.userName);
            toggleImage = new ImageView(getContext());
            toggleImage.setX((int)(width - gap));
            // marginLarge is an int, so the division truncates: 50/10 adds 5, putting the toggle
            // at y 150 with a 145×140 frame.
            toggleImage.setY((int)(DurakUiHelper.marginLarge / 10 + gap));
            toggleImage.setLayoutParams(new RelativeLayout.LayoutParams((int)gap,
                    (int)(gap - DurakUiHelper.marginLarge / 10)));
            // The toggle picture follows the isMale flag: maleAvatar when set, femaleAvatar
            // otherwise.
            toggleImage.setImageBitmap(
                    DurakUiHelper.isMale ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar);
            toggleImage.setClickable(true);
            addView(toggleImage);
            toggleImage.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    boolean consumed = false;
                    try {
                        // Masking drops the pointer index bits, so multi-touch down and up
                        // variants compare equal to the plain codes.
                        int action = event.getAction() & MotionEvent.ACTION_MASK;
                        if (action == MotionEvent.ACTION_DOWN) {
                            // Claiming the down event is what makes the view receive the matching
                            // up event.
                            consumed = true;
                        } else if (action == MotionEvent.ACTION_UP) {
                            // The flag flips before the animation, so the end listener already
                            // shows the new avatar.
                            DurakUiHelper.isMale = !DurakUiHelper.isMale;
                            AnimatorSet flip = new AnimatorSet();
                            // Duration is divided by animationSpeed; an animationSpeed of zero throws
                            // here and the toggle is left flipped without animating.
                            flip.setDuration(250 / DurakUiHelper.animationSpeed);
                            try {
                                // The first half turns the image edge-on; the listener then swaps
                                // the bitmap and turns it back from -90, so it appears to flip
                                // over. If an animator cannot be built, the rotation is set
                                // directly instead.
                                flip.play(ObjectAnimator.ofFloat(toggleImage, "rotationY", 0F, 90F));
                            } catch (Throwable e2) {
                                toggleImage.setRotationY(90F);
                            }
                            flip.addListener(new AnimatorListenerAdapter() {
                                public void onAnimationEnd(Animator animation) {
                                    AnimatorSet flipBack = new AnimatorSet();
                                    flipBack.setDuration(250 / DurakUiHelper.animationSpeed);
                                    try {
                                        toggleImage.setImageBitmap(DurakUiHelper.isMale
                                                ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar);
                                        flipBack.play(ObjectAnimator.ofFloat(toggleImage, "rotationY", -90F, 0F));
                                    } catch (Throwable e2) {
                                        toggleImage.setRotationY(0F);
                                    }
                                    flipBack.start();
                                }
                            });
                            flip.start();
                            // 500 ms matches the two 250 ms halves at animationSpeed 1; the photo
                            // panel is redrawn then because, without a stored photo, it paints the
                            // avatar chosen by isMale.
                            new Handler(getContext().getMainLooper())
                                    .postDelayed(new Runnable() {
                                        public void run() {
                                            try {
                                                photoPanel.invalidate();
                                            } catch (Throwable e) {
                                                DurakUiHelper.logDebug("tPN_", e.getMessage());
                                            }
                                        }
                                    }, 500L);
                            consumed = true;
                        }
                    } catch (Throwable e) {
                        DurakUiHelper.logDebug("tPN_Ot", e.getMessage());
                    }
                    // Any other action, or an exception before the flag was set, falls through to
                    // the enclosing view's performClick, and false is returned.
                    if (!consumed) {
                        performClick();
                    }
                    return consumed;
                }
            });
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tPN_", e.getMessage());
        }
    }

    /**
     * Trims, then keeps only letters, digits and spaces, writes the result back into the field and
     * returns it; "Al-ex!" becomes "Alex". Any failure, such as a missing field, yields "".
     */
    public String sanitizeInput() {
        try {
            StringBuilder clean = new StringBuilder();
            String raw = inputField.getValue().trim();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (Character.isDigit(c) || Character.isLetter(c) || c == ' ') {
                    clean.append(c);
                    // The cutoff uses the index into the trimmed text, not the kept count, so at
                    // most 17 characters survive, all taken from the first 17 positions.
                    if (i > 15) {
                        break;
                    }
                }
            }
            inputField.setValue(clean.toString());
            return clean.toString();
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tPN_N", e.getMessage());
            return "";
        }
    }

    /**
     * Chooses the panel's next state from the photo and the current expanded flag: a non-null
     * photo toggles, opening the gallery when closed and closing it with that photo when open.
     * With a null photo, useDefault true opens a closed panel, useDefault false closes an open
     * one, and the other two cases return without change.
     */
    public void setPhoto(Bitmap photo, boolean useDefault) {
        boolean useDefaultPhoto = true;
        try {
            if (photo != null) {
                useDefaultPhoto = !photoPanel.expanded;
            } else if (!useDefault || photoPanel.expanded) {
                if (useDefault || !photoPanel.expanded) {
                    return;
                }
                useDefaultPhoto = false;
            }
            // useDefaultPhoto is passed on as the panel's expanded value, so true means the
            // gallery is about to cover the strip and the name field and toggle are hidden.
            if (useDefaultPhoto) {
                inputField.setVisibility(View.INVISIBLE);
                toggleImage.setVisibility(View.INVISIBLE);
            } else {
                inputField.setVisibility(View.VISIBLE);
                toggleImage.setVisibility(View.VISIBLE);
            }
            photoPanel.setExpanded(photo, useDefaultPhoto);
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tPN_P", e.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // The paint is built once, on the first draw, and reused afterwards.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setColor(-8016);
                paint.setTextSize(DurakUiHelper.baseSize);
            }
            // While expanded the gallery spans the strip, so no labels are drawn.
            if (photoPanel.expanded) {
                return;
            }
            // Labels start at three sevenths of the width, beside the photo; at width 700 that is
            // x 300, with the second baseline at 150 + baseSize, truncated to an int.
            int thirdWidth = getWidth() / 7;
            try {
                canvas.drawText(
                        "   " + Strings.get(28),
                        (float) (thirdWidth * 3),
                        (float) DurakUiHelper.baseSize - DurakUiHelper.density,
                        paint);
                canvas.drawText(
                        "   " + Strings.get(58),
                        (float) (thirdWidth * 3),
                        (float) (int) (1.5 * (double) thirdWidth + (double) DurakUiHelper.baseSize),
                        paint);
            } catch (Throwable inner) {
                DurakUiHelper.logDebug("tPN_D", inner.getMessage());
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tPN_D", e.getMessage());
        }
    }
}
