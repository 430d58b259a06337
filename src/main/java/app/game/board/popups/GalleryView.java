package app.game.board.popups;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.LinearLayout;

import app.game.board.DurakUiHelper;
import app.game.board.tiles.SnapScrollView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Panel with a horizontally scrolling strip of gallery images.
 * Images ({@code gallery/NNN.jpg}) are downloaded from the game host on demand as the user
 * scrolls; only thumbnails within two pages of the visible one keep their bitmaps.
 * While the panel is open a background track is played with a {@link android.media.MediaPlayer}.
 * The {@link DurakUiHelper.IntCallback} interface reports the scroll position so the gallery
 * can activate only the thumbnails near the viewport.
 */
public final class GalleryView extends SlidePanel implements DurakUiHelper.IntCallback
{
    /**
     * -1 is never a real page, so the first snapToPage call always loads thumbnails.
     */
    private int currentPage = -1;
    /**
     * Stays null if the constructor fails before the list is built; onHide and snapToPage then
     * throw into their catch blocks.
     */
    private ArrayList<Thumbnail> thumbnails = null;
    private MediaPlayer player = null;
    private boolean hidden = false;
    

    // **************************************************************
    // **************************************************************
    //
    //            C O N S T R U C T O R
    //
    // **************************************************************
    // **************************************************************

    public GalleryView(int totalImages)
    {
        super(4);

        try
        {
            float h = this.getWidth();
            float w = this.getHeight();

            float px = h / 9.0f;

            // Each thumbnail is the panel width less 2.5 tiles wide; the scroll viewport
            // is the panel inset by one tile on each side.
            final float thumbSize = (int) (h - px * 2.5);

            // Despite their names, h holds the panel width and w the height; both lose one unit of
            // margin on each side for the viewport.
            h -= px * 2.0F;
            w -= px * 2.0F;

            final SnapScrollView scroller = DurakUiHelper.addScrollContainer(this, this, px, px, h, w);
            final LinearLayout row = DurakUiHelper.addLinearLayout(scroller, h, false);

            DurakUiHelper.addSpacer(row, px / 2.0f);

            thumbnails = new ArrayList<>();

            for(int n = 0; n < totalImages; n++)
            {
                // The arguments are the measured width (thumbSize) and the measured height (w) of
                // the tile.
                final Thumbnail thumb = new Thumbnail(thumbSize, w, n);

                thumbnails.add(thumb);

                row.addView(thumb);

                DurakUiHelper.addSpacer(row, px / 2.0f);
            }

            row.requestLayout();
            row.computeScroll();

            new Thread()
            {
                public void run()
                               {
                                   MediaPlayer tune = null;
                                   try
                                   {
                                       // Started on a background thread because prepare() blocks
                                       // while it fetches the stream over the network.
                                       tune = new MediaPlayer();
                                       tune.setDataSource("http://" + DurakUiHelper.secondaryHost + "/adv/don.mp3");
                                       tune.prepare();
                                       // A panel hidden meanwhile gets no tune: the player is released below
                                       synchronized (GalleryView.this)
                                       {
                                           if (!hidden)
                                           {
                                               tune.start();
                                               player = tune;
                                               tune = null;
                                           }
                                       }
                                   }
                                   catch(Throwable ttt)
                                   {
                                       DurakUiHelper.logDebug("dG_1", ttt.getMessage());
                                   }
                                   if (tune != null) tune.release();
                               }
            }.start();

            // Jump to a random page after 0.5 s, then smooth-scroll one page further after 4 s.
            int page = (int) ((totalImages - 1) * Math.random());
            final int FPage = page;

            Handler handler = new Handler(getContext().getMainLooper());

            handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                                         {
                                                             try
                                                             {
                                                                 // The offset is the page times the thumbnail step
                                                                 // plus a quarter unit, matching the half-unit spacer
                                                                 // at the start of the row.
                                                                 scroller.scrollTo(FPage * (int) (thumbSize + px / 2.0f) + (int) (px / 4.0f), 0);
                                                             }
                                                             catch(Throwable ttt)
                                                             {
                                                                 DurakUiHelper.logDebug("dG_2", ttt.getMessage());
                                                             }
                                                         }
                                }, 500);


            handler = new Handler(getContext().getMainLooper());

            // The scroll to page+1 runs 4 s after construction whether or not the panel is still
            // shown.
            handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                                         {
                                                             try
                                                             {
                                                                 scroller.smoothScrollTo((FPage + 1) * (int) (thumbSize + px / 2.0f) + (int) (px / 4.0f), 0);
                                                             }
                                                             catch(Throwable ttt)
                                                             {
                                                                 DurakUiHelper.logDebug("dG_3", ttt.getMessage());
                                                             }
                                                         }
                                }, 4000);
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dG_", ttt.getMessage());
        }
    }

    // **********************************************************
    // **********************************************************
    //
    //           P A G E    S E L E C T E D
    //
    // **********************************************************
    // **********************************************************

    // Called with the scroll position; activates only the thumbnails near the visible page.
    @Override
    public void snapToPage(int x)
    {
        try
        {
            int h = this.getWidth();

            float px = h / 9.0f;

            // This must use the same step as the constructor (thumbnail width + px/2); if the two
            // differ, the wrong page is activated.
            int page = (int) (x / ((int) (h - px * 2.5) + px / 2.0f));

            // Scroll events within the same page do nothing, so threads are not started again.
            if (page == currentPage)
            {
                return;
            }

            currentPage = page;

            int size = thumbnails.size();

            for(int n = 0; n < size; n++)
            {
                Thumbnail thumb = thumbnails.get(n);

                // A window of five pages (current ±2) keeps bitmaps; the others are recycled to
                // limit memory.
                boolean active = ((n >= (currentPage - 2)) && (n <= (currentPage + 2)));

                thumb.setActive(active);
            }
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dG_HS", ttt.getMessage());
        }
    }


    // **********************************************************
    // **********************************************************
    //
    //                 O N H I D E
    //
    // **********************************************************
    // **********************************************************

    @Override
    public synchronized void onHide()
    {
        try
        {
            // A tune still being prepared is released by its own thread.
            hidden = true;
            if (player != null)
            {
                // release is called without stop.
                player.release();
                player = null;
            }

            for(int n = 0; n < thumbnails.size(); n++)
            {
                Thumbnail thumb = thumbnails.get(n);

                // Recycles every bitmap so a hidden panel holds no images.
                thumb.setActive(false);
            }
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dG_C", ttt.getMessage());
        }
    }


    // *********************************************************
    // *********************************************************
    //
    //              O N   D R A W
    //
    // *********************************************************
    // *********************************************************

    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);

            int h = this.getWidth();
            int w = this.getHeight();

            int px = h / 18;
            float inset = h / 18.0f;

            // The border is inset by width/18 on the left and top, and the same amount is taken
            // off the right and bottom.
            DurakUiHelper.drawTableBorder(inset, inset, h - px, w - px, canvas, bounds);
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dG_D", ttt.getMessage());
        }
    }


    // **********************************************************
    // **********************************************************
    //
    //          I N N E R  C L A S S
    //
    // **********************************************************
    // **********************************************************

    /**
     * One image tile that downloads its bitmap on demand.
     * {@link #setActive} is the entry point: passing {@code false} recycles the bitmap
     * immediately to free memory; passing {@code true} spawns a download thread unless
     * the image is already loaded. The bitmap is handed to the view on the main thread
     * via a {@link Handler}.
     */
    private class Thumbnail extends androidx.appcompat.widget.AppCompatImageView
    {
        Bitmap image = null;
        int top;
        int left;
        int n;
        // Counts the times the tile was set inactive, so that a download begun before is dropped
        int load = 0;
        boolean loading = false;

        /**
         * The names are misleading: top gets the width and left gets the height, and onMeasure
         * uses them in that order.
         */
        Thumbnail(float top,float left,int n)
        {
            super(DurakUiHelper.gameBoard.getContext());

            try
            {
                this.left = (int) left;
                this.top = (int) top;
                this.n = n;
            }
            catch(Throwable ttt)
            {
                DurakUiHelper.logDebug("dGG_", ttt.getMessage());
            }
        }

        synchronized void setActive(boolean active)
        {
            try
            {
                if (active)
                {
                    // Skip only when a bitmap is loaded and still usable; a recycled one is
                    // downloaded again.
                    if (image != null)
                    {
                        if (image.isRecycled() == false)
                        {
                            return;
                        }
                    }

                    // A download under way serves this call too.
                    if (loading)
                    {
                        return;
                    }

                    loading = true;
                    final int mine = load;

                    // Download the image in the background; only thumbnails near the
                    // visible page keep a bitmap.
                    new Thread()
                    {
                        public void run()
                               {
                                   InputStream is = null;

                                   try
                                   {
                                       // Image files are numbered from 1 with three digits, so
                                       // tile n = 0 loads gallery/001.jpg.
                                       URL url = new URL("http://" + DurakUiHelper.secondaryHost + "/" + "gallery/" + String.format(Locale.US, "%03d", n + 1) + ".jpg");
                                       URLConnection connection = url.openConnection();
                                       connection.setDoInput(true);
                                       is = connection.getInputStream();
                                       Bitmap img = BitmapFactory.decodeStream(is);

                                       if (img != null)
                                       {
                                           synchronized (Thumbnail.this)
                                           {
                                               // A tile set inactive since the download began keeps
                                               // no bitmap.
                                               if (mine != load)
                                               {
                                                   img.recycle();
                                                   return;
                                               }

                                               // A bitmap still on the tile is recycled here so it
                                               // does not leak.
                                               if (image != null)
                                               {
                                                   if (image.isRecycled() == false)
                                                   {
                                                       image.recycle();
                                                   }

                                                   image = null;
                                               }

                                               image = img;
                                           }

                                           Handler handler = new Handler(GalleryView.this.getContext().getMainLooper());

                                           handler.post(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                                                 {
                                                                                     try
                                                                                     {
                                                                                         // Reads the field when the post runs, not img, so a
                                                                                         // later setActive(false) can pass null here.
                                                                                         setImageBitmap(image);

                                                                                         invalidate();
                                                                                     }
                                                                                     catch(Throwable ttt)
                                                                                     {
                                                                                         DurakUiHelper.logDebug("dGG_O3", ttt.getMessage());
                                                                                     }
                                                                                 }
                                                        });
                                       }
                                   }
                                   catch(Throwable ttt)
                                   {
                                       DurakUiHelper.logDebug("dGG_O2", ttt.getMessage());
                                   }
                                   finally
                                   {
                                       synchronized (Thumbnail.this)
                                       {
                                           if (mine == load)
                                           {
                                               loading = false;
                                           }
                                       }

                                       try
                                       {
                                        if (is != null)
                                        {
                                            is.close();
                                        }
                                       }
                                       catch(Throwable fff)
                                       {
                                       }
                                   }
                               }
                    }.start();
                }
                else
                {
                    load++;
                    loading = false;

                    if (image != null)
                    {
                        if (image.isRecycled() == false)
                        {
                            image.recycle();
                        }
                    }

                    image = null;

                    this.invalidate();
                }
            }
            catch(Throwable ttt)
            {
                DurakUiHelper.logDebug("dGG_O", ttt.getMessage());
            }
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            try
            {
                // Skips drawing for a null or recycled bitmap; drawing a recycled bitmap would
                // throw.
                if (image == null)
                {
                    return;
                }

                if (image.isRecycled())
                {
                    return;
                }

                super.onDraw(canvas);
            }
            catch(Throwable ttt)
            {
            }
        }

        @Override
        protected void onMeasure(int x,int y)
        {
            try
            {
                // Sets a fixed size so that every tile is the same size and the page maths holds.
                this.setMeasuredDimension(top, left);
            }
            catch(Throwable ttt)
            {
                DurakUiHelper.logDebug("dGG_M", ttt.getMessage());
            }
        }
    }
}
