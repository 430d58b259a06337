package app.game.board.tiles;

import android.view.View;
import android.widget.HorizontalScrollView;

import app.game.board.DurakUiHelper;

/**
 * Horizontal scroll container that reports the end of scrolling.
 * Detects scroll end via a 100ms idle timer and fires
 * {@link DurakUiHelper.IntCallback#snapToPage(int)} on the listener.
 */
public class SnapScrollView extends HorizontalScrollView {

    /** Sentinel value meaning "no scroll event seen". */
    private long lastScrollTime = -1L;

    private int scrollX = 0;
    private View listener;

    public SnapScrollView(View listener) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            this.listener = listener;
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tSh_", tr.getMessage());
        }
    }

    /** Passes the last scroll position to the listener. */
    private void dispatchScrollEnd() {
        try {
            // The listener must implement IntCallback, or the cast throws and the end of the
            // scroll is only logged.
            if (listener != null) {
                ((DurakUiHelper.IntCallback) listener).snapToPage(scrollX);
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tSh_E", tr.getMessage());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        try {
            super.onScrollChanged(l, t, oldl, oldt);
            scrollX = l;

            // First scroll tick? Start the 200ms idle checker.
            if (lastScrollTime == -1L) {
                // Only the first tick of a scroll schedules the checker; later ticks just refresh
                // the timestamp, so one checker runs per gesture.
                postDelayed(new ScrollIdleChecker(), 200L);
            }
            lastScrollTime = System.currentTimeMillis();
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tSh_C", tr.getMessage());
        }
    }

    /** Fires {@link #dispatchScrollEnd} once the user has stopped scrolling. */
    private class ScrollIdleChecker implements Runnable {
        @Override
        public void run() {
            try {
                // Still scrolling? Re-check in 100ms.
                if (System.currentTimeMillis() - lastScrollTime > 100L) {
                    lastScrollTime = -1L;
                    dispatchScrollEnd();
                } else {
                    postDelayed(this, 100L);
                }
            } catch (Throwable tr) {
                DurakUiHelper.logDebug("tSh_H", tr.getMessage());
            }
        }
    }
}
