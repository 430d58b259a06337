package app.game.board.popups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.game.board.DurakUiHelper;
import app.game.board.R;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.Strings;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Promotional panel.
 * Displays an icon or banner, description text, a "cancel" button, and a
 * link button that opens the promoted link.
 *
 * <p>Display variants are selected via {@code displayMode}:
 * <ul>
 *   <li>0 -- icon + scrollable text + two buttons</li>
 *   <li>1 -- banner image with rotated text + two buttons</li>
 *   <li>2 -- text + two buttons; the icon is downloaded in the background</li>
 *   <li>3 -- only a border is drawn (on wide screens)</li>
 * </ul>
 */
public final class PromoView extends SlidePanel {

    // ---- Fields ----

    /** Promotional icon image (passed in for variant 0, downloaded for variant 2). */
    private Bitmap icon = null;

    /** Promotional banner image (passed in via constructor in variant 1). */
    private Bitmap banner = null;

    /** Link button tile; opens {@link #playUrl} when tapped. */
    private InfoTile linkButton = null;

    /** Panel width in pixels. */
    private float width = 0F;

    /** Panel height in pixels. */
    private float height = 0F;

    /** Computed unit size: {@code width / 9}. */
    private float unit = 0F;

    /** Computed padding: {@code (int)(8 * density)}. */
    private float padding = 0F;

    /** Display variant: 0 = icon, 1 = banner image, 2 = downloaded icon, 3 = border only. */
    private int displayMode = 0;

    /** The link opened by the link button. */
    private String playUrl = "";

    // ---- Constructor ----

    /**
     * Creates a promo panel. Only variant 2 builds its layout here and
     * downloads its icon from the server.
     *
     * @param mode display variant.
     */
    public PromoView(int mode) {
        // Width and height are read once here, so every layout value below depends on the panel
        // size the superclass has set by this point.
        super(4);
        try {
            this.width = getWidth();
            this.height = getHeight();
            // All positions are multiples of this unit; for a 900 px wide panel the unit is 100
            // px.
            this.unit = (this.width / 9.0F);
            this.padding = ((int) (DurakUiHelper.density * 8.0F));
            this.displayMode = mode;

            // Only variant 2 builds its layout here. The other variants get theirs from the
            // four-argument constructor, which runs this one first.
            if (mode == 2) {
                DurakUiHelper.addTextView(this, this.unit * 3.0F, this.unit, this.unit * 5.0F, this.unit * 2.0F, Strings.get(39), 0, true);

                DurakUiHelper.addButton(this, this, this.unit * 3.0F, this.height - this.unit - DurakUiHelper.marginLarge,
                        (float) (this.unit * 2.5D - DurakUiHelper.marginLarge / 10), DurakUiHelper.marginLarge, 24, R.drawable.but_1);

                // playUrl is still empty inside this constructor, so this button always gets label
                // 1 rather than 21 here.
                this.linkButton = DurakUiHelper.addButton(this, this, (float) (this.unit * 5.5D + DurakUiHelper.marginLarge / 10), this.height - this.unit - DurakUiHelper.marginLarge,
                        (float) (this.unit * 2.5D - DurakUiHelper.marginLarge / 10), DurakUiHelper.marginLarge, this.playUrl.length() > 0 ? 21 : 1, R.drawable.but_2);

                // Fetch the promotional icon from the server.
                new Thread() {
                    public void run() {
                        // The icon file name depends on the build type, so each build fetches its
                        // own image.
                        String iconUrl = DurakUiHelper.getBuildType() == 1 ? "ico_ch_king.png" : "ico_pi_king.png";

                        InputStream input = null;
                        try {
                            URL url = new URL("http://" + DurakUiHelper.secondaryHost + "/adv/" + iconUrl);
                            URLConnection connection = url.openConnection();
                            connection.setDoInput(true);
                            input = connection.getInputStream();
                            // The icon field is written from the background thread. onDraw only
                            // shows it after the posted invalidate below runs.
                            PromoView.this.icon = BitmapFactory.decodeStream(input);

                            // Must post invalidate() to the main thread because
                            // the background thread cannot touch the UI directly.
                            new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    try {
                                        PromoView.this.invalidate();
                                    } catch (Throwable error) {
                                        DurakUiHelper.logDebug("dM_3", error.getMessage());
                                    }
                                }
                            });
                        } catch (Throwable error) {
                            DurakUiHelper.logDebug("dM_2", error.getMessage());
                        } finally {
                            // The stream is closed on both success and failure. Close errors are
                            // ignored so they cannot hide the outcome already logged.
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }.start();
            }
        } catch (Throwable error) {
            DurakUiHelper.logDebug("dm_", error.getMessage());
        }
    }

    // ---- Constructor (variants 0, 1 -- with pre-fetched bitmap) ----

    /**
     * Creates a promo panel with a pre-fetched bitmap (either an icon or a
     * banner, depending on {@code displayMode}).
     *
     * <p>For variant 0: the {@code img} parameter is used as the icon.
     * <br>For variant 1: the {@code img} parameter is used as a full banner.
     *
     * @param displayMode Display variant (0 = icon, 1 = banner).
     * @param img      Pre-fetched bitmap for icon or banner.
     * @param desc     Description text to display.
     * @param playUrl  Link opened by the link button.
     */
    public PromoView(int displayMode, Bitmap img, String desc, String playUrl) {
        // Runs the one-argument constructor first, so width, unit and padding are already set.
        // With mode 2 that constructor also builds the variant 2 layout, and this constructor adds
        // nothing more.
        this(displayMode);
        try {
            // This must be set before the buttons are built, because the link button label (21 or
            // 1) is picked from whether the link is empty.
            this.playUrl = playUrl;

            if (this.displayMode == 0) {
                // Large variant: icon on the left, description to the right.
                this.icon = img;
                TextView textView = new TextView(getContext());
                // The text is 5.5 units wide, matching the scroll view it is placed in.
                textView.setLayoutParams(new FrameLayout.LayoutParams((int) (this.unit * 5.5D), ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setText(desc);
                textView.setTextColor(-8016); // orange-ish
                textView.setTypeface(Typeface.DEFAULT);
                // The size is given in dp units, so dividing the pixel size by density keeps the
                // on-screen size equal to baseSize pixels.
                textView.setTextSize(1, DurakUiHelper.baseSize / DurakUiHelper.density);
                DurakUiHelper.addScrollView(this, this.unit * 3.0F, this.unit, this.unit * 5.5F, (float) (this.height - (this.unit * 1.5D) - DurakUiHelper.marginLarge)).addView(textView);
                DurakUiHelper.addButton(this, this, this.unit, this.height - this.unit / 2.0F - DurakUiHelper.marginLarge,
                        this.unit * 3.6F, DurakUiHelper.marginLarge, 24, R.drawable.but_1);
                this.linkButton = DurakUiHelper.addButton(this, this, this.unit * 4.9F, this.height - this.unit / 2.0F - DurakUiHelper.marginLarge,
                        this.unit * 3.6F, DurakUiHelper.marginLarge, this.playUrl.length() > 0 ? 21 : 1, R.drawable.but_2);
            } else if (this.displayMode == 1) {
                // Banner variant: rotated TextView on the left, banner image on
                // the right. The TextView is rotated 270 degrees to read
                // vertically.
                this.banner = img;
                // The width and height are passed swapped, and the view is positioned at its
                // bottom-left. With a top-left pivot, the 270 degree turn below stands it upright
                // along the left edge.
                TextView textView = DurakUiHelper.addTextView(this, this.unit / 3.0F, this.height - this.unit / 2.0F - DurakUiHelper.marginLarge - this.padding / 2.0F,
                        (float) (this.height - (this.unit * 1.5D) - DurakUiHelper.marginLarge - (this.padding / 2.0F)), this.unit, desc, 1, true);
                // The text height is two thirds of the third of a unit that sits beside the
                // banner, converted to dp.
                textView.setTextSize(1, (this.unit / 3.0F * 2.0F) / DurakUiHelper.density);
                textView.setPivotX(0.0F);
                textView.setPivotY(0.0F);
                textView.setRotation(270.0F);

                DurakUiHelper.addButton(this, this, this.unit * 1.5F, this.height - this.unit / 2.0F - DurakUiHelper.marginLarge,
                        this.unit * 3.4F, DurakUiHelper.marginLarge, 24, R.drawable.but_1);
                this.linkButton = DurakUiHelper.addButton(this, this, this.unit * 5.1F, this.height - this.unit / 2.0F - DurakUiHelper.marginLarge,
                        this.unit * 3.4F, DurakUiHelper.marginLarge, this.playUrl.length() > 0 ? 21 : 1, R.drawable.but_2);
            }
        } catch (Throwable error) {
            DurakUiHelper.logDebug("dm_mi", error.getMessage());
        }
    }

    // ---- Link opening ----

    /**
     * Opens the link with {@code Intent.ACTION_VIEW}. If that fails, opens
     * the Google Play web page built from the link without its first 9
     * characters.
     */
    private void openLink() {
        try {
            if ((this.displayMode == 0 || this.displayMode == 1 || this.displayMode == 2)) {
                // An empty link, or one with no scheme before "://", does nothing when tapped.
                if (this.playUrl.length() == 0) return;
                if (this.playUrl.indexOf("://") <= 0) return;
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.playUrl)));
                    // The log records the link without its scheme and the "://".
                    DurakUiHelper.sendLogAsync("link", "dm_ob_1", this.playUrl.substring(this.playUrl.indexOf("://") + 3));
                } catch (Throwable error) {
                    try {
                        // Fall back to the Play Store web page, dropping the
                        // first 9 characters of the link.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/" + this.playUrl.substring(9))));
                        DurakUiHelper.sendLogAsync("link", "dm_ob_2", this.playUrl.substring(this.playUrl.indexOf("://") + 3));
                    } catch (Throwable retryError) {
                        DurakUiHelper.logDebug("dm_dc2", retryError.getMessage());
                    }
                }
            }
        } catch (Throwable error) {
            DurakUiHelper.logAdvert("dm_dc", error.getMessage());
        }
    }

    // ---- Click handling ----

    @Override
    public void onClick(View view, int i) {
        try {
            // Only the link button opens the link. Every other tap, including the cancel button,
            // slides the table's middle-left panel closed.
            if (this.linkButton == view) {
                openLink();
            } else if (DurakUiHelper.gameBoard != null && DurakUiHelper.gameBoard.promoOverlay != null) {
                DurakUiHelper.gameBoard.promoOverlay.slide(false);
            }
        } catch (Throwable error) {
            DurakUiHelper.logAdvert("dm_b", error.getMessage());
        }
    }

    // ---- Drawing ----

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if ((this.displayMode == 0 || this.displayMode == 1 || this.displayMode == 2)) {
                // Draw the promotional icon in the top-left corner.
                if (this.icon != null) {
                    // The icon fills a square from 1 to 2.5 units on both axes, scaled to fit
                    // whatever size the bitmap has.
                    this.bounds.set((int) this.unit, (int) this.unit, (int) (this.unit * 2.5D), (int) (this.unit * 2.5D));
                    canvas.drawBitmap(this.icon, (Rect) null, this.bounds, null);
                }
                // Draw the promotional banner image with a border.
                if (this.banner != null) {
                    this.bounds.set((int) (this.unit * 1.5D + this.padding), (int) (this.unit + this.padding),
                            (int) (this.width - (this.unit / 2.0F) - this.padding),
                            (int) (this.height - (this.unit / 2.0F) - DurakUiHelper.marginLarge - this.padding / 2.0F - this.padding));
                    // fitRect keeps the banner's aspect ratio inside the padded area. The border
                    // is then drawn one padding outside that area.
                    canvas.drawBitmap(this.banner, (Rect) null, DurakUiHelper.fitRect(this.bounds, this.banner.getWidth(), this.banner.getHeight()), null);
                    DurakUiHelper.drawTableBorder(this.unit * 1.5F, this.unit, this.width - this.unit / 2.0F,
                            this.height - this.unit / 2.0F - DurakUiHelper.marginLarge - this.padding / 2.0F, canvas, this.bounds);
                }
            } else if (this.displayMode == 3 && this.width > 320.0F * DurakUiHelper.density) {
                DurakUiHelper.drawTableBorder(this.unit / 2.0F, this.unit / 2.0F, this.width - this.unit / 2.0F, this.height - this.unit / 2.0F, canvas, this.bounds);
            }
        } catch (Throwable error) {
            DurakUiHelper.logAdvert("dm_d", error.getMessage());
        }
    }
}
