/*
 * A value selector with two arrow buttons at the left and right ends, and between them a drawing
 * of one shared setting chosen by mode. onClick receives the button id (2 for left, 3 for right)
 * and changes that setting, which is held statically in DurakUiHelper or Strings. It then calls
 * invalidate, so onDraw repaints the value from the same static field. The constructor first
 * forces the stored level or player count into range, so the clamped stepping starts from a valid
 * value. Modes 2 and 3 flip their value on either arrow, while modes 1, 4 and 5 step down or up.
 */
package app.game.board.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import app.game.board.DurakUiHelper;
import app.game.board.R;

/**
 * Stepper with two arrow buttons and a centered value display.
 * The mode (1..5) selects which {@link DurakUiHelper} / {@link Strings}
 * value is shown and changed; in mode 5 the listener's
 * {@link DurakUiHelper.VoidCallback#onChanged()} is called after a click.
 */
public final class StepperView extends RelativeLayout implements DurakUiHelper.ViewIndexCallback {

    /**
     * Selects the setting: 1 is Strings.language, 2 isSoundOn, 3 animationSpeed, 4 computerLevel,
     * and 5 playerCount.
     */
    private int mode = 0;

    /**
     * Used only in mode 5, where it is cast to DurakUiHelper.VoidCallback after each click; in the
     * other modes it may be null.
     */
    private View listener = null;

    private Paint paint = null;

    /** Slider dot drawn in mode 1. */
    private Bitmap dotIcon = null;

    /**
     * A reused scratch rect: it holds the dot's target area in mode 1 and the measured text extent
     * in the other modes.
     */
    private final Rect textBounds = new Rect();

    public StepperView(View listener, float w, int mode) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            setBackgroundColor(Color.TRANSPARENT);
            this.listener = listener;
            this.mode = mode;

            switch (mode) {
                case 1:
                    // Only mode 1 draws a bitmap, so only mode 1 decodes one.
                    dotIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dot);
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    // Out-of-range stored values are reset here, so the bounds checks in onClick
                    // and the outlined-end test in onDraw see a value in 1..3.
                    if (DurakUiHelper.computerLevel < 1 || DurakUiHelper.computerLevel > 3) {
                        DurakUiHelper.computerLevel = 1;
                    }
                    break;
                case 5:
                    if (DurakUiHelper.playerCount < 2 || DurakUiHelper.playerCount > 4) {
                        DurakUiHelper.playerCount = 2;
                    }
                    break;
            }

            // Left arrow (id 2) and right arrow (id 3).
            DurakUiHelper.addButton(this, this, 0F, 0F,
                    DurakUiHelper.marginLarge, DurakUiHelper.marginLarge, 2, R.drawable.but_l);
            // The right button's left edge is w minus its width, so it ends flush with the right
            // side.
            DurakUiHelper.addButton(this, this, w - DurakUiHelper.marginLarge, 0F,
                    DurakUiHelper.marginLarge, DurakUiHelper.marginLarge, 3, R.drawable.but_r);
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tSp_", tr.getMessage());
        }
    }

    @Override
    public void onClick(View btn, int buttonId) {
        try {
            switch (mode) {
                case 1: // step Strings.language within 0..27
                    // Stepping stops at the ends instead of wrapping: left at 0 and right at 27 do
                    // nothing, but invalidate and the menu refresh still run.
                    if (2 == buttonId) {
                        if (Strings.language > 0) {
                            Strings.language--;
                        }
                    } else if (3 == buttonId) {
                        if (Strings.language < 27) {
                            Strings.language++;
                        }
                    }
                    invalidate();
                    // Changing the language also refreshes the open menu, when there is one.
                    if (DurakUiHelper.gameBoard != null && DurakUiHelper.gameBoard.menuOverlay != null) {
                        DurakUiHelper.gameBoard.menuOverlay.onShow();
                    }
                    break;
                case 2: // toggle sound
                    // Either arrow flips the value, because buttonId is not checked here.
                    DurakUiHelper.isSoundOn = !DurakUiHelper.isSoundOn;
                    invalidate();
                    break;
                case 3: // switch between 1 and 3
                    // Here 1 becomes 3, and any other value, including 0, becomes 1.
                    if (DurakUiHelper.animationSpeed == 1) {
                        DurakUiHelper.animationSpeed = 3;
                    } else {
                        DurakUiHelper.animationSpeed = 1;
                    }
                    invalidate();
                    break;
                case 4: // step within 1..3
                    if (2 == buttonId) {
                        if (DurakUiHelper.computerLevel > 1) {
                            DurakUiHelper.computerLevel--;
                        }
                    } else if (3 == buttonId) {
                        if (DurakUiHelper.computerLevel < 3) {
                            DurakUiHelper.computerLevel++;
                        }
                    }
                    invalidate();
                    break;
                case 5: // step within 2..4 and notify the listener
                    if (2 == buttonId) {
                        if (DurakUiHelper.playerCount > 2) {
                            DurakUiHelper.playerCount--;
                        }
                    } else if (3 == buttonId) {
                        if (DurakUiHelper.playerCount < 4) {
                            DurakUiHelper.playerCount++;
                        }
                    }
                    invalidate();
                    // The listener is called after every click in this mode, even when the count
                    // was already at a limit and did not change.
                    if (listener != null) {
                        ((DurakUiHelper.VoidCallback) listener).resetState();
                    }
                    break;
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tSp_B", tr.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas c) {
        try {
            // Created lazily once and then reused. Each draw first resets the style, typeface,
            // colour and size, because modes 4 and 5 switch the paint to stroke and a larger text
            // size.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            float w = getWidth();
            float h = DurakUiHelper.marginLarge;

            // Text styling
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(-8016);
            paint.setTextSize(DurakUiHelper.baseSize);
            paint.setStrokeWidth(DurakUiHelper.density);

            switch (mode) {
                case 1: // slider dot and selected entry text
                    // In mode 1, with h as the row height, the dot is drawn 0.45h wide and 0.3h
                    // tall on the bottom edge, and the track runs from 1.2h to w - 1.2h.
                    float dotSize = 0.3F * h;
                    float dotTop = h - dotSize;
                    float slotLeft = h + h / 5F;
                    float slotRight = w - slotLeft;
                    double dotHeightD = dotSize;
                    Double.isNaN(dotHeightD);
                    float dotHeight = (int) (dotHeightD * 1.5D);

                    // Integer percent comes first: language * 100 / 27 truncates, and the result
                    // then scales the free track (track width minus dot width). Example with a 500
                    // px track and a 45 px dot: language 13 gives 1300 / 27 = 48, so the dot sits
                    // 48 * 455 / 100 = 218.4 px in. Language 27 gives 100, which puts the dot
                    // flush at the right end.
                    float offset = Strings.language * 100 / 27 * (slotRight - dotHeight - slotLeft) / 100F;

                    if (dotIcon != null) {
                        textBounds.set((int) (slotLeft + offset), (int) dotTop, (int) (slotLeft + offset + dotHeight), (int) h);
                        c.drawBitmap(dotIcon, null, textBounds, null);
                    }

                    c.save();
                    // The clip keeps a long entry name from running under the right arrow; the
                    // text starts at 1.2h, just after the h-wide left arrow.
                    c.clipRect(h, 0F, (int) (w - h * 1.2D), h);
                    // Column 1 of the selected row of Strings.languages is the text shown.
                    c.drawText(Strings.languages[Strings.language][1], (int) (h * 1.2D),
                            DurakUiHelper.baseSize + h / 5F, paint);
                    c.restore();
                    break;

                case 2: { // sound on/off text
                    String onOffText = DurakUiHelper.isSoundOn ? Strings.get(22) : Strings.get(23);
                    // The text is measured so it can be centred: x is half the width left over
                    // once the text is placed.
                    paint.getTextBounds(onOffText, 0, onOffText.length(), textBounds);
                    c.drawText(onOffText, (w - textBounds.width()) / 2F,
                            DurakUiHelper.baseSize + h / 5F, paint);
                    break;
                }

                case 3: { // speed text for value 1 or 3
                    String speedText = (DurakUiHelper.animationSpeed == 1) ? Strings.get(62) : Strings.get(63);
                    paint.getTextBounds(speedText, 0, speedText.length(), textBounds);
                    c.drawText(speedText, (w - textBounds.width()) / 2F,
                            DurakUiHelper.baseSize + h / 5F, paint);
                    break;
                }

                case 4: { // number 1..3, outlined at 1 and 3
                    String levelText = String.valueOf(DurakUiHelper.computerLevel);
                    // The outline marks the two end values, where one of the arrows has no effect
                    // in onClick.
                    if (DurakUiHelper.computerLevel == 1 || DurakUiHelper.computerLevel == 3) {
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    paint.setTextSize(h * 0.8F);
                    paint.getTextBounds(levelText, 0, levelText.length(), textBounds);
                    // A baseline at 0.75h with 0.8h text keeps the digit inside the button-height
                    // row.
                    c.drawText(levelText, (w - textBounds.width()) / 2F, h * 0.75F, paint);
                    break;
                }

                case 5: { // number 2..4, outlined at 2 and 4
                    String playersText = String.valueOf(DurakUiHelper.playerCount);
                    if (DurakUiHelper.playerCount == 2 || DurakUiHelper.playerCount == 4) {
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    paint.setTextSize(h * 0.8F);
                    paint.getTextBounds(playersText, 0, playersText.length(), textBounds);
                    c.drawText(playersText, (w - textBounds.width()) / 2F, h * 0.75F, paint);
                    break;
                }
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tSp_D", tr.getMessage());
        }
    }
}
