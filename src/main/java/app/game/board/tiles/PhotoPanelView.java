/*
 * Shows the player's picture in a square tile and, when opened, widens into a horizontal picker of
 * both avatars and up to twenty gallery images. The picture lives in foto.png in the app files
 * directory: savePhoto writes or deletes it on a worker thread, reloads it into the photo field
 * and posts a redraw. setExpanded animates the width from a background thread by posting layout
 * changes, then on the UI thread either fills the picker or saves the chosen picture. Touches on
 * cells and on the tile itself go back to the parent's setPhoto, which decides the next state.
 */
package app.game.board.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.game.board.DurakUiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class PhotoPanelView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Public because PhotoFieldView reads it; it switches at the start of a transition, before the
     * width animation finishes.
     */
    public boolean expanded = false;

    private final Rect bounds = new Rect();
    private PhotoFieldView parentView = null;
    /**
     * Written by the worker thread in savePhoto and read by onDraw; null makes onDraw fall back to
     * an avatar.
     */
    private Bitmap photo = null;

    public PhotoPanelView(final PhotoFieldView parentView, float size) {
        super(DurakUiHelper.gameBoard.getContext());
        try {
            setX(0F);
            setY(0F);
            setLayoutParams(new RelativeLayout.LayoutParams((int)size, (int)size));
            // layout sets the size at once, so getHeight is already valid when savePhoto scales
            // the stored file.
            layout(0, 0, (int)size, (int)size);
            setBackgroundColor(0);
            this.parentView = parentView;
            // With null, savePhoto neither writes nor deletes; it only loads any picture stored
            // earlier.
            savePhoto(null);
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tP_", e.getMessage());
        }
    }

    /**
     * Sizes cells from the tile's own height: with height 290 and marginLarge 50 each cell is 265
     * square, and the scroll row spans the parent's width minus 25, offset 12.5 from the top left.
     * Every cell gets this view as its touch listener.
     */
    private void populateGallery() {
        try {
            int panelWidth = ((ViewGroup)getParent()).getWidth() - DurakUiHelper.marginLarge / 2;
            int cellSize = getHeight() - DurakUiHelper.marginLarge / 2;
            float margin = DurakUiHelper.marginLarge / 4F;
            SnapScrollView row = DurakUiHelper.addScrollContainer(this, null,
                    margin, DurakUiHelper.marginLarge / 4F, panelWidth, (float)cellSize);
            LinearLayout images = DurakUiHelper.addLinearLayout(row, (float)cellSize, false);
            // The two avatars always come first, ahead of any gallery image.
            DurakUiHelper.addImageView(images, 0F, 0F, (float)cellSize, (float)cellSize,
                    0, DurakUiHelper.maleAvatar, false).setOnTouchListener(this);
            DurakUiHelper.addImageView(images, 0F, 0F, (float)cellSize, (float)cellSize,
                    0, DurakUiHelper.femaleAvatar, false).setOnTouchListener(this);
            ArrayList<String> gallery = DurakUiHelper.listGalleryImages();
            int galleryCount = gallery.size();
            // At most twenty gallery files are loaded; one that fails or loads as null is skipped
            // without stopping the rest.
            for (int i = 0; i < galleryCount && i < 20; i++) {
                try {
                    Bitmap tile = DurakUiHelper.loadScaledFile(
                            gallery.get(i), cellSize, cellSize);
                    if (tile != null) {
                        DurakUiHelper.addImageView(images,
                                0F, 0F, (float)cellSize, (float)cellSize, 0, tile, false).setOnTouchListener(this);
                    }
                } catch (Throwable e2) {
                    // skip
                }
            }
            images.requestLayout();
            images.computeScroll();
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tP_SI", e.getMessage());
        }
    }

    /**
     * Runs on a new thread so file writing and decoding stay off the UI thread, which is why the
     * redraw is posted to the main looper at the end.
     */
    private void savePhoto(final Bitmap photo) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Avatars are checked by reference: picking one removes the stored photo so
                    // the drawn avatar follows the gender flag.
                    if (photo != null
                            && photo != DurakUiHelper.maleAvatar
                            && photo != DurakUiHelper.femaleAvatar) {
                        // Any other bitmap is written as PNG, replacing the stored file; the
                        // stream is closed in finally even if compress fails.
                        FileOutputStream out = null;
                        try {
                            File dest = new File(getContext().getFilesDir(), "foto.png");
                            out = new FileOutputStream(dest);
                            photo.compress(Bitmap.CompressFormat.PNG, 90, out);
                        } catch (Throwable e) {
                            DurakUiHelper.logDebug("tP_SP2", e.getMessage());
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    } else if (photo != null) {
                        File stored = new File(getContext().getFilesDir(), "foto.png");
                        if (stored.exists()) {
                            stored.delete();
                        }
                        PhotoPanelView.this.photo = null;
                    }
                    // Reloads after every branch, scaled to the tile height minus half of
                    // marginLarge, so a null argument or a failed write leaves whatever file was
                    // already stored on screen.
                    File stored = new File(getContext().getFilesDir(), "foto.png");
                    if (stored.exists()) {
                        int size = getHeight() - DurakUiHelper.marginLarge / 2;
                        PhotoPanelView.this.photo = DurakUiHelper.loadScaledFile(
                                stored.getAbsolutePath(), size, size);
                    }
                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                invalidate();
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                } catch (Throwable e) {
                    DurakUiHelper.logDebug("tP_SP", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * A call that matches the current state returns at once, so a repeated call does not restart
     * the animation or the save.
     */
    public void setExpanded(final Bitmap photo, boolean expanded) {
        try {
            if (expanded == this.expanded) {
                return;
            }
            // Clearing children drops the picker cells when closing; expanded is then set before
            // the worker starts, so touches and draws see the new state at once.
            removeAllViews();
            this.expanded = expanded;
            // Both sizes are read on the UI thread before the worker starts.
            final int panelHeight = getHeight();
            final int fieldWidth = parentView.getWidth();
            new Thread() {
                @Override
                public void run() {
                    try {
                        int i = PhotoPanelView.this.expanded ? panelHeight : fieldWidth;
                        // Width steps by half the tile height every 30 ms. Opening with height 290
                        // and field width 700 posts 290, 435 and 580 before 725 ends the loop;
                        // closing posts 700, 555 and 410 before 265 does. The height must be at
                        // least 2, or the step is zero and the loop does not end.
                        while (PhotoPanelView.this.expanded ? i < fieldWidth : i > panelHeight) {
                            final int frameWidth = i;
                            new Handler(getContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    try {
                                        setLayoutParams(new RelativeLayout.LayoutParams(frameWidth, panelHeight));
                                    } catch (Throwable e) {
                                        DurakUiHelper.logDebug("tP_SM4", e.getMessage());
                                    }
                                }
                            });
                            try {
                                Thread.sleep(30L);
                            } catch (Throwable ignored) {
                            }
                            i += PhotoPanelView.this.expanded ? panelHeight / 2 : -(panelHeight / 2);
                        }
                        // The exact final size is posted after the steps; only then is the picker
                        // filled, once the tile spans the field, or the photo saved on closing.
                        new Handler(getContext().getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    setLayoutParams(new RelativeLayout.LayoutParams(
                                            PhotoPanelView.this.expanded ? fieldWidth : panelHeight, panelHeight));
                                    if (PhotoPanelView.this.expanded) {
                                        populateGallery();
                                    } else {
                                        // photo may be null here, in which case savePhoto only
                                        // reloads the stored file.
                                        savePhoto(photo);
                                    }
                                } catch (Throwable e) {
                                    DurakUiHelper.logDebug("tP_SM3", e.getMessage());
                                }
                            }
                        });
                    } catch (Throwable e) {
                        DurakUiHelper.logDebug("tP_SM2", e.getMessage());
                    }
                }
            }.start();
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tP_SM", e.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            int width = getWidth();
            int height = getHeight();
            // When collapsed, the picture is fitted into the tile inset by a quarter of
            // marginLarge on each side; avatars are fitted with a square 50×50 aspect.
            if (!expanded) {
                bounds.set(DurakUiHelper.marginLarge / 4, DurakUiHelper.marginLarge / 4,
                        width - DurakUiHelper.marginLarge / 4, height - DurakUiHelper.marginLarge / 4);
                Bitmap image;
                Rect target;
                if (photo != null) {
                    image = photo;
                    target = DurakUiHelper.fitRect(bounds, photo.getWidth(), photo.getHeight());
                } else {
                    image = DurakUiHelper.isMale ? DurakUiHelper.maleAvatar : DurakUiHelper.femaleAvatar;
                    target = DurakUiHelper.fitRect(bounds, 50D, 50D);
                }
                canvas.drawBitmap(image, null, target, null);
            }
            // The border is drawn in both states, over the picker when expanded.
            DurakUiHelper.drawTableBorder(0F, 0F, width, height, canvas, bounds);
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tP_D", e.getMessage());
        }
    }

    /**
     * Handles taps on picker cells. Claiming the down event delivers the up event; on up the
     * cell's bitmap goes to setPhoto with useDefault false, which, with the panel open, closes it
     * and saves that bitmap. The cast requires every cell to be a BitmapView.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                view.performClick();
                if (parentView != null) {
                    BitmapView image = (BitmapView)view;
                    parentView.setPhoto(image.bitmap, false);
                }
                return true;
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tP_T", e.getMessage());
        }
        return false;
    }

    /**
     * Handles taps on the tile itself. It passes maleAvatar with useDefault true; since that
     * bitmap is non-null, setPhoto toggles: a closed tile opens the picker, and a tap reaching an
     * open tile closes it and, through savePhoto, deletes any stored photo.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                performClick();
                if (parentView != null) {
                    parentView.setPhoto(DurakUiHelper.maleAvatar, true);
                }
                return true;
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("tP_Te", e.getMessage());
        }
        return false;
    }

    /**
     * Returns true without consulting the result of super, so the click always counts as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
