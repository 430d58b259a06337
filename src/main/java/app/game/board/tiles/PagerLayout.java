/*
 * Shows a horizontal strip of full-size image pages inside a bordered frame and remembers which
 * page is chosen. The constructor builds a SnapScrollView holding a horizontal LinearLayout. After
 * a delay it fills the strip with background pages (mode 1) or set pages (mode 2), then jumps to
 * the page read from DurakUiHelper. When scrolling settles, snapToPage picks the nearest page from
 * the scroll offset and glides to it; in mode 1 it also writes the index back to
 * DurakUiHelper.backgroundType. currentPage is shared by the constructor's posted tasks and
 * snapToPage, all of which run on the main looper.
 */
package app.game.board.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.game.board.DurakUiHelper;
import app.game.board.R;

/**
 * Horizontal pager that snaps to the nearest page when scrolling ends.
 * Pages are added via drawBackground / drawSets after a 500ms / 1000ms
 * delay, then the view scrolls to the stored page.
 *
 * <p>Snap logic (pageWidth = M, current position X):
 *   <ul>
 *     <li>X &gt; 3.5M → page 4</li>
 *     <li>X &gt; 2.5M → page 3</li>
 *     <li>X &gt; 1.5M → page 2</li>
 *     <li>X &gt; 0.5M → page 1</li>
 *     <li>else         → page 0</li>
 *   </ul>
 *
 * <p>mode 1: background pages  mode 2: set pages
 */
public final class PagerLayout extends RelativeLayout implements DurakUiHelper.IntCallback {

    /** Current page (0..4). */
    public int currentPage;

    private SnapScrollView scrollView;
    private LinearLayout pageLayout;

    /**
     * The page size is whole pixels, because the constructor truncates it to int before storing
     * it, so currentPage * (int) pageWidth lands exactly on a page edge.
     */
    private float pageWidth = 0F;
    private float pageHeight = 0F;

    private final Rect clipBounds = new Rect();
    /**
     * Either 1 or 2. It picks the page content in the constructor, and only mode 1 saves the page
     * in snapToPage; any mode above 2 makes snapToPage return at once.
     */
    private int mode;

    public PagerLayout(float w, float h, int mode) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            setBackgroundColor(Color.TRANSPARENT);
            this.mode = mode;
            // The scroll container is offset by marginLarge / 4 and shrunk by marginLarge / 2,
            // which leaves a quarter margin on every side of this frame.
            pageWidth = (int) (w - DurakUiHelper.marginLarge / 2);
            pageHeight = (int) (h - DurakUiHelper.marginLarge / 2);

            // Horizontal scroll container, page-sized.
            scrollView = DurakUiHelper.addScrollContainer(this, this,
                    DurakUiHelper.marginLarge / 4f, DurakUiHelper.marginLarge / 4f,
                    pageWidth, pageHeight);
            pageLayout = DurakUiHelper.addLinearLayout(scrollView, pageHeight, false);

            switch (mode) {
                case 1: // background pages
                    currentPage = DurakUiHelper.backgroundType;
                    // Four background pages exist (indices 0..3), so an out-of-range stored value
                    // falls back to page 1.
                    if (currentPage < 0 || currentPage > 3) {
                        currentPage = 1;
                    }

                    // The pages are added only after this delay, and the scroll to the stored page
                    // waits until they are present.
                    new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            try {
                                drawBackground();
                                pageLayout.requestLayout();
                                pageLayout.computeScroll();

                                // Page 0 needs no scroll because the strip starts there.
                                if (currentPage > 0) {
                                    // Posted again so the scroll runs after the layout that
                                    // requestLayout queued; a HorizontalScrollView clamps scrollTo
                                    // to its child's width, and that width is zero before the new
                                    // pages are laid out.
                                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            try {
                                                scrollView.scrollTo(currentPage * (int) pageWidth, 0);
                                            } catch (Throwable tr) {
                                                DurakUiHelper.logDebug("tS_8", tr.getMessage());
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable tr) {
                                DurakUiHelper.logDebug("tS_7", tr.getMessage());
                            }
                        }
                    }, 500L);
                    break;

                case 2: // set pages
                    currentPage = DurakUiHelper.cardBackType;
                    // Three set pages exist (0..2), so anything else falls back to page 0; this
                    // strip is filled 500 ms later than the background strip.
                    if (currentPage < 0 || currentPage >= 3) {
                        currentPage = 0;
                    }

                    new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            try {
                                drawSets();
                                pageLayout.requestLayout();
                                pageLayout.computeScroll();

                                if (currentPage > 0) {
                                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            try {
                                                scrollView.scrollTo(currentPage * (int) pageWidth, 0);
                                            } catch (Throwable tr) {
                                                DurakUiHelper.logDebug("tS_6", tr.getMessage());
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable tr) {
                                DurakUiHelper.logDebug("tS_5", tr.getMessage());
                            }
                        }
                    }, 1000L);
                    break;
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tS_", tr.getMessage());
        }
    }

    private void drawBackground() {
        try {
            // Page 0 is a solid-colour bitmap created here at page size, and the three background
            // drawables follow it, one page each in order.
            Bitmap pageBitmap = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.RGB_565);
            pageBitmap.eraseColor(-16752640);

            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, 0, pageBitmap, false);
            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, R.drawable.bg1, null, false);
            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, R.drawable.bg2, null, false);
            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, R.drawable.bg3, null, false);
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tS_B", tr.getMessage());
        }
    }

    private void drawSets() {
        try {
            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, R.drawable.set_a, null, false);
            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, R.drawable.set_b, null, false);
            DurakUiHelper.addImageView(pageLayout, 0F, 0F, pageWidth, pageHeight, R.drawable.set_c, null, false);
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tS_D", tr.getMessage());
        }
    }

    /**
     * Receives the settled horizontal offset. Example with pageWidth 300: scrollX 500 passes 1.5 x
     * 300 = 450 but not 750, so currentPage becomes 2 and the strip glides to 600. A scrollX of
     * 140 is under 150, so the strip returns to 0.
     */
    @Override
    public void snapToPage(int scrollX) {
        try {
            if (mode > 2) {
                return;
            }

            // The thresholds are checked from the highest down, so the first match is the nearest
            // page; each cut point sits halfway between two page edges.
            if ((double) scrollX > (double) pageWidth * 3.5D) {
                currentPage = 4;
                scrollView.smoothScrollTo((int) pageWidth * 4, 0);
            } else if ((double) scrollX > (double) pageWidth * 2.5D) {
                currentPage = 3;
                scrollView.smoothScrollTo((int) pageWidth * 3, 0);
            } else if ((double) scrollX > (double) pageWidth * 1.5D) {
                currentPage = 2;
                scrollView.smoothScrollTo((int) pageWidth * 2, 0);
            } else if ((double) scrollX > (double) pageWidth * 0.5D) {
                currentPage = 1;
                scrollView.smoothScrollTo((int) pageWidth, 0);
            } else {
                currentPage = 0;
                scrollView.smoothScrollTo(0, 0);
            }

            // Only background mode writes the choice to shared state, and its range check repeats
            // the constructor's fallback to 1.
            if (1 == mode) {
                DurakUiHelper.backgroundType = currentPage;
                if (DurakUiHelper.backgroundType < 0 || DurakUiHelper.backgroundType > 3) {
                    DurakUiHelper.backgroundType = 1;
                }
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tS_SC", tr.getMessage());
        }
    }

    /**
     * Paints only the frame border over the whole view; the pages themselves come from the child
     * image views.
     */
    @Override
    public void onDraw(Canvas c) {
        try {
            DurakUiHelper.drawTableBorder(0F, 0F, getWidth(), getHeight(), c, clipBounds);
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tS_D", tr.getMessage());
        }
    }
}
