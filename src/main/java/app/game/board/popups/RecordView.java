/*
 * Records a voice clip of up to about 5.5 seconds from the microphone and sends it over the game
 * connections to one seat or to all. The constructor starts a background thread that waits a
 * second and then records into the file at DurakUiHelper.outroSoundPath, counting elapsedTicks
 * every half second and posting redraws. onDraw turns those ticks into a blinking microphone icon
 * and a dot moving along a bar. The constructor also adds one send button for each other seat in
 * play, plus a send-to-all button when seat four is in play. A tap in onClick stops the recorder,
 * reads the file, prefixes a nine-byte header and sends the result on another thread, while onHide
 * stops the recorder without sending; recorder, recording and closed are shared by the recording
 * thread, the upload thread and the main thread.
 */
package app.game.board.popups;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;

import app.game.board.DurakUiHelper;
import app.game.board.R;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.Strings;
import app.discovery.GameConnection;

import java.io.File;
import java.io.FileInputStream;

/**
 * Panel that records a short voice clip and sends it to other players.
 * A background thread creates a MediaRecorder and records up to ~5.5 s of
 * AAC audio into a file, then stops. {@link #onClick} prefixes the file bytes
 * with an "audi_" header and sends them to the chosen seat(s).
 */
public final class RecordView extends SlidePanel
{
    /**
     * Decoded on the recording thread only after its one-second wait, so onDraw draws nothing for
     * either bitmap until then.
     */
    private Bitmap recordIcon = null;
    private Bitmap dotIcon = null;
    /**
     * Set by the recording thread once the recorder has started; onClick and onHide clear it so
     * the tick loop ends at its next check instead of running on to 11.
     */
    private boolean recording = false;
    /** Set once the panel is closed or its clip sent, so that a recorder not made yet never is. */
    private volatile boolean closed = false;
    /**
     * Used by the recording thread, the upload thread started in onClick and the main thread in
     * onHide; whichever of them releases it sets the field to null.
     */
    private MediaRecorder recorder = null;
    /**
     * Written by the recording thread and read by onDraw on the main thread, both to place the dot
     * and to blink the icon; it runs from 0 to 11.
     */
    private int elapsedTicks = 0;
    

    // **************************************************************
    // **************************************************************
    //
    //              C O N S T R U C T O R
    //
    // **************************************************************
    // **************************************************************

    public RecordView()
    {
        super(1);

        float unit;

        try
        {
            // All layout below is in units of a ninth of the panel width; a 900-pixel-wide panel
            // gives a unit of 100 pixels.
            unit = getWidth() / 9.0F;

            // Every half second the thread ticks elapsedTicks up to 11 (~5.5 s)
            // and redraws the little advancing dot that doubles as a timer display.
            new Thread()
            {
                public void run()
                               {
                                   try
                                   {
                                       // Removing the file left by an earlier clip keeps onClick
                                       // from sending old audio when no new recording gets
                                       // written.
                                       File file = new File(DurakUiHelper.outroSoundPath);
                                       if (file.exists())
                                       {
                                           file.delete();
                                       }

                                       try
                                       {
                                           // For the first second nothing is recorded; if the
                                           // panel is closed in that time, the closed check below
                                           // ends the thread before any recorder exists.
                                           Thread.sleep(1000);
                                       }
                                       catch(Throwable ttt)
                                       {
                                       }

                                       if (closed)
                                       {
                                           return;
                                       }

                                       recordIcon = BitmapFactory.decodeResource(RecordView.this.getResources(), R.drawable.but_audi2);
                                       dotIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dot);

                                       recorder = new MediaRecorder();
                                       if (recorder == null)
                                       {
                                           return;
                                       }

                                       // Mono AAC in an MPEG-4 container at 24 kbit/s and 44.1
                                       // kHz; onClick sends the bytes this writes unchanged, after
                                       // its header.
                                       recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                       recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                       recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                       recorder.setAudioChannels(1);
                                       recorder.setAudioEncodingBitRate(24000);
                                       recorder.setAudioSamplingRate(44100);
                                       recorder.setOutputFile(DurakUiHelper.outroSoundPath);
                                       try
                                       {
                                           recorder.prepare();
                                           recorder.start();
                                           recording = true;
                                           elapsedTicks = 0;
                                           // Eleven half-second turns give the 5.5 s limit: a
                                           // redraw is posted for each of ticks 0 to 10, and the
                                           // loop exits once the count reaches 11.
                                           while ((elapsedTicks < 11) && recording)
                                           {
                                               // invalidate has to run on the main thread, so each
                                               // tick posts it through a Handler on the main looper
                                               // instead of calling it from this thread.
                                               Handler timerHandler = new Handler(getContext().getMainLooper());
                                               timerHandler.post(new Runnable()
                                                                        {
                                                                            @Override
                                                                            public void run()
                                                                                                 {
                                                                                                     try
                                                                                                     {
                                                                                                         invalidate();
                                                                                                     }
                                                                                                     catch(Throwable ttt)
                                                                                                     {
                                                                                                         DurakUiHelper.logDebug("dC_2", ttt.getMessage());
                                                                                                     }
                                                                                                 }
                                                                        });

                                               try
                                               {
                                                   Thread.sleep(500);
                                               }
                                               catch(Throwable ttt)
                                               {
                                               }

                                               elapsedTicks++;
                                           }
                                       }
                                       catch(Throwable ttt)
                                       {
                                           // A failed prepare or start shows message 69 and then
                                           // falls through to the stop and release below, so the
                                           // recorder is still freed.
                                           DurakUiHelper.showMessageById(69, 1);
                                       }
                                   }
                                   catch(Throwable ttt)
                                   {
                                       // A failure before recording begins, such as while decoding
                                       // the icons or configuring the recorder, is logged here and
                                       // returns, skipping the stop and release below.
                                       DurakUiHelper.logException("dC_1", ttt);

                                       return;
                                   }

                                   try
                                   {
                                       // Runs only when the recorder is still held here; if
                                       // onClick or onHide released it first, recorder is null,
                                       // the call throws and the empty catch swallows it. A stop
                                       // that fails, as after a failed start, still lets the
                                       // release below run.
                                       recorder.stop();
                                   }
                                   catch(Throwable ttt)
                                   {
                                   }

                                   try
                                   {
                                       // Reached when the tick loop ends on its own after 5.5 s or
                                       // is cut short because recording was cleared.
                                       recorder.release();
                                       recorder = null;
                                   }
                                   catch(Throwable ttt)
                                   {
                                   }
                               }
            }.start();
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dC_", ttt.getMessage());

            return;
        }

        // Build the button column below the microphone icon.
        // Button 37 sends to everyone; 33 to 36 send to seats 1 to 4, except the local one.
        float columnX;
        float buttonHeight;

        InfoTile button;

        float buttonWidth;
        float buttonY;

        // Buttons start just below the microphone icon, whose square ends at 2.5 units, and each
        // added button moves the next down by 1.2 margins; a unit of 100 and a margin of 50 give
        // tops at 260, 320 and 380.
        buttonY = (float) (unit * 2.5 + DurakUiHelper.marginLarge / 5);

        columnX = unit * 4.0F;

        try
        {
            // The send-to-all button shares the seat buttons' left edge and width of four units
            // each and is only added when seat four is in play.
            if (DurakUiHelper.seatFour.inPlay)
            {
                buttonHeight = DurakUiHelper.marginLarge;
                DurakUiHelper.addButton(this, this, columnX, buttonY, columnX, buttonHeight, 37, R.drawable.but_1);

                buttonY += DurakUiHelper.marginLarge * 1.2f;
            }

            // A seat's button is left out when it is the local seat, so no button sends to the
            // player's own seat; each label is copied from that seat's pile view.
            if (DurakUiHelper.getLocalSeat() != 1)
            {
                if (DurakUiHelper.seatOne.inPlay)
                {
                    buttonHeight = DurakUiHelper.marginLarge;
                    buttonWidth = unit * 4.0F;
                    button = DurakUiHelper.addButton(this, this, buttonWidth, buttonY, buttonWidth, buttonHeight, 33, R.drawable.but_2);
                    button.setLabel(DurakUiHelper.gameBoard.pileView1.getLabel());

                    buttonY += DurakUiHelper.marginLarge * 1.2f;
                }
            }
            if (DurakUiHelper.getLocalSeat() != 2)
            {
                if (DurakUiHelper.seatTwo.inPlay)
                {
                    buttonWidth = unit * 4.0F;
                    buttonHeight = DurakUiHelper.marginLarge;
                    button = DurakUiHelper.addButton(this, this, buttonWidth, buttonY, buttonWidth, buttonHeight, 34, R.drawable.but_1);
                    button.setLabel(DurakUiHelper.gameBoard.pileView2.getLabel());

                    buttonY += buttonHeight * 1.2f;
                }
            }
            if (DurakUiHelper.getLocalSeat() != 3)
            {
                if (DurakUiHelper.seatThree.inPlay)
                {
                    buttonWidth = unit * 4.0F;
                    buttonHeight = DurakUiHelper.marginLarge;
                    button = DurakUiHelper.addButton(this, this, buttonWidth, buttonY, buttonWidth, buttonHeight, 35, R.drawable.but_2);
                    button.setLabel(DurakUiHelper.gameBoard.pileView3.getLabel());

                    buttonY += buttonHeight * 1.2f;
                }
            }
            if (DurakUiHelper.getLocalSeat() != 4)
            {
                // The last seat button does not advance buttonY, as nothing is placed after it.
                if (DurakUiHelper.seatFour.inPlay)
                {
                    buttonWidth = unit * 4.0F;
                    buttonHeight = DurakUiHelper.marginLarge;
                    button = DurakUiHelper.addButton(this, this, buttonWidth, buttonY, buttonWidth, buttonHeight, 36, R.drawable.but_1);
                    button.setLabel(DurakUiHelper.gameBoard.pileView4.getLabel());
                }
            }
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dC_", ttt.getMessage());
        }
    }


    // ****************************************************************
    // ****************************************************************
    //
    //               O N C L I C K
    //
    // ****************************************************************
    // ****************************************************************

    // Unified handler: whichever button the user tapped, we finalize the recording
    // and push audio to whichever seat(s) need it.
    @Override
    public void onClick(View v,int id)
    {
        // Snapshot the ready flag; it is restored once the upload thread has been started.
        boolean ready = DurakUiHelper.gameBoard.ready;

        // Send the recording to the appropriate client(s).
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    String s = "";

                    // The seat part of the header is the local seat, then the target: ids 33 to 36
                    // name seats 1 to 4 and any other id, 37 here, names 0 for everyone; local
                    // seat 2 tapping 35 gives "2_3_".
                    switch(id)
                    {
                        case 33:
                            s = DurakUiHelper.getLocalSeat() + "_1_";
                            break;
                        case 34:
                            s = DurakUiHelper.getLocalSeat() + "_2_";
                            break;
                        case 35:
                            s = DurakUiHelper.getLocalSeat() + "_3_";
                            break;
                        case 36:
                            s = DurakUiHelper.getLocalSeat() + "_4_";
                            break;
                        default:
                            s = DurakUiHelper.getLocalSeat() + "_0_";
                    }

                    // Setting closed before touching the recorder makes a recording thread still
                    // in its first-second wait return without creating one.
                    closed = true;

                    // Stopping here ends the recording early, so the file on disk is complete
                    // before it is read. A stop that fails, as right after the start, still lets
                    // the release run.
                    if (recorder != null)
                    {
                        try
                        {
                            recorder.stop();
                        }
                        catch(Throwable ttt)
                        {
                        }

                        try
                        {
                            recorder.release();
                            recorder = null;
                        }
                        catch(Throwable ttt)
                        {
                        }
                    }

                    // Clearing recording ends the tick loop on the recording thread at its next
                    // check, if that loop is still running.
                    recording = false;

                    File f = new File(DurakUiHelper.outroSoundPath);
                    // Without a file nothing was recorded, and the tap sends nothing.
                    if (f.exists() == false)
                    {
                        return;
                    }
                    // The clip length in bytes sizes the message buffer that follows.
                    int iSize = (int) f.length();

                    FileInputStream fis = new FileInputStream(f);
                    String sAudi = "audi_" + s;

                    // "audi_" plus a four-character seat part such as "1_3_" gives the nine header
                    // bytes copied below, each char narrowed to one byte; this count holds while
                    // the local seat number is a single digit.
                    byte msg[] = new byte[9 + iSize];
                    for(int i = 0; i < 9; i++)
                    {
                        msg[ i ] = (byte) sAudi.charAt(i);
                    }

                    // File bytes go in right after the header, starting at offset 9.
                    fis.read(msg, 9, iSize);
                    fis.close();

                    if (DurakUiHelper.connectionMode == 2)
                    {
                        // Variant 2: always send through the first connection.
                        GameConnection.sendToSocket(true, msg, DurakUiHelper.cacheRef1);
                    }
                    else if (DurakUiHelper.getLocalSeat() == 1)
                    {
                        // Level 1: the addressed seat character ('2','3','4', or '0' for all)
                        // selects the matching connection(s).
                        char c = s.charAt(2);

                        // c is the target seat character at index 2 of s; seat 1 never appears
                        // here because the local seat gets no button of its own, and '0' matches
                        // all three branches, so the same message goes out on each connection.
                        if ((c == '2') || (c == '0'))
                        {
                            GameConnection.sendToSocket(true, msg, DurakUiHelper.cacheRef2);
                        }

                        if ((c == '3') || (c == '0'))
                        {
                            GameConnection.sendToSocket(true, msg, DurakUiHelper.cacheRef3);
                        }

                        if ((c == '4') || (c == '0'))
                        {
                            GameConnection.sendToSocket(true, msg, DurakUiHelper.cacheRef4);
                        }
                    }
                    else
                    {
                        // A local seat other than 1 sends through cacheRef1 whatever the target;
                        // the target is carried only in the header.
                        GameConnection.sendToSocket(true, msg, DurakUiHelper.cacheRef1);
                    }
                }
                catch(Throwable ttt)
                {
                    DurakUiHelper.logException("dC_Bt", ttt);
                }
            }
        }.start();


        // Restore the ready flag.
        DurakUiHelper.gameBoard.ready = ready;

        // The panel closes at once while the upload thread reads and sends the file on its own.
        slide(false);
    }


    // ***************************************************************
    // ***************************************************************
    //
    //                O N H I D E
    //
    // ***************************************************************
    // ***************************************************************

    @Override
    public void onHide()
    {
        // If the recorder is still running, stop and release it; nothing is sent.
        closed = true;
        // The local copy means the stop acts on the recorder seen at this moment even if another
        // thread nulls the field meanwhile.
        MediaRecorder r = recorder;
        if (r != null)
        {
            try
            {
                // A stop that throws, as when nothing has been recorded yet, is ignored so the
                // release below is still attempted.
                r.stop();
            }
            catch(Throwable ttt)
            {
            }

            try
            {
                recorder.release();
                recorder = null;
                // recording is cleared only if release succeeds; if it throws, the recording
                // loop runs on to its 11-tick limit.
                recording = false;
            }
            catch(Throwable ttt)
            {
            }
        }
    }


    // ***************************************************************
    // ***************************************************************
    //
    //                  O N D R A W
    //
    // ***************************************************************
    // ***************************************************************

    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            float rHeight = 0.0F;

            super.onDraw(canvas);

            float h = this.getWidth();

            // Microphone icon in the top-left, shown on every other tick.
            rHeight = h / 9.0f;

            if (recordIcon != null)
            {
                // The icon is drawn on even ticks only, so it blinks at half-second steps while
                // recording; its square runs from 1 to 2.5 units.
                if ((elapsedTicks % 2) == 0) // pulse
                {
                    if (bounds != null)
                    {
                        bounds.set((int) rHeight, (int) rHeight, (int) (rHeight * 2.5), (int) (rHeight * 2.5));
                        canvas.drawBitmap(recordIcon, null, bounds, null);
                    }
                }
            }

            // Timer bar with a dot that advances one step per tick.
            float px = rHeight * 4.0F - (DurakUiHelper.marginLarge / 2.0f);
            // The bar is four units wide and the dot moves a tenth of that, less half a margin,
            // per tick; with a unit of 100 and a margin of 40, each step is 38 pixels and tick 10
            // puts the dot at 780 to 800, ending at the bar's right edge of 8 units.
            float diff = (px / 10.0f);
            px = rHeight * 4.0F + elapsedTicks * diff;

            float py = rHeight * 1.5F;

            // The bar spans 4 to 8 units across and 16 density-scaled pixels in height, centred on
            // py at 1.5 units down, level with the icon.
            DurakUiHelper.drawTableBorder(rHeight * 4.0F, py - DurakUiHelper.density * 8.0f, rHeight * 8.0F, py + DurakUiHelper.density * 8.0f, canvas, bounds);

            if (dotIcon != null)
            {
                if (bounds != null)
                {
                    bounds.set((int) px, (int) (py - DurakUiHelper.marginLarge / 2), (int) (px + DurakUiHelper.marginLarge / 2), (int) (py + DurakUiHelper.marginLarge / 2));
                    canvas.drawBitmap(dotIcon, null, bounds, null);
                }
            }

            // The caption is string 32 followed by a colon.
            String s = Strings.get(32);

            s += ":";

            // h is reused as the caption's baseline: 2.5 units plus two fifths of a margin plus
            // baseSize, drawn one unit from the left edge, beside the button column that starts at
            // 4 units.
            h = (int) (rHeight * 2.5 + (DurakUiHelper.marginLarge / 5.0F) * 2.0F + DurakUiHelper.baseSize);
            canvas.drawText(s, rHeight, h, paint);
        }
        catch(Throwable ttt)
        {
            DurakUiHelper.logDebug("dC_D", ttt.getMessage());
        }
    }
}
