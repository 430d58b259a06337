/*
 * Builds one row of the game menu. The mode picks which buttons and sliders go on the right,
 * onDraw paints that mode's caption at the left, and onClick reacts to the buttons, which get this
 * layout as their callback. Widths come from splitting the row into seven columns, with most
 * controls starting at column three. Toggle buttons change their own value on each tap, and
 * getSelectedMode reads the mode-5 toggle's value back for callers.
 */
package app.game.board.tiles;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.game.board.DurakUiHelper;
import app.game.board.R;

// Menu row: a caption drawn on the left and a mode-dependent set of controls on the right.
public final class GameMenuLayout extends RelativeLayout implements DurakUiHelper.ViewIndexCallback
    {
    /**
     * Menu kind from the constructor; 0 or any value outside 1 to 5 builds no controls and draws
     * an empty caption.
     */
    private int mode = 0;
    private Paint paint = null;
    /**
     * Only set in modes 2 and 3; the mode-1 slider is not kept.
     */
    private StepperView innerView = null;
    /**
     * Set in modes 4 and 5 to the toggle button; read by getSelectedMode and refresh.
     */
    private InfoTile buttonView = null;

    /**
     * Giving a ViewGroup a background, even a transparent one, clears its will-not-draw flag,
     * which lets onDraw paint the caption.
     */
    public GameMenuLayout(float width, int menuMode)
        {
        super(DurakUiHelper.gameBoard.getContext());

        try
            {
            // Build the buttons and steppers that control this menu view
            setBackgroundColor(Color.TRANSPARENT);

            // Seven equal columns, e.g. width 700 gives w = 100; border is the gap left between
            // neighbouring buttons, e.g. marginLarge 50 gives 10.
            float w = width / 7;
            float border = DurakUiHelper.marginLarge / 5;
            // Stored before the controls are built so getSelectedMode and onDraw see the mode even if
            // building throws part way.
            mode = menuMode;

            switch (menuMode)
                {
                // With w = 100 and border 10, buttons 4 and 5 span 0 to 140 and 150 to 290, and
                // the slider spans 300 to 700.
                case 1:
                    // Rules link, a second button and a slider
                    DurakUiHelper.addButton(this, this, 0, 0, (float) (w * 1.5 - border), DurakUiHelper.marginLarge, 4, R.drawable.but_1);
                    DurakUiHelper.addButton(this, this, w * 1.5f, 0, (float) (w * 1.5 - border), DurakUiHelper.marginLarge, 5, R.drawable.but_2);
                    DurakUiHelper.addSlider(this, null, w * 3, 0, w * 4, DurakUiHelper.marginLarge, 1);
                    break;
                case 2:
                    // Modes 2 and 3 differ only in the slider kind passed as the last argument and
                    // in the caption onDraw shows.
                    innerView = DurakUiHelper.addSlider(this, null, w * 3, 0, w * 4, DurakUiHelper.marginLarge, 2);
                    break;
                case 3:
                    innerView = DurakUiHelper.addSlider(this, null, w * 3, 0, w * 4, DurakUiHelper.marginLarge, 3);
                    break;
                // Starts on id 7 when tableLayout is 1, otherwise on 8; onClick then flips between
                // the two.
                case 4:
                    // Toggle button for the table layout setting
                    buttonView = DurakUiHelper.addButton(this, this, w * 3, 0, w * 4, DurakUiHelper.marginLarge, DurakUiHelper.tableLayout == 1 ? 7 : 8, R.drawable.but_1);
                    break;
                case 5:
                    // Toggle button plus a square button at the right edge
                    int buttonId;

                    // Maps the current connection mode to the button id shown first; any mode other
                    // than 1 to 3 falls back to 11.
                    switch (DurakUiHelper.connectionMode)
                        {
                        case 1:
                            buttonId = 12;
                            break;
                        case 2:
                            buttonId = 13;
                            break;
                        case 3:
                            buttonId = 14;
                            break;
                        default:
                            buttonId = 11;
                            break;
                        }

                    // With width 700, w 100, marginLarge 50 and border 10, the toggle spans 300 to
                    // 640 and the square id-3 button spans 650 to 700.
                    buttonView = DurakUiHelper.addButton(this, this, w * 3, 0, (float) (w * 4 - DurakUiHelper.marginLarge - border), DurakUiHelper.marginLarge, buttonId, R.drawable.but_2);
                    DurakUiHelper.addButton(this, this, width - DurakUiHelper.marginLarge, 0, DurakUiHelper.marginLarge, DurakUiHelper.marginLarge, 3, R.drawable.but_r);
                    break;
                default:
                    // menuMode 0 or unknown -> no controls
                    break;
                }
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tCo_", ex.getMessage());
            }
        }

    // Returns the current state of the mode-5 toggle button
    public int getSelectedMode()
        {
        try
            {
            // Outside mode 5, or when the toggle was never created, the result is 0; in mode 5 it
            // is the toggle's current value, which the code here only sets to 11 through 14.
            if (5 == mode && buttonView != null)
                return buttonView.getValue();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tCo_GB", ex.getMessage());
            }

        return 0;
        }

    // Handles button taps for the various sub-menus
    @Override
    public void onClick(View button, int id)
        {
        try
            {
            // Ids with no case here, such as 6, 9 and 10, do nothing.
            switch (id)
                {
                case 3:
                    // Forward to the board's handler
                    if (DurakUiHelper.gameBoard == null)
                        break;

                    // With no overlay open the tap is ignored.
                    if (DurakUiHelper.gameBoard.menuOverlay != null)
                        DurakUiHelper.gameBoard.menuOverlay.onClick(button, id);

                    break;
                case 4:
                    {
                    // Durak rules page (locale-specific URL)
                    String lang = "http://en.wikipedia.org/wiki/Durak";

                    // Starts from the English page and swaps in a localized one for the listed
                    // language codes; any other code keeps the English page.
                    switch (Strings.language)
                        {
                        case 1:
                            lang = "http://uk.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B5%D0%BD%D1%8C_%28%D0%BA%D0%B0%D1%80%D1%82%D0%B8%29";
                            break;
                        case 2:
                            lang = "http://be.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B0%D0%BD%D1%8C,_%D0%BA%D0%B0%D1%80%D1%82%D0%B0%D1%87%D0%BD%D0%B0%D1%8F_%D0%B3%D1%83%D0%BB%D1%8C%D0%BD%D1%8F";
                            break;
                        case 23:
                            lang = "http://sv.wikipedia.org/wiki/Durak";
                            break;
                        case 26:
                            lang = "http://ja.wikipedia.org/wiki/%E3%83%89%E3%82%A5%E3%83%A9%E3%83%BC%E3%82%AF";
                            break;
                        case 4:
                            lang = "http://ru.wikipedia.org/wiki/%D0%94%D1%83%D1%80%D0%B0%D0%BA_%28%D0%BA%D0%B0%D1%80%D1%82%D0%BE%D1%87%D0%BD%D0%B0%D1%8F_%D0%B8%D0%B3%D1%80%D0%B0%29";
                            break;
                        case 8:
                            lang = "http://et.wikipedia.org/wiki/Turakas";
                            break;
                        case 9:
                            lang = "http://fi.wikipedia.org/wiki/Durak_%28korttipeli%29";
                            break;
                        case 10:
                            lang = "http://fr.wikipedia.org/wiki/Durak";
                            break;
                        case 11:
                            lang = "http://de.wikipedia.org/wiki/Durak_%28Kartenspiel%29";
                            break;
                        case 16:
                            lang = "http://lv.wikipedia.org/wiki/C%C5%ABkas_%28k%C4%81r%C5%A1u_sp%C4%93le%29";
                            break;
                        case 17:
                            lang = "http://lt.wikipedia.org/wiki/Durnius_%28kort%C5%B3_%C5%BEaidimas%29";
                            break;
                        case 18:
                            lang = "http://nl.wikipedia.org/wiki/Doerak_%28kaartspel%29";
                            break;
                        case 19:
                            lang = "http://pl.wikipedia.org/wiki/Dure%C5%84";
                            break;
                        case 22:
                            lang = "http://es.wikipedia.org/wiki/Durak";
                            break;
                        }

                    // Hands the address to whatever app handles ACTION_VIEW; if none does,
                    // startActivity throws and the catch below only logs it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lang));
                    getContext().startActivity(intent);
                    }
                    break;
                case 5:
                    // Order matters: clearing the field first would pass null to removeView and
                    // leave the overlay attached to the board.
                    DurakUiHelper.gameBoard.removeView(DurakUiHelper.gameBoard.menuOverlay);
                    DurakUiHelper.gameBoard.menuOverlay = null;
                    DurakUiHelper.gameBoard.showStartOverlay();
                    break;
                case 7:
                    {
                    // Toggle the table layout setting and swap the button state
                    DurakUiHelper.tableLayout = 0;
                    // The cast expects an InfoTile for ids 7, 8 and 11 to 14; any other view
                    // throws here and is only logged.
                    InfoTile it = (InfoTile) button;
                    it.setValue(8);
                    }
                    break;
                case 8:
                    {
                    DurakUiHelper.tableLayout = 1;
                    InfoTile it = (InfoTile) button;
                    it.setValue(7);
                    }
                    break;
                // From 11 the toggle goes to 12 when getBuildType is 1, otherwise straight to 14.
                case 11:
                    // Next state depends on the build type
                    if (1 == DurakUiHelper.getBuildType())
                        {
                        InfoTile it = (InfoTile) button;
                        it.setValue(12);
                        }
                    else
                        {
                        InfoTile it = (InfoTile) button;
                        it.setValue(14);
                        }
                    break;
                // 13 returns to 11, closing the cycle 11, then 12 or 14, then 13, then 11 again
                // for the mode-5 toggle.
                case 13:
                    {
                    InfoTile it = (InfoTile) button;
                    it.setValue(11);
                    }
                    break;
                case 12:
                case 14:
                    {
                    InfoTile it = (InfoTile) button;
                    it.setValue(13);
                    }
                    break;
                }
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tCo_B", ex.getMessage());
            }
        }

    // Invalidates this view and its controls
    public void refresh()
        {
        try
            {
            // innerView exists only in modes 2 and 3 and buttonView only in 4 and 5, so each mode
            // refreshes at most one stored control plus this layout.
            if (innerView != null)
                innerView.invalidate();

            if (buttonView != null)
                buttonView.invalidate();

            invalidate();
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tCo_I", ex.getMessage());
            }
        }

    @Override
    public void onDraw(@NonNull Canvas canvas)
        {
        try
            {
            // Draw the caption for the current mode
            if (paint == null)
                {
                // Created once on the first draw; the caption baseline sits at baseSize plus the
                // button border, e.g. 40 + 10 = 50 px from the top.
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setColor(Color.rgb(255, 224, 176));
                paint.setTextSize(DurakUiHelper.baseSize);
                }

            // Stays empty for mode 0 or unknown modes, so drawText runs with nothing to show.
            String caption = "";

            switch (mode)
                {
                case 1:
                    // no caption in this mode
                    return;
                case 2:
                    caption = Strings.get(9);
                    break;
                case 3:
                    caption = Strings.get(61);
                    break;
                case 4:
                    caption = Strings.get(6);
                    break;
                case 5:
                    caption = Strings.get(10);
                    break;
                }

            canvas.drawText(caption, 0, DurakUiHelper.baseSize + DurakUiHelper.marginLarge / 5, paint);
            }
        catch (Throwable ex)
            {
            DurakUiHelper.logDebug("tCo_D", ex.getMessage());
            }
        }
    }
