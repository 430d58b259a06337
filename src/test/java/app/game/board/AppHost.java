/*
 * Runs the app in Robolectric as a scripted user session. run() names the speaker's clips,
 * optionally stores the server setting, builds MainActivity and, with -Dair, creates the Airwaves
 * and Radio peers on the shared folder. It then reads the input file one command per line and
 * passes each to a helper. Every wait goes through run(ms), which steps the main looper, ticks the
 * peers and calls report(). report() prints each new permission request, discoverable request,
 * toast and dialog once, and keeps the last request of each kind so that allow and deny can answer
 * it. drag() records where the last touch ended, and type() looks for its text field there.
 */
package app.game.board;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;

/**
 * The host that starts the app as a user uses it (see README): Robolectric builds MainActivity,
 * its main looper runs in step with real time, and the commands of the file named by -Dinput are
 * the user's input. Each toast and dialog that the app shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {AppHost.Microphone.class, RadioDevice.class, Radio.Adapter.class, Radio.Link.class})
public class AppHost {
    private Activity activity;
    // Counts the toasts already printed, so report() prints only the ones shown since.
    private int toasts = 0;
    // The last dialog printed, compared by identity so each dialog is printed once.
    private Dialog dialog = null;
    // The end point of the last drag or tap, where type() looks for a text field.
    private float lastX, lastY;
    private Airwaves air = null;
    private Radio radio = null;
    // The last permission and discoverable requests printed; allow and deny answer the
    // discoverable request first, then the permissions.
    private ShadowActivity.PermissionsRequest permissions = null;
    private ShadowActivity.IntentForResult request = null;

    /** The microphone: when a recording stops, its file holds what was heard (a short silent clip). */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Runs after the shadow's own stop, so the output path is still the one the app set; the
         * I/O error is wrapped because stop() declares no checked exception.
         */
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[4000]);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // The speaker: every clip plays as a short sound, and is named.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> {
            System.out.println("speaker: " + VoiceTest.clip(ds));
            // MediaInfo(500, 0) gives each clip a 500 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // The web back end, as the app's own setting names it: -Dserver=host:port
        if (System.getProperty("server") != null)
            RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                    .putString("G.server", System.getProperty("server")).commit();
        // setup() takes the activity through create, start and resume before any command runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wi-Fi and Bluetooth, shared with the other instances that name the same folder: -Dair=folder
        if (System.getProperty("air") != null) {
            air = new Airwaves(new java.io.File(System.getProperty("air")), activity);
            radio = new Radio(new java.io.File(System.getProperty("air")), activity);
        }
        // Without -Dinput, /dev/null gives no lines, so the session is only the final 500 ms run;
        // the loop also ends early once the app finishes its activity.
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("input", "/dev/null")))) {
            for (String line; (line = in.readLine()) != null && !activity.isFinishing(); ) {
                // Commands are split on runs of whitespace, e.g. "drag 10 20 300 20" gives the
                // command and four coordinates; a missing argument throws and ends the run, and a
                // blank line yields "" and falls to default.
                String[] a = line.trim().split("\\s+");
                System.out.println("> " + line.trim());
                switch (a[0]) {
                    case "wait": run(Long.parseLong(a[1])); break;
                    case "tap": drag(f(a[1]), f(a[2]), f(a[1]), f(a[2])); break;
                    case "drag": drag(f(a[1]), f(a[2]), f(a[3]), f(a[4])); break;
                    case "back": activity.onBackPressed(); break;
                    case "button": dialogButton(a[1]); break;
                    // Drops the word "type" from the whole line rather than using a[1], so text
                    // with spaces survives: "type Bob Smith" appends "Bob Smith".
                    case "type": type(line.trim().substring(4).trim()); break;
                    case "shot": shot(a[1]); break;
                    case "allow": answer(true); break;
                    case "deny": answer(false); break;
                    // Unknown commands are ignored, but they are still echoed and followed by the
                    // 100 ms run.
                    default: break;
                }
                // Gives the app 100 ms after every command to react before the next line is read.
                run(100);
            }
        }
        run(500);
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    /** Runs the main looper for ms of real time, printing what shows meanwhile. */
    private void run(long ms) throws Exception {
        // Each pass sleeps 20 ms of real time and idles the looper 20 ms, keeping the app's clock
        // in step with the wall clock; the end test comes after the pass, so even run(0) makes one
        // step.
        for (long end = SystemClock.uptimeMillis() + ms; ; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Ticked on every pass, but Airwaves.tick returns early until 500 ms have passed since
            // its last work.
            if (air != null) air.tick();
            if (radio != null) radio.tick();
            report();
            if (SystemClock.uptimeMillis() >= end) return;
        }
    }

    private void report() {
        // The last request stays returned until a new one is made, so the identity check prints
        // each request once.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != permissions) {
            permissions = asked;
            System.out.println("dialog: [permissions] " + String.join(" ", asked.requestedPermissions) + " (allow) (deny)");
        }
        // Taking the next started activity removes it from the queue; any intent other than the
        // discoverable request is dropped unprinted, and 120 s is shown if it has no duration.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null && BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(started.intent.getAction())) {
            request = started;
            System.out.println("dialog: [" + started.intent.getAction() + "] "
                    + started.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120) + " s (allow) (deny)");
        }
        // Only the latest text is printed, so two toasts shown in the same 20 ms pass print as one
        // line with the later text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            StringBuilder sb = new StringBuilder("dialog:");
            if (d instanceof AlertDialog) {
                sb.append(" [").append(shadowOf((AlertDialog) d).getTitle()).append("] [")
                        .append(shadowOf((AlertDialog) d).getMessage()).append(']');
                // Buttons are listed in positive, negative, neutral order, and only those that
                // exist and are visible.
                for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    if (((AlertDialog) d).getButton(b) != null && ((AlertDialog) d).getButton(b).getVisibility() == View.VISIBLE)
                        sb.append(" (").append(((AlertDialog) d).getButton(b).getText()).append(')');
                }
            }
            System.out.println(sb);
        }
    }

    /** A touch from (x1,y1) to (x2,y2) over 300 ms: a tap where the two are the same. */
    private void drag(float x1, float y1, float x2, float y2) throws Exception {
        // A drag is eleven events: the down at the start, ten moves each after 30 ms at i/10 of
        // the way, then the up; "drag 0 0 100 0" moves through x = 10, 20, ... 100. A tap is the
        // same with all points equal.
        View root = activity.getWindow().getDecorView();
        // Set before the events, so a tap that opens a field still records where it was.
        lastX = x2;
        lastY = y2;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            run(30);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Types text into the field last tapped, as the keyboard would. */
    private void type(String text) {
        // Searches the whole window from the decor view; append() adds to any text already in the
        // field.
        View field = fieldAt(activity.getWindow().getDecorView());
        if (field != null) ((android.widget.EditText) field).append(text);
        else System.out.println("no text field where the last tap was");
    }

    private View fieldAt(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Bounds are in screen coordinates, matching the touch coordinates; a view that is not
        // shown never matches.
        boolean inside = v.isShown() && lastX >= at[0] && lastX < at[0] + v.getWidth() && lastY >= at[1] && lastY < at[1] + v.getHeight();
        if (inside && v instanceof android.widget.EditText) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = ((android.view.ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = fieldAt(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Presses a button of the dialog on top: positive, negative or neutral. */
    private void dialogButton(String which) {
        // Any word other than "positive" or "negative" means the neutral button; without an
        // AlertDialog on top, or without that button, the call throws.
        int b = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(b).performClick();
    }

    /** The user's answer to the system's request, or else to the permissions the app asked for last. */
    private void answer(boolean allow) {
        // A pending discoverable request takes precedence; allowing it sets the adapter
        // discoverable and returns the duration as the result code, while denying returns
        // RESULT_CANCELED, and clearing it lets the next answer go to the permissions.
        if (request != null) {
            if (allow) shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            shadowOf(activity).receiveResult(request.intent, allow ? request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120) : Activity.RESULT_CANCELED, null);
            request = null;
            return;
        }
        // An answer with no permission request yet fails here; the request is not cleared, so a
        // second answer repeats the same one. 0 and -1 are Android's granted and denied codes.
        int[] results = new int[permissions.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? 0 : -1);
        // Granted before the callback, so a permission check made inside
        // onRequestPermissionsResult already sees them.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.requestedPermissions);
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
    }

    /** Saves the screen as a PNG. */
    private void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; a view not yet laid out has zero size,
        // which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
