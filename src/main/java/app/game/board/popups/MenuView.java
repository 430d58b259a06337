package app.game.board.popups;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.game.board.DurakUiHelper;
import app.game.board.tiles.GameMenuLayout;
import app.game.board.tiles.PagerLayout;
import app.game.board.tiles.PhotoFieldView;
import app.game.board.tiles.SuitButtonView;

/**
 * Main menu / settings panel.
 *
 * <p>Contains a column of option rows, an input field, a pager that selects
 * the card design, and two SuitButtonView indicators, all inside a
 * scrollable layout.
 *
 * <p>When the user taps the confirm button (index 3) within this panel, it
 * validates the input, applies the selected card design, and launches
 * the game.
 */
public final class MenuView extends SlidePanel {

	// ---- Views (widgets created inside the scroll view) ----
    private PhotoFieldView inputField;
    private PagerLayout backSelector;
    private SuitButtonView indicatorTop;
    private SuitButtonView indicatorBottom;
    private GameMenuLayout option1;
    private GameMenuLayout option2;
    private GameMenuLayout option3;
    private GameMenuLayout option4;

    // ---- Constructor ----
    public MenuView() {
        super(1);
        try {
            // Inset by one unit on the sides and top; the height shrinks
            // by 1.5 units.
            float unitDimension = getWidth() / 9.0F;
            float panelWidth   = getWidth() - unitDimension * 2.0F;
            float panelHeight  = (float) (getHeight() - unitDimension * 1.5D);

            // For a 900 px wide panel, the unit is 100 px and the scroll area is 700 px wide,
            // starting 100 px in from the left and top.
            ScrollView scrollView   = DurakUiHelper.addScrollView(this, unitDimension, unitDimension, panelWidth, panelHeight);
            LinearLayout contentLayout    = DurakUiHelper.addLinearLayout(scrollView, panelWidth, true);

            // Option rows; the first one is not kept.
            DurakUiHelper.addPanel(contentLayout, panelWidth, DurakUiHelper.marginLarge * 1.2F, 1);
            option1   = DurakUiHelper.addPanel(contentLayout, panelWidth, DurakUiHelper.marginLarge * 1.2F, 2);
            this.option2        = DurakUiHelper.addPanel(contentLayout, panelWidth, DurakUiHelper.marginLarge * 1.2F, 3);
            this.option3        = DurakUiHelper.addPanel(contentLayout, panelWidth, DurakUiHelper.marginLarge * 1.2F, 4);
            this.option4        = DurakUiHelper.addPanel(contentLayout, panelWidth, DurakUiHelper.marginLarge * 2.0F, 5);

            // ---- Input area ----
            float inputWidth  = unitDimension * 7.0F; // 7 units wide
            float inputHeight = unitDimension * 3.0F; // 3 units tall
            this.inputField      = new PhotoFieldView(inputWidth, inputHeight);
            contentLayout.addView(this.inputField);

            // Name/pager row
            RelativeLayout pagerBar = DurakUiHelper.addRelativeLayout(contentLayout, inputWidth,
                    inputHeight - DurakUiHelper.marginLarge / 5.0F, false);
            DurakUiHelper.addPager(pagerBar, 0.0F, inputHeight - DurakUiHelper.marginLarge / 5.0F,
                    inputHeight - DurakUiHelper.marginLarge / 5.0F, 1);
            // Pager selects the card design
            this.backSelector = DurakUiHelper.addPager(pagerBar, inputHeight, unitDimension * 4.0F,
                    inputHeight - DurakUiHelper.marginLarge / 5.0F, 2);

            // ---- SuitButtonView indicators ----
            DurakUiHelper.addHorizontalLayout(contentLayout, DurakUiHelper.marginLarge);
            this.indicatorTop = new SuitButtonView(inputWidth, inputHeight, 1);
            contentLayout.addView(this.indicatorTop);
            // The gap between the two indicators is 2 dp.
            DurakUiHelper.addHorizontalLayout(contentLayout, DurakUiHelper.density * 2.0F);
            this.indicatorBottom = new SuitButtonView(inputWidth, inputHeight, 2);
            contentLayout.addView(this.indicatorBottom);
        } catch (Throwable error) {
            DurakUiHelper.logDebug("dO_", error.getMessage());
        }
    }

    // ---- Click handling ----

    @Override
    public void onClick(View view, int index) {
        try {
            if (index == 3) {
                String name = this.inputField.sanitizeInput();
                // The name is stored even when it is empty. The empty case then only shows message
                // 49 and does not start the game.
                DurakUiHelper.userName = name;
                if (name.length() == 0) {
                    DurakUiHelper.showMessageById(49, 1);
                    return;
                }
                // The background is reloaded on every confirm, whether or not the card back
                // changes.
                DurakUiHelper.loadBackground(getContext().getResources());

                // If the pager selected a different card back design, reload.
                int backType = this.backSelector.currentPage;
                // Only pages 0 to 2 are valid card back designs. Any other page leaves the current
                // back in place.
                if (DurakUiHelper.cardBackType != backType && backType >= 0 && backType < 3) {
                    DurakUiHelper.cardBackType = this.backSelector.currentPage;
                    DurakUiHelper.loadCardBack(getContext().getResources());
                    // Reset all card bitmaps so they get redrawn with new back
                    for (int i = 0; i < 36; i++) {
                        DurakUiHelper.cards[i].loadBitmap(null);
                    }
                }
                // The fifth option row supplies the mode that starts the game.
                DurakUiHelper.gameBoard.showGameOverlay(this.option4.getSelectedMode());
            }
        } catch (Throwable error) {
            DurakUiHelper.logDebug("dO_B", error.getMessage());
        }
    }

    // ---- Refresh contents ----

    @Override
    public void onShow() {
        // The null checks cover the case where the constructor failed partway and left some
        // widgets unset.
        try {
            if (this.option1 != null) this.option1.refresh();
            if (this.option2 != null) this.option2.refresh();
            if (this.option3 != null) this.option3.refresh();
            if (this.option4 != null) this.option4.refresh();
            if (this.inputField != null) this.inputField.invalidate();
            if (this.indicatorTop != null) this.indicatorTop.updateLabel();
            if (this.indicatorBottom != null) this.indicatorBottom.updateLabel();
        } catch (Throwable error) {
            DurakUiHelper.logDebug("dO_I", error.getMessage());
        }
    }
}
