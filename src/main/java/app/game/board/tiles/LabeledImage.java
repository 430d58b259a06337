/*
 * Lays out a small frame image, an avatar image and a text label side by side, bottom-aligned
 * unless alignTop is called. The avatar starts as the shared male default with a border, so
 * getImage returns null until a different bitmap is set. setImage with null removes the avatar,
 * after which setImage and setImageRotation only reach their catch blocks and log. postFrame is
 * the one method that hops to the main thread before touching a view.
 */
package app.game.board.tiles;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.game.board.DurakUiHelper;

// Horizontal row of a small image, a highlighted avatar image and a text label.
public final class LabeledImage extends LinearLayout
    {
    private TextView labelView;
    private BitmapView frameView;
    private BitmapView imageView;

    public LabeledImage(String label)
        {
        super(DurakUiHelper.gameBoard.getContext());

        try
            {
            // -2 is WRAP_CONTENT for both sides, so the row sizes itself to its children and
            // spacers.
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2);
            layout.leftMargin = 0;
            layout.topMargin = 0;
            setLayoutParams(layout);

            setOrientation(HORIZONTAL);
            setGravity(Gravity.BOTTOM);

            // The frame slot is a baseSize square followed by half a baseSize of space; the avatar
            // slot uses avatarSize and the label is two card widths wide.
            frameView = DurakUiHelper.addImageView(this, 0, 0, DurakUiHelper.baseSize, DurakUiHelper.baseSize, 0, null, false);
            DurakUiHelper.addSpacer(this, DurakUiHelper.baseSize / 2);

            imageView = DurakUiHelper.addImageView(this, 0, 0, DurakUiHelper.avatarSize, DurakUiHelper.avatarSize, 0, null, false);
            DurakUiHelper.addSpacer(this, DurakUiHelper.baseSize / 2);

            labelView = DurakUiHelper.addTextView(this, 0, 0, DurakUiHelper.cardWidth * 2, 0, label, 1, false);

            // The highlight set here stays for the view's lifetime, whatever image later replaces
            // the default.
            imageView.setBitmap(DurakUiHelper.maleAvatar);
            imageView.highlight();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tL_", ex.getMessage());
            }
        }

    public Bitmap getImage()
        {
        try
            {
            // Null once setImage(null) has removed the avatar; otherwise BitmapView's rule applies
            // and a default avatar also yields null.
            if (imageView != null)
                return imageView.getBitmap();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tL_Sp", ex.getMessage());
            }

        return null;
        }

    public String getLabel()
        {
        try
            {
            // The empty string below comes back only if reading the text throws, e.g. when
            // construction failed before labelView was set.
            return labelView.getText().toString();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tL_Gt", ex.getMessage());
            }

        return "";
        }


    public void setImage(Bitmap bitmap, float rotation)
        {
        try
            {
            if (bitmap == null)
                {
                // No bitmap: drop the image view entirely
                removeView(imageView);
                imageView = null;
                }
            else
                {
                // Rotation turns the avatar view as a whole, not the bitmap's pixels.
                imageView.setBitmap(bitmap);
                imageView.setRotation(rotation);
                }
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tL_Sp", ex.getMessage());
            }
        }

    public void alignTop()
        {
        try
            {
            // Moves all children to the top of the row instead of the bottom set in the
            // constructor.
            setGravity(Gravity.TOP);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tL_G", ex.getMessage());
            }
        }


    public void setImageRotation(float rotation)
        {
        try
            {
            imageView.setRotation(rotation);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tL_R", ex.getMessage());
            }
        }

    public void postFrame(Bitmap bitmap)
        {
        // Posted to the main looper, so callers may be on any thread; the frame changes only when
        // the queued task runs, after this method has returned.
        new Handler(getContext().getMainLooper()).post(new Runnable()
         {
         @Override
         public void run()
            {
            try
                {
                // Set on the main thread
                frameView.setBitmap(bitmap);
                }
            catch (Throwable ex)
                {
                DurakUiHelper.logDebug("tL_Tr", ex.getMessage());
                }
            }
         });
        }
    }
