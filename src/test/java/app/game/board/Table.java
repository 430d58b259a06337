package app.game.board;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.game.ai.AutoPlayTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the app started as a user starts it, the user's touches, and crafted deals. */
final class Table {
    static MainActivity activity;
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;
    /** What the app gave its players to play, in order. */
    static final java.util.List<DataSource> played = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Starts the app with the given settings and waits until its first game is dealt. */
    static void start(int players, int level, boolean transfer, boolean pairs) {
        // commit is synchronous, so the settings are in place before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("G.name", "Me").putInt("G.igrokov", players).putInt("G.level", level)
                .putInt("G.perevod", transfer ? 1 : 0).putInt("G.dvadva", pairs ? 1 : 0).commit();
        // Each clip reports a length of 100 ms and no prepare delay. Every source is recorded in
        // order.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits up to 30 s.
        waitFor(() -> DurakUiHelper.gameBoard instanceof AutoPlayTable && DurakUiHelper.gameBoard.ready, 30000);
    }

    /**
     * Starts the web back end's stand-in (stubs/web) on a free port with the given settings, keeping
     * what it gets in out, and points the app's "G.server" setting at it.
     */
    static Process backend(java.io.File out, String... settings) throws Exception {
        return backend(out, new java.io.File("stubs/web/files"), settings);
    }

    /** The same, serving the files under files. */
    static Process backend(java.io.File out, java.io.File files, String... settings) throws Exception {
        int port;
        // Binding port 0 and then closing finds a free port for the back end.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // "PORT" in a setting stands for the port the back end gets
        java.io.File ini = new java.io.File(out, "settings.ini");
        java.nio.file.Files.write(ini.toPath(),
                ("[backend]\n" + String.join("\n", settings).replace("PORT", "" + port) + "\n").getBytes());
        Process p = new ProcessBuilder("python3", "stubs/web/backend.py", "--port", "" + port,
                "--out", out.getPath(), "--settings", ini.getPath(), "--files", files.getPath()).redirectErrorStream(true).start();
        // Up to 50 tries 100 ms apart, about 5 s, for the port to accept. It goes on either way.
        for (int i = 0; i < 50; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        // The server setting is written only after the back end is up.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("G.server", "127.0.0.1:" + port).commit();
        return p;
    }

    /** Ends the game in play, so that no thread of it runs on into the next test. */
    static void stop() {
        if (DurakUiHelper.gameBoard != null) DurakUiHelper.gameBoard.locked = true;
        // 4 s of looper time lets the locked game's pending work run out.
        idle(4000);
    }

    /**
     * Deals a new game from a deal string as the app's own start does: transfer and pairs flags,
     * the seat that deals first, then the deck. Returns when the first turn is handed out.
     */
    static void deal(boolean transfer, boolean pairs, int opener, int... deck) {
        // Each card takes two digits: transfer, no pairs, opener 2 and cards 5 and 17 give
        // "1_0_2_0517".
        StringBuilder sb = new StringBuilder((transfer ? "1_" : "0_") + (pairs ? "1_" : "0_") + opener + "_");
        for (int card : deck) sb.append(card < 10 ? "0" : "").append(card);
        final BoardView old = DurakUiHelper.gameBoard;
        activity.showView(new AutoPlayTable(activity), sb.toString());
        // Waits up to 30 s for a board other than the old one, with an attacker set.
        waitFor(() -> DurakUiHelper.gameBoard != old && !DurakUiHelper.gameBoard.dealt
                && DurakUiHelper.getAttacker() > 0, 30000);
    }

    /** A whole deck: the given cards first (as they are dealt), the trump card last, the rest between. */
    static int[] deck(int trump, int... first) {
        // first must hold distinct cards from 0 to 35 other than the trump; a duplicate overruns
        // the array. For example, deck(0, 5, 7) gives 5, 7, 1, 2, 3, 4, 6, 8, ..., 35, 0.
        int[] deck = new int[36];
        boolean[] used = new boolean[36];
        for (int i = 0; i < first.length; i++) {
            deck[i] = first[i];
            used[first[i]] = true;
        }
        used[trump] = true;
        deck[35] = trump;
        int at = first.length;
        for (int n = 0; n < 36; n++) if (!used[n]) deck[at++] = n;
        return deck;
    }

    /** Lets ms of real time pass with the main looper running. */
    static void idle(long ms) {
        // Steps of 20 ms: the real sleep lets other threads run, and idleFor advances the looper's
        // clock. ms rounds up to a multiple of 20, so idle(30) takes two steps.
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        // Polls every 100 ms. The assert checks once more, so a condition met at the last moment
        // passes.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) idle(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** How many threads that a method of owner started are still running. */
    static long running(Object owner, String method) {
        // Counts live threads whose class was declared in that method of owner's class and whose
        // enclosing instance is owner itself. Threads made from a lambda have no such class and
        // are not counted. A class declared in a static method has no this$0, so field then
        // throws.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && t.getClass().getEnclosingMethod() != null && t.getClass().getEnclosingMethod().getName().equals(method)
                && t.getClass().getEnclosingClass() == owner.getClass() && field(t, "this$0") == owner).count();
    }

    static ArcLayout seat(int n) {
        return DurakUiHelper.getSeat(n);
    }

    static PieceView card(int n) {
        return DurakUiHelper.cards[n];
    }

    static int onTable(int slot) {
        PieceView p = DurakUiHelper.tablePile.get(slot);
        // An empty slot reads as -1.
        return p == null ? -1 : p.getIndex();
    }

    static boolean inHand(int seat, int n) {
        for (int i = 0; i < seat(seat).getCount(); i++) if (seat(seat).getItem(i).getIndex() == n) return true;
        return false;
    }

    /** A field that the app keeps to itself, read as a test must. */
    static Object field(Object o, Class<?> type, String name) {
        try {
            // getDeclaredField looks at type alone, not its superclasses. That is why fields
            // declared higher up need the type parameter.
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of reading as null.
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) {
        return field(o, o.getClass(), name);
    }

    /** Robolectric's NSD resolves a service: as NsdManager does, it lets go of the listener, then reports. */
    static void resolve(org.robolectric.shadows.ShadowNsdManager nsd, android.net.nsd.NsdServiceInfo service) {
        // Takes the first listener for the service. If there is none, this throws.
        android.net.nsd.NsdManager.ResolveListener listener = nsd.getResolveListeners(service).get(0);
        try {
            java.lang.reflect.Method release = org.robolectric.shadows.ShadowNsdManager.class
                    .getDeclaredMethod("removeResolveListener", android.net.nsd.NsdManager.ResolveListener.class);
            release.setAccessible(true);
            release.invoke(nsd, listener);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The listener is released before the report, so it is no longer registered while
        // onServiceResolved runs.
        listener.onServiceResolved(service);
    }

    /** A whole deck from 35 down to 0, as a deal string writes it. */
    static String deckDown() {
        StringBuilder deck = new StringBuilder();
        // 36 two-digit entries make "3534...0100", 72 characters.
        for (int n = 35; n >= 0; n--) deck.append(n < 10 ? "0" : "").append(n);
        return deck.toString();
    }

    /** Every view of a type under root, in drawing order. */
    static <T extends View> java.util.List<T> all(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // root itself comes first, then its children depth first.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((android.view.ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The control showing a value, in a row or stepper of the given type under root. */
    static app.game.board.tiles.InfoTile tile(View root, Class<?> row, int value) {
        for (app.game.board.tiles.InfoTile t : all(root, app.game.board.tiles.InfoTile.class))
            if (t.getValue() == value && row.isInstance(t.getParent())) return t;
        throw new AssertionError("no control " + value);
    }

    /** The user picks a listed device, service or player by its name. */
    static void pick(View list, String name) {
        // Waits up to 15 s for an exact text match, then clicks the first one found.
        waitFor(() -> all(list, android.widget.TextView.class).stream().anyMatch(t -> t.getText().toString().equals(name)), 15000);
        all(list, android.widget.TextView.class).stream().filter(t -> t.getText().toString().equals(name)).findFirst().get().performClick();
        idle(300);
    }

    /** A tap on a view. */
    static void tap(View v) {
        // Down and up at (1, 1) in the view's own coordinates.
        touch(v, 1, 1, 1, 1);
        idle(700);
    }

    /** The user drags a card of the hand up onto the table and lets it go. */
    static void play(int n) {
        PieceView p = card(n);
        // Drags from 5 px inside the card's origin to the middle of the screen, three large
        // margins above the card.
        float up = p.origin.y - 3 * DurakUiHelper.marginLarge;
        touch(p, p.origin.x + 5, p.origin.y + 5, DurakUiHelper.screenWidth / 2f, up);
        idle(1500);
    }

    /** A tap on the middle of the table. */
    static void tapTable() {
        float x = DurakUiHelper.screenWidth / 2f, y = DurakUiHelper.screenHeight / 2f;
        // There is no idle afterwards, so callers must let the looper run themselves.
        touch(DurakUiHelper.gameBoard, x, y, x, y);
    }

    /** A downward swipe over the table. */
    static void swipeDown() {
        float x = DurakUiHelper.screenWidth / 2f, y = DurakUiHelper.screenHeight / 2f - DurakUiHelper.marginLarge;
        touch(DurakUiHelper.gameBoard, x, y, x, y + 2 * DurakUiHelper.marginLarge);
    }

    private static void touch(View v, float x1, float y1, float x2, float y2) {
        // Event times step by 40 ms, the same as the idle between events.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        idle(40);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2, y2, 0));
        idle(40);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
