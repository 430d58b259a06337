/*
 * Edit field with a transparent background that draws a table-style border over its text on every
 * draw, with getValue and setValue reading and writing the text as a plain String.
 */
package app.game.board.tiles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import app.game.board.DurakUiHelper;

// AppCompatEditText subclass with a transparent background and a border drawn in onDraw.
public final class TextInput extends AppCompatEditText
    {
    /**
     * Allocated once and passed to drawTableBorder on every draw, so drawing reuses one Rect.
     */
    private final Rect textBounds = new Rect();

    public TextInput()
        {
        super(DurakUiHelper.gameBoard.getContext());

        try
            {
            setBackgroundColor(Color.TRANSPARENT);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tEt_", ex.getMessage());
            }
        }

    public String getValue()
        {
        try
            {
            Editable editable = getText();

            // getText can return null, in which case the empty string below is returned.
            if (editable != null)
                return editable.toString();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tEt_GT", ex.getMessage());
            }

        return "";
        }

    public void setValue(String text)
        {
        try
            {
            setText(text);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tEt_ST", ex.getMessage());
            }
        }

    @Override
    public void onDraw(@NonNull Canvas canvas)
        {
        try
            {
            // Drawing the text first puts the border on top of it.
            super.onDraw(canvas);

            // Border
            DurakUiHelper.drawTableBorder(0, 0, getWidth(), getHeight(), canvas, textBounds);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tEt_D", ex.getMessage());
            }
        }
    }
