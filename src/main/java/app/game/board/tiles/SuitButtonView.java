/*
 * Draws an icon at the left of a row and shows a text label beside it, with both picked by type 1
 * or 2. The constructor sizes the row and decodes the icon into a square inset from the row
 * height. It then adds the label and fills it through updateLabel, which can be called again to
 * reload the text from Strings. Any other type gets neither an icon nor any text.
 */
package app.game.board.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.game.board.DurakUiHelper;
import app.game.board.R;

/**
 * Row with an icon and a text label; the type selects which icon and
 * which label text are shown.
 */
public final class SuitButtonView extends RelativeLayout {

    private int type;
    private TextView label;
    private Bitmap icon = null;
    private final Rect iconBounds = new Rect();

    public SuitButtonView(float w, float h, int type) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            // Container sized w x h.
            setLayoutParams(new LinearLayout.LayoutParams((int) w, (int) h));
            setBackgroundColor(Color.TRANSPARENT);

            this.type = type;
            if (type == 1) {
                // The square icon is inset by marginLarge / 5 on each side of an h-tall box; type
                // 2 uses a larger inset of marginLarge / 3, so its icon is smaller.
                iconBounds.set(DurakUiHelper.marginLarge / 5, DurakUiHelper.marginLarge / 5,
                        (int) (h - DurakUiHelper.marginLarge / 5), (int) (h - DurakUiHelper.marginLarge / 5));
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.pogon);
            } else if (type == 2) {
                // Icon depends on the build type.
                iconBounds.set(DurakUiHelper.marginLarge / 3, DurakUiHelper.marginLarge / 3,
                        (int) (h - DurakUiHelper.marginLarge / 3), (int) (h - DurakUiHelper.marginLarge / 3));
                icon = BitmapFactory.decodeResource(getResources(),
                        (1 == DurakUiHelper.getBuildType()) ? R.drawable.ico_pik : R.drawable.ico_chi);
            }

            label = DurakUiHelper.addTextView(this, h,
                    DurakUiHelper.marginLarge / 4f, w / 7f * 4f, h,
                    "", 0, true);
            updateLabel();
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tPm_", tr.getMessage());
        }
    }

    public void updateLabel() {
        try {
            // Returns early when the label was never created, for example when the constructor
            // threw before adding it.
            if (label == null) {
                return;
            }

            if (type == 1) {
                label.setText(Strings.get(64));
            } else if (type == 2) {
                label.setText(Strings.get(65));
            }
            invalidate();
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tPm_I", tr.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas c) {
        try {
            // Nothing is drawn when decoding failed or the type has no icon.
            if (icon != null) {
                c.drawBitmap(icon, null, iconBounds, null);
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tPm_D", tr.getMessage());
        }
    }
}
