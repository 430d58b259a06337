package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.discovery.FirstSeatView;
import app.discovery.NetworkPanel;
import app.game.board.tiles.DeviceListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Internet play: the app on one side, the game server's stand-in and a peer on its socket on the other. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {
    /**
     * Both processes start fresh for every test and are ended in tearDown.
     */
    private Process server, backend;

    /** A second player, speaking the game server's protocol over its socket. */
    static final class Peer {
        final Socket socket;
        final java.io.OutputStream out;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        /**
         * Opens a session, then announces the display name; the session socket is this peer's
         * socket.
         */
        Peer(String userId, String name) throws Exception {
            this(session(userId));
            send(socket, "name_" + name);
        }

        /**
         * The first connection only hands out a port: the reply is parsed as a number, and a
         * missing or non-numeric reply throws. The first socket is closed once the session socket
         * is open.
         */
        private static Socket session(String userId) throws Exception {
            try (Socket first = new Socket("127.0.0.1", 16760)) {
                send(first, userId);
                return new Socket("127.0.0.1", Integer.parseInt(read(first.getInputStream())));
            }
        }

        /** A peer on a socket that is already connected. */
        Peer(Socket connected) throws java.io.IOException {
            this(connected, connected.getInputStream(), connected.getOutputStream());
        }

        /** A peer on a connection's two streams. */
        Peer(Socket socket, InputStream in, java.io.OutputStream out) {
            this.socket = socket;
            this.out = out;
            // Collects framed messages until the stream ends (read returns null) or fails on a
            // non-pipe stream.
            Thread reader = new Thread(() -> {
                while (true) {
                    try {
                        String m = read(in);
                        if (m == null) return;
                        received.add(m);
                    } catch (Exception e) {
                        // a pipe (Robolectric's Bluetooth socket) breaks while its last writer
                        // thread has ended; the next writer mends it
                        if (!(in instanceof java.io.PipedInputStream)) return;
                        try {
                            // A short pause keeps a broken pipe from being retried in a busy loop.
                            Thread.sleep(100);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            });
            // As a daemon, a reader still blocked on read does not keep the JVM alive after the
            // tests.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Every message ends with the three-character marker "<X>", so message text must not
         * contain it.
         */
        static void send(Socket s, String text) throws Exception {
            s.getOutputStream().write((text + "<X>").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        }

        void send(String text) throws Exception {
            out.write((text + "<X>").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Reads one byte at a time until the buffer ends with the marker, and returns the text
         * before it. Returns null when the stream ends first, dropping any partial message.
         */
        static String read(InputStream in) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) {
                b.write(c);
                String s = b.toString("UTF-8");
                if (s.endsWith("<X>")) return s.substring(0, s.length() - 3);
            }
            return null;
        }

        /** Bob as a guest that the user's phone invited over a radio: he accepts and has no photo. */
        void acceptsTheUsersInvitation() throws Exception {
            accepts("Bob", "2_Me_Bob");
        }

        /** A guest, named name, accepts the user's invitation, sees the table and has no photo. */
        void accepts(String name, String table) throws Exception {
            // The order a guest sees: the invitation, its answer, the table and a request for a
            // photo.
            expect("invi_1Me");
            send("invi_1" + name + "_1");
            expect("stol_" + table);
            expect("foto");
            send("foto_0");
        }

        /** The next message starting with prefix, waiting while the app's looper runs. */
        String expect(String prefix) throws Exception {
            return expect(prefix, "");
        }

        /** The next message starting with prefix and holding part. */
        String expect(String prefix, String part) throws Exception {
            // 200 rounds of idle(100) give roughly 20 seconds before failing. Messages that do not
            // match are taken off the queue and lost, so a later expect never sees them.
            for (int i = 0; i < 200; i++) {
                for (String m; (m = received.poll(0, TimeUnit.MILLISECONDS)) != null; )
                    if (m.startsWith(prefix) && m.contains(part)) return m;
                // The app only sends while its looper runs, so the wait goes through idle, not a
                // blocking poll.
                idle(100);
            }
            throw new AssertionError("no " + prefix);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Server output goes to target/game-server.log for reading after a failure.
        server = new ProcessBuilder("python3", "stubs/game/server.py").redirectErrorStream(true)
                .redirectOutput(new File("target/game-server.log")).start();
        // Up to 50 tries 100 ms apart, about 5 seconds, for the server to listen. If it never
        // does, the loop ends silently and the test fails later.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", 16760)) {
                s.getOutputStream().write("probe<X>".getBytes());
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        File out = Files.createTempDirectory("backend").toFile();
        // game_host points the app at the local server.
        backend = backend(out, "game_host = 127.0.0.1",
                "ad_app_id = stand-in-ad-app-0000000000000000000", "ad_unit_id = stand-in-ad-unit-000000000000000000");
    }

    @After
    public void tearDown() throws InterruptedException {
        // The app stops before the processes it talks to are ended.
        stop();
        server.destroy();
        backend.destroy();
        server.waitFor();                          // its port is free for the next test
    }


    /** Lobby, invitation, table and deal, as the user and Bob do them; returns Bob's deal. */
    private static String dealWithBob(Peer bob) throws Exception {

        // the user picks Internet (the menu's confirm opens this panel): the panel connects and lists the other players
        DurakUiHelper.gameBoard.showGameOverlay(13);
        idle(700);
        NetworkPanel panel = (NetworkPanel) DurakUiHelper.gameBoard.gameOverlay;
        DeviceListView list = all(panel, DeviceListView.class).get(0);
        pick(list, "Bob");
        bob.expect("list_", "1Me|");

        // inviting: the row, then the play button
        tap(tile(panel, NetworkPanel.class, 10));
        String invite = bob.expect("invi_");
        // The invitation carries the user's id, the user's name and Bob's id "peerBob" as given in
        // bob().
        assertEquals("invi_" + DurakUiHelper.userId + "_1Me_peerBob", invite);
        // Bob's answer is the invitation with his name in place of the user's and "_1" appended.
        bob.send(invite.replace("_1Me_", "_1Bob_") + "_1");               // Bob accepts
        bob.expect("stol_2_Me_Bob");
        // The phase is read by reflection; the deal cannot start before it is reached.
        waitFor(() -> (int) field(panel, app.discovery.GameView.class, "phase") == 6, 10000);

        // the host opens the table, sets transfer rules and deals
        tap(tile(panel, NetworkPanel.class, 2));
        tap(tile(panel, NetworkPanel.class, 15));
        assertEquals("game_1_0", bob.expect("game_"));
        tap(tile(panel, NetworkPanel.class, 3));
        String deal = bob.expect("play_");
        assertTrue(deal.startsWith("play_3_1_0_"));                        // Bob sits at seat 3
        // Waits for the new board with the user's six cards.
        waitFor(() -> DurakUiHelper.gameBoard instanceof FirstSeatView && seat(1).getCount() == 6, 30000);
        // the same deck on both sides
        String deck = deal.split("_")[5];
        // Characters 70 and 71, parsed as a number, must equal the index of the app's last deck
        // card; otherwise the two sides hold different decks.
        assertEquals(Integer.parseInt(deck.substring(70, 72)), DurakUiHelper.deckPile.get(DurakUiHelper.deckPile.count() - 1).getIndex());
        assertEquals("Bob", DurakUiHelper.gameBoard.pileView3.getLabel());
        return deal;
    }

    private Peer bob() throws Exception {
        start(2, 1, false, false);
        // Bob connects only once the app has taken its game host from the back end.
        waitFor(() -> "127.0.0.1".equals(DurakUiHelper.primaryHost), 15000);
        return new Peer("peerBob", "1Bob");
    }

    @Test
    public void movesGoBothWaysThroughTheServer() throws Exception {
        Peer bob = bob();
        dealWithBob(bob);
        // Waits until the user attacks and the board takes input.
        waitFor(() -> DurakUiHelper.getAttacker() == 1 && DurakUiHelper.gameBoard.ready, 20000);
        int card = seat(1).getItem(0).getIndex();
        play(card);
        // The move carries the user's seat 1 and the card index.
        assertEquals("move_1_" + card, bob.expect("move_"));
        bob.send("take_3_0");                                         // Bob takes
        waitFor(() -> DurakUiHelper.retryCount > 0 && DurakUiHelper.gameBoard.ready, 15000);
        tapTable();                                                    // nothing more to throw in
        bob.expect("nadd_");
        // Bob at seat 3 holds his six cards plus the one he took: 7.
        waitFor(() -> inHand(3, card) && seat(3).getCount() == 7, 15000);
    }

    @Test
    public void photosReachTheOtherSeats() throws Exception {
        // The user's photo exists before the start, so the app has one to send.
        File mine = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "foto.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(mine)) {
            android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Peer bob = bob();
        bob.expect("foto");                                            // the server asks for Bob's photo
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        photo.write("foto_".getBytes());
        android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, photo);
        photo.write("<X>".getBytes());
        // PNG bytes are written raw, not through send(String), which would encode them as UTF-8
        // text.
        bob.socket.getOutputStream().write(photo.toByteArray());
        dealWithBob(bob);
        // Compared by reference: Bob's photo replaces the image object.
        android.graphics.Bitmap before = DurakUiHelper.gameBoard.pileView3.getImage();
        waitFor(() -> DurakUiHelper.gameBoard.pileView3.getImage() != before, 20000);
        bob.send("foto");                                              // Bob's game asks for the others'
        bob.expect("foto_1_");
    }

    @Test
    public void aPlayerWhoLeavesEndsTheTable() throws Exception {
        Peer bob = bob();
        dealWithBob(bob);
        // Closing Bob's socket is his leaving; the app shows a message and returns to the network
        // panel.
        bob.socket.close();
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(app.game.board.tiles.Strings.get(45)), 15000);
        waitFor(() -> DurakUiHelper.gameBoard.gameOverlay instanceof NetworkPanel, 15000);
    }

    @Test
    public void voiceMessagesReachTheirSeatAndArePlayed() throws Exception {
        Peer bob = bob();
        dealWithBob(bob);
        // Granted before the voice button is tapped.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        tap(all(DurakUiHelper.gameBoard, app.game.board.tiles.ButtonView.class).get(1));
        app.game.board.popups.RecordView recorder = (app.game.board.popups.RecordView) DurakUiHelper.gameBoard.gameOverlay;
        // what the microphone recorded
        Files.write(new File(DurakUiHelper.outroSoundPath).toPath(), "a recorded clip".getBytes());
        tap(tile(recorder, app.game.board.popups.RecordView.class, 35));      // to Bob, at seat 3
        assertEquals("audi_1_3_a recorded clip", bob.expect("audi_"));

        bob.send("audi_3_1_hello back");
        File received = new File(DurakUiHelper.introSoundPath);
        // Received clips are written to introSoundPath.
        waitFor(() -> received.exists() && "hello back".equals(read(received)), 10000);
        waitFor(() -> played.stream().anyMatch(ds -> VoiceTest.clip(ds).equals(DurakUiHelper.introSoundPath)), 10000);

        // a long clip whose end marker falls across two of the app's 10240-byte reads, then a short one
        bob.send("audi_3_1_" + "a".repeat(10242 - "audi_3_1_".length()));
        bob.send("audi_3_1_hello again");
        // The short clip replaces the long one in the same file.
        waitFor(() -> "hello again".equals(read(received)), 10000);
    }

    /**
     * Returns "" while the file is missing or unreadable, so waitFor keeps polling instead of
     * throwing.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void anInvitationFromAnotherPlayerIsShownAndAnswered() throws Exception {
        Peer bob = bob();
        DurakUiHelper.gameBoard.showGameOverlay(13);
        idle(700);
        bob.expect("list_", "1Me|");
        bob.send("invi_peerBob_1Bob_" + DurakUiHelper.userId);
        waitFor(() -> DurakUiHelper.gameBoard.knockOverlay instanceof app.game.board.popups.ActionView, 15000);
        assertTrue(all(DurakUiHelper.gameBoard.knockOverlay, TextView.class).stream()
                .anyMatch(t -> t.getText().toString().startsWith("Bob")));
        tap(tile(DurakUiHelper.gameBoard.knockOverlay, app.game.board.popups.ActionView.class, 10));
        // Accepting answers with the user's name in place of Bob's and "_1" appended.
        assertEquals("invi_peerBob_1Me_" + DurakUiHelper.userId + "_1", bob.expect("invi_"));
        // seated at Bob's table, the user sees who sits there
        waitFor(() -> (int) field(DurakUiHelper.gameBoard.gameOverlay, app.discovery.GameView.class, "phase") == 7, 10000);
    }

    @Test
    public void theEndIsCountedAsANetworkGameAndTheHostDealsAgain() throws Exception {
        Peer bob = bob();
        dealWithBob(bob);
        waitFor(() -> DurakUiHelper.getAttacker() == 1 && DurakUiHelper.gameBoard.ready, 20000);
        // late in the game: the deck is used up and the user holds one card
        DurakUiHelper.deckPile.clear();
        int card = seat(1).getItem(0).getIndex();
        // Leaves only that card in the user's hand.
        for (int n = 0; n < 36; n++) if (n != card && inHand(1, n)) seat(1).removeItem(card(n));
        int total = MainActivity.statTotal8, won = MainActivity.statDone8;   // transfer rules: their network row
        play(card);
        bob.expect("move_1_" + card);
        bob.send("take_3_0");
        waitFor(() -> DurakUiHelper.gameBoard.locked, 20000);
        // The user's last card ends the game as a win, so both the games count and the wins count
        // rise by one.
        assertEquals(total + 1, MainActivity.statTotal8);
        assertEquals(won + 1, MainActivity.statDone8);

        // Kept to tell the next game's board from this one.
        BoardView over = DurakUiHelper.gameBoard;
        tapTable();                                                    // the host deals the next game
        // Bob keeps seat 3 in the next deal.
        assertTrue(bob.expect("play_3_").startsWith("play_3_1_0_"));
        waitFor(() -> DurakUiHelper.gameBoard != over && seat(1).getCount() == 6, 30000);
    }
}
