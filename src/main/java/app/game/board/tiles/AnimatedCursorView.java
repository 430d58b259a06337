package app.game.board.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;

import app.game.board.DurakUiHelper;
import app.game.board.R;

/**
 * Animated cursor that cycles through 8 frames, one every 300 ms,
 * while animation is switched on.
 */
public final class AnimatedCursorView extends PositionedView {

    private Bitmap frame1 = null;
    private Bitmap frame2 = null;
    private Bitmap frame3 = null;
    private Bitmap frame4 = null;
    private Bitmap frame5 = null;
    private Bitmap frame6 = null;
    private Bitmap frame7 = null;
    private Bitmap frame8 = null;

    /** 0 = idle, 1-8 = current animation frame. */
    private volatile int frameIndex = 0;
    private boolean animating = false;
    /** The worker of the current start; a worker that is no longer this one ends. */
    private volatile Thread worker = null;

    public AnimatedCursorView(float x, float y, float w, float h) {
        super(DurakUiHelper.gameBoard.getContext(), null, x, y, w, h);
        try {
            bounds.set(0, 0, (int) w, (int) h);
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tPr_", tr.getMessage());
        }
    }

    public synchronized void setAnimating(boolean on) {
        if (on) {
            // Repeated calls with true return here, so only one worker thread runs per start.
            if (animating) {
                return;
            }
            animating = true;
            frameIndex = 1;

            // The loop keeps going while frameIndex is 1..8 and it is the current worker, so setting
            // the index to 0 from either thread, or a new start, is what ends the worker; the
            // animating flag alone does not stop it.
            worker = new Thread() {
                public void run() {
                    try {
                        while (worker == this && frameIndex >= 1 && frameIndex <= 8) {
                            // invalidate must run on the main looper, so each tick posts a redraw
                            // instead of calling it from the worker thread.
                            new Handler(getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    try {
                                        invalidate();
                                    } catch (Throwable tr) {
                                        // A failed redraw sets the index to 0, which ends the
                                        // worker loop on its next check.
                                        frameIndex = 0;
                                        DurakUiHelper.logDebug("tPr_O3", tr.getMessage());
                                    }
                                }
                            });

                            try {
                                Thread.sleep(300);
                            } catch (Throwable tr) {
                            }

                            // The frameIndex > 0 test, made under the lock that a stop takes, keeps
                            // a stop that landed during the sleep from being undone by the
                            // increment; otherwise 0 would become 1 and the loop would never end.
                            synchronized (AnimatedCursorView.this) {
                                if (worker == this && frameIndex > 0 && ++frameIndex > 8) {
                                    frameIndex = 1;
                                }
                            }
                        }
                    } catch (Throwable tr) {
                        DurakUiHelper.logDebug("tPr_O2", tr.getMessage());
                    }
                }
            };
            worker.start();
        } else {
            if (!animating) {
                return;
            }
            animating = false;
            frameIndex = 0;
            worker = null;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas c) {
        try {
            // The eight frames are decoded once, on the first draw, and kept for later draws.
            if (frame1 == null) {
                frame1 = BitmapFactory.decodeResource(getResources(), R.drawable.cur1);
                frame2 = BitmapFactory.decodeResource(getResources(), R.drawable.cur2);
                frame3 = BitmapFactory.decodeResource(getResources(), R.drawable.cur3);
                frame4 = BitmapFactory.decodeResource(getResources(), R.drawable.cur4);
                frame5 = BitmapFactory.decodeResource(getResources(), R.drawable.cur5);
                frame6 = BitmapFactory.decodeResource(getResources(), R.drawable.cur6);
                frame7 = BitmapFactory.decodeResource(getResources(), R.drawable.cur7);
                frame8 = BitmapFactory.decodeResource(getResources(), R.drawable.cur8);
            }

            Bitmap frame;
            switch (frameIndex) {
                case 1: frame = frame1; break;
                case 2: frame = frame2; break;
                case 3: frame = frame3; break;
                case 4: frame = frame4; break;
                case 5: frame = frame5; break;
                case 6: frame = frame6; break;
                case 7: frame = frame7; break;
                case 8: frame = frame8; break;
                // Index 0 (idle) draws nothing, which is how stopping hides the cursor.
                default: return;
            }

            if (frame != null) {
                c.drawBitmap(frame, null, bounds, null);
            }
        } catch (Throwable tr) {
            DurakUiHelper.logDebug("tPr_D", tr.getMessage());
        }
    }
}
