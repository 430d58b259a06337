package app.game.board.tiles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import app.game.board.DurakUiHelper;

// Base class for the sized/positioned views on the game board. Tracks anchor view,
// assigned position and size and overrides onMeasure so the view keeps its assigned dimensions.
public class PositionedView extends View
    {
    // Anchor view passed in by the creator
    View anchor = null;

    private int width = 0;
    private int height = 0;

    // Scratch Rect for subclasses
    protected final Rect bounds = new Rect();

    /**
     * The context parameter is only forwarded to View; the anchor is stored but not used in this
     * class.
     */
    protected PositionedView(Context dummy, View anchorView, float x, float y, float w, float h)
        {
        super(dummy);

        try
            {
            setBackgroundColor(Color.TRANSPARENT);

            anchor = anchorView;
            setPositionAndSize(x, y, w, h);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tC_", ex.getMessage());
            }
        }

    public void setPositionAndSize(final float x, final float y, final float w, final float h)
        {
        try
            {
            setX(x);
            setY(y);
            // Fractions are truncated; e.g. 99.9 becomes 99 px.
            width = (int) w;
            height = (int) h;
            setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            // Lays the view out immediately at its own size so it has bounds before the parent's
            // first layout pass.
            layout(0, 0, width, height);
            invalidate();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tC_Ss", ex.getMessage());
            }
        }

    @Override
    protected void onMeasure(int x, int y)
        {
        try
            {
            // Report assigned size regardless of the layout's parent measure-spec
            setMeasuredDimension(width, height);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tC_M", ex.getMessage());
            }
        }
    }
