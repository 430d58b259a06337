package app.game.board.popups;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.game.board.DurakUiHelper;
import app.game.board.R;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.Strings;

/**
 * Panel that shows an avatar (chosen by the {@code char gender} parameter:
 * {@code '1'} = male, anything else = female) next to a text caption.
 * <p>
 * Two buttons appear (ids 56 and 10). Either button dismisses the panel; button 10 also sets
 * the confirmed flag, which is passed to the game board's overlay when the panel hides.
 */
public final class ActionView extends SlidePanel
{
    private Bitmap icon = null;
    private InfoTile menuButton;
    private InfoTile submitButton;
    private boolean confirmed = false;
    

    // **************************************************************
    // **************************************************************
    //
    //         C O N S T R U C T O R
    //
    // **************************************************************
    // **************************************************************

    public ActionView(char gender,String s)
    {
        super(5);

        float px = 0;
        float py = 0;
        float pw = 0;
        float ph = 0;

        try
        {
            // Any char other than '1', including '\0', picks the female avatar.
            icon = (gender == '1') ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar;

            float w = this.getWidth();
            float h = this.getHeight();

            // Coordinate layout.
            px = w / 9.0f;

            pw = px * 2.5f;
            py = px / 2;
            ph = px * 3;

            DurakUiHelper.addTextView(this, pw, py, px * 6, ph, s + "  " + Strings.get(50), 4, true);

            py = h - px / 2;
            // The menu button starts 2.5 units across and is about 3 units wide (less
            // marginLarge/12), with its bottom half a unit above the panel edge.
            menuButton = DurakUiHelper.addButton(this, this, pw, py - DurakUiHelper.marginLarge, ph - DurakUiHelper.marginLarge / 12.0f, DurakUiHelper.marginLarge, 56, R.drawable.but_1);
        }
        catch (Throwable ttt)
        {
            DurakUiHelper.logDebug("dI_", ttt.getMessage());

            return;
        }

        // Add the confirm button.
        try
        {
            // With px 100 and marginLarge 60, this button starts at 555, just past the menu
            // button's right edge at 545.
            pw = (float) (px * 5.5 + DurakUiHelper.marginLarge / 12);

            // id=10 (not 56): clicking this button sets confirmed=true.
            submitButton = DurakUiHelper.addButton(this, this, pw, py - DurakUiHelper.marginLarge, ph - DurakUiHelper.marginLarge / 12.0f, DurakUiHelper.marginLarge, 10, R.drawable.but_2);

        }
        catch(Throwable  ttt)
        {
            DurakUiHelper.logDebug("dI_", ttt.getMessage());
        }
    }


    // **************************************************************
    // **************************************************************
    //
    //               O N  C L I C K
    //
    // **************************************************************
    // **************************************************************

    @Override
    public void onClick(View v,int id)
    {
        try
        {
            switch(id)
            {
                // No break here on purpose: case 10 falls through into case 56 so that both
                // buttons close the panel.
                case 10:
                    // id=10 sets confirmed=true, then closes the panel like id=56.
                    confirmed = true;

                case 56:
                    // Setting both buttons' values to 1 happens before the slide starts.
                    submitButton.setValue(1);
                    menuButton.setValue(1);

                    slide(false);
            }
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dC_B", ttt.getMessage());
        }
    }


    // *************************************************************
    // *************************************************************
    //
    //                      O N  H I D E
    //
    // *************************************************************
    // *************************************************************

    @Override
    public void onHide()
    {
        try
        {
            if (DurakUiHelper.gameBoard.gameOverlay != null)
            {
                // Reports the choice once, as the panel hides; confirmed is false unless button 10
                // was tapped.
                DurakUiHelper.gameBoard.gameOverlay.onStateChanged(confirmed);
            }
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dI_C", ttt.getMessage());
        }
    }


    // ************************************************************
    // ************************************************************
    //
    //                O N    D R A W
    //
    // ************************************************************
    // ************************************************************

    @Override
    public void onDraw(Canvas canvas)
    {
        float px = 0;

        try
        {
            super.onDraw(canvas);

            float w = this.getWidth();

            px = w / 9.0f;

            // Draw the avatar in the top-left square.
            bounds.set((int) px / 2, (int) px / 2, (int) (px * 2.0), (int) (px * 2.0));

            canvas.drawBitmap(icon, null, bounds, null);
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dI_D", ttt.getMessage());
        }
    }
}
