/*
 * Shows one bitmap at a fixed size given at construction and can outline itself. setBitmap and
 * setBitmapResource keep the bitmap field in step with the displayed image. getBitmap hands the
 * field back except when it is one of the shared default avatars. highlight turns on a green
 * border that onDraw paints over the image, and nothing at all is drawn while the field is null or
 * recycled.
 */
package app.game.board.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import app.game.board.DurakUiHelper;

// AppCompat ImageView with a cached backing bitmap and click support. Draws a
// border around itself once highlighted.
public final class BitmapView extends AppCompatImageView
    {
    /**
     * Public and written by setBitmap and setBitmapResource; onDraw checks this field, not the
     * ImageView's own drawable, to decide whether to draw at all.
     */
    public Bitmap bitmap = null;

    // Created on the first highlighted draw
    private Paint highlightPaint = null;
    /**
     * Only ever set to true in this class, so once shown the border stays.
     */
    private Boolean highlighted = false;
    /**
     * Fixed at construction and used both as the target size for setBitmapResource and as the
     * border rectangle, so the border follows these numbers rather than the laid-out size.
     */
    private int width = 0;
    private int height = 0;

    public BitmapView(float w, float h)
        {
        super(DurakUiHelper.gameBoard.getContext());

        try
            {
            width = (int) w;
            height = (int) h;
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tIv_", ex.getMessage());
            }
        }

    public Bitmap getBitmap()
        {
        // Returns null for the shared default avatars
        try
            {
            // Identity comparison: a separate bitmap with the same pixels as a default avatar is
            // still returned.
            if (bitmap == DurakUiHelper.maleAvatar || bitmap == DurakUiHelper.femaleAvatar)
                return null;

            return bitmap;
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tIv_Gb", ex.getMessage());
            }

        return null;
        }

    public void highlight()
        {
        try
            {
            highlighted = true;
            invalidate();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tIv_F", ex.getMessage());
            }
        }

    public void setBitmap(Bitmap bmp)
        {
        try
            {
            // Three cases: null clears both the field and the shown image; a recycled bitmap is
            // refused and leaves field and image as they were; anything else is stored and shown.
            if (null == bmp)
                bitmap = bmp = null;
            else if (bmp.isRecycled())
                {
                DurakUiHelper.logError("tIv_IB2", "else");
                return;
                }
            else
                bitmap = bmp;

            setImageBitmap(bmp);
            invalidate();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tIv_Sb", ex.getMessage());
            }
        }

    public void setBitmapResource(int resId)
        {
        try
            {
            // The field is assigned before the null check, so a failed load leaves it null and
            // onDraw then draws nothing, while the ImageView's previous drawable stays set.
            bitmap = DurakUiHelper.loadScaledResource(getContext().getResources(), resId, width, height);

            if (bitmap != null)
                setBitmap(bitmap);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tIv_IR", ex.getMessage());
            }
        }


    @Override
    public boolean performClick()
        {
        // Returns true whatever super reports, so the click always counts as handled.
        super.performClick();
        return true;
        }


    @Override
    public void onDraw(@NonNull Canvas canvas)
        {
        try
            {
            // Returning before super.onDraw also hides any image placed on the ImageView without
            // going through this field.
            if (bitmap == null)
                return;

            if (bitmap.isRecycled())
                return;              // avoid crash on recycled

            // let super draw the image first
            super.onDraw(canvas);

            // then draw the border on top
            if (highlighted)
                {
                // Built once on the first highlighted draw and reused; the stroke is 2 dp via
                // density, e.g. 6 px at density 3.
                if (null == highlightPaint)
                    {
                    highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    highlightPaint.setStyle(Paint.Style.STROKE);
                    highlightPaint.setStrokeWidth(DurakUiHelper.density * 2);
                    highlightPaint.setColor(Color.rgb(0, 96, 0));
                    }

                // The four edges run from (0,0) to (width,height) using the constructor size.
                canvas.drawLine(0, 0, 0, height, highlightPaint);
                canvas.drawLine(0, 0, width, 0, highlightPaint);
                canvas.drawLine(width, height, width, 0, highlightPaint);
                canvas.drawLine(width, height, 0, height, highlightPaint);
                }
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tIv_D", ex.getMessage());
            }
        }
    }
