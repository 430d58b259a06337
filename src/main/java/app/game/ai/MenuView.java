/*
 * Builds a sliding menu panel with two sliders and four buttons, reacts to their ids by changing
 * shared settings in DurakUiHelper or switching views, and draws an icon with four text labels on
 * the left. Sizes come from the panel width: buttonRadius is width / 9, and each control row moves
 * down by a multiple of DurakUiHelper.marginLarge. The constructor closes open sockets, lays out
 * the controls and then calls resetState. resetState needs buttonPanel to exist already. onClick
 * and resetState both read and write the static fields twoVsTwo, transferRules and playerCount.
 */
package app.game.ai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import app.game.board.DurakUiHelper;
import app.game.board.MainActivity;
import app.game.board.R;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.Strings;
import app.game.board.popups.SlidePanel;
import app.discovery.GameConnection;

public final class MenuView extends SlidePanel implements DurakUiHelper.VoidCallback
{
    /**
     * Decoded on the first onDraw call and reused by later draws.
     */
    private android.graphics.Bitmap icon = null;
    /**
     * The tile created with id 1. Both resetState and the 17/18 toggle change the value it shows.
     */
    private InfoTile buttonPanel;

    public MenuView()
    {
        super(2);

        try
        {
            GameConnection.closeAllSockets();
            // For example, a width of 900 gives buttonRadius 100, so the controls start at x 400
            // with width 300, and the first row is at y 230.
            float buttonRadius = getWidth() / 9f;
            float yPos = buttonRadius * 2.3f;
            DurakUiHelper.addSlider(this, null, buttonRadius * 4, yPos, buttonRadius * 3, DurakUiHelper.marginLarge * 1.1f, 4);
            yPos += DurakUiHelper.marginLarge * 1.2f;
            DurakUiHelper.addSlider(this, this, buttonRadius * 4, yPos, buttonRadius * 3, DurakUiHelper.marginLarge * 1.1f, 5);
            yPos += DurakUiHelper.marginLarge * 1.2f;
            buttonPanel = DurakUiHelper.addButton(this, this, buttonRadius * 4, yPos, buttonRadius * 3, DurakUiHelper.marginLarge, 1, R.drawable.but_1);
			yPos += DurakUiHelper.marginLarge * 1.1f;
			// The starting id follows transferRules: 16 when it is set, 15 when it is not, which
			// matches the toggle in onClick.
			DurakUiHelper.addButton(this, this, buttonRadius * 4, yPos, buttonRadius * 3, DurakUiHelper.marginLarge, DurakUiHelper.transferRules ? 16 : 15, R.drawable.but_2);
			
			// Shares the previous button's row and sits just right of it, at x 7r plus a fifth of
			// marginLarge, as a square of side marginLarge.
			DurakUiHelper.addButton(this, this, buttonRadius * 7 + DurakUiHelper.marginLarge / 5f, yPos, DurakUiHelper.marginLarge, DurakUiHelper.marginLarge, 3, R.drawable.but_r);
	        yPos += DurakUiHelper.marginLarge * 1.1f;
	        DurakUiHelper.addButton(this, this, buttonRadius * 4, yPos, buttonRadius * 3, DurakUiHelper.marginLarge, 40, R.drawable.but_1);
            // Must run after buttonPanel is assigned, because resetState calls setValue on it.
            resetState();
        }
        catch(Throwable t)
        {
            // Any failure during layout is only logged, so the panel may be left with only part of
            // its controls.
            DurakUiHelper.logDebug("dJa_", t.getMessage());
        }
    }

    @Override
    public void onClick(View v, int buttonID)
    {
        try
        {
            switch(buttonID)
            {
                case 17:
                case 18:
                    // The ids 17 and 18 toggle: pressing 18 clears twoVsTwo and shows 17, while
                    // pressing 17 sets it and shows 18.
                    DurakUiHelper.twoVsTwo = buttonID == 18 ? false : true;
                    buttonPanel.setValue(buttonID == 18 ? 17 : 18);
                    break;

                case 40:
                    DurakUiHelper.gameBoard.showScoreOverlay(false);
                    break;

                case 15: // pro
                case 16: // pro
                    // Pressing 16 clears transferRules and shows 15, while pressing 15 sets it and shows
                    // 16.
                    DurakUiHelper.transferRules = buttonID == 16 ? false : true;
                    ((InfoTile)v).setValue(buttonID == 16 ? 15 : 16);
                    break;

                // The clicked tile is set back to 1 before the auto play table view is shown with
                // a fresh session key.
                case 3: //Auto play table
                    ((InfoTile)v).setValue(1);
                    ((MainActivity)getContext()).showView(new AutoPlayTable(getContext()), DurakUiHelper.buildSessionKey());
                    break;
            }
        }
        catch(Throwable t)
        {
            DurakUiHelper.logDebug("dJa_B", t.getMessage());
        }
    }

    @Override
    public void resetState()
    {
        try
        {
            // playerCount values outside 2 to 4 are reset to 2, matching the player-count range the
            // move search accepts.
            if (DurakUiHelper.playerCount < 2 || DurakUiHelper.playerCount > 4)
            {
                DurakUiHelper.playerCount = 2;
            }

            DurakUiHelper.twoVsTwo = false;

            // Below 4, the panel shows 1. At 4 it shows 17, which matches twoVsTwo being false.
            if (DurakUiHelper.playerCount < 4)
                buttonPanel.setValue(1);
            else
                buttonPanel.setValue(17);
        }
        catch(Throwable t)
        {
            DurakUiHelper.logDebug("dJa_S", t.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);

            if (icon == null)
            {
                // Decoding is skipped once icon is set, so the resource is read only once per
                // panel.
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_andr);
            }

            float buttonRadius = getWidth() / 9f;
            // bounds and paint are inherited. Here bounds spans from (r, 0.8r) to (2.5r, 2.5r).
            bounds.set((int)buttonRadius, (int)(buttonRadius * 0.8), (int)(buttonRadius * 2.5), (int)(buttonRadius * 2.5));
            canvas.drawBitmap(icon, null, bounds, null);

            // Labels are drawn at x = buttonRadius. They start just below the icon box and step
            // down by 1.1 times marginLarge each.
            float yPos = (float)(buttonRadius * 2.5 + DurakUiHelper.marginLarge * 0.5);
            canvas.drawText(Strings.get(20), buttonRadius, yPos, paint);
            yPos = (float)(yPos + DurakUiHelper.marginLarge * 1.1);
            canvas.drawText(Strings.get(19), buttonRadius, yPos, paint);
            yPos = (float)(yPos + DurakUiHelper.marginLarge * 1.1);
			canvas.drawText(Strings.get(48), buttonRadius, yPos, paint);
            yPos = (float)(yPos + DurakUiHelper.marginLarge * 1.1);
            canvas.drawText(Strings.get(10), buttonRadius, yPos, paint);
        }
        catch(Throwable t)
        {
            DurakUiHelper.logDebug("dJa_D", t.getMessage());
        }
    }
}
