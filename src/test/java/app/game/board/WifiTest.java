/*
 * Robolectric tests of Wi-Fi play, where a Peer on a loopback socket plays the other phone and
 * ShadowNsdManager plays the network. The test reads the panel's service registration from the
 * shadow and delivers found services to the panel's discovery listeners. Each side then exchanges
 * underscore-separated messages over the socket. openWifi opens the panel, and hostInvites needs
 * that open panel because it waits for the panel's discovery listeners. hostDealsToBob chains both
 * and then deals.
 */
package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdServiceInfo;
import android.widget.TextView;

import app.discovery.FirstSeatView;
import app.discovery.NsdDiscoveryHost;
import app.game.board.tiles.AnimatedCursorView;
import app.game.board.InternetTest.Peer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Wi-Fi play: the app on one side, a peer on a loopback socket on the other; Robolectric's NSD shadow stands for the network. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * JUnit runs this after every test, even a failing one, so Table's stop is reached whatever
     * the test's outcome.
     */
    @After
    public void tearDown() {
        stop();
    }


    /** The user picks Wi-Fi: the panel opens, listens and registers its service. */
    private static NsdDiscoveryHost openWifi() {
        start(2, 1, false, false);
        DurakUiHelper.gameBoard.showGameOverlay(14);
        idle(700);
        NsdDiscoveryHost panel = (NsdDiscoveryHost) DurakUiHelper.gameBoard.gameOverlay;
        // The panel's private serverSocket is read by reflection and polled, because it may be set
        // only after the overlay shows; reading the port earlier would give null.
        waitFor(() -> field(panel, NsdDiscoveryHost.class, "serverSocket") != null, 5000);
        // Built only as a lookup key for the shadow, with the name and type the panel is expected
        // to register.
        NsdServiceInfo mine = new NsdServiceInfo();
        mine.setServiceName("durak_Me");
        mine.setServiceType("_http._tcp.");
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(android.content.Context.NSD_SERVICE));
        waitFor(() -> nsd.getRegistrationListener(mine) != null, 5000);
        // The registered port must equal the panel's listening port, so a peer that resolves the
        // service connects to that socket.
        assertEquals(((ServerSocket) field(panel, NsdDiscoveryHost.class, "serverSocket")).getLocalPort(),
                nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(mine)).getPort());
        return panel;
    }

    /** The user finds each guest's service and invites the guest, who accepts; returns the guests. */
    private static Peer[] hostInvites(NsdDiscoveryHost panel, String... names) throws Exception {
        Peer[] guests = new Peer[names.length];
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(android.content.Context.NSD_SERVICE));
        for (int i = 0; i < names.length; i++) {
            // the guest's service turns up on the network
            try (ServerSocket listens = new ServerSocket(0)) {
                NsdServiceInfo service = new NsdServiceInfo();
                service.setServiceName("durak_" + names[i]);
                service.setServiceType("_http._tcp.");
                service.setHost(InetAddress.getLoopbackAddress());
                service.setPort(listens.getLocalPort());
                // Discovery must have started before the service is delivered; otherwise the loop
                // below would reach no listener.
                waitFor(() -> !nsd.getDiscoveryListeners("_http._tcp.").isEmpty(), 5000);
                for (android.net.nsd.NsdManager.DiscoveryListener l : nsd.getDiscoveryListeners("_http._tcp.")) l.onServiceFound(service);
                pick(panel, names[i]);

                // the user taps the guest and the play button; the service resolves
                tap(tile(panel, NsdDiscoveryHost.class, 10));
                // Completing resolution hands the app the loopback host and port set above, so it
                // connects to this socket.
                resolve(nsd, service);
                // accept gives up with a SocketTimeoutException after 10 s, so a connection that
                // never comes fails the test instead of hanging it.
                listens.setSoTimeout(10000);
                guests[i] = new Peer(listens.accept());
            }
            // The expected count grows with each guest. For names Bob and Carl, i=0 gives
            // "2_Me_Bob" and i=1 gives "3_Me_Bob_Carl".
            guests[i].accepts(names[i], (i + 2) + "_Me_" + String.join("_", java.util.Arrays.copyOf(names, i + 1)));
        }
        return guests;
    }

    /** The user finds Bob's service, invites him, opens the table and deals; returns Bob. */
    private static Peer hostDealsToBob() throws Exception {
        NsdDiscoveryHost panel = openWifi();      // the app listens
        Peer bob = hostInvites(panel, "Bob")[0];
        tap(tile(panel, NsdDiscoveryHost.class, 2));               // the table opens
        tap(tile(panel, NsdDiscoveryHost.class, 15));              // transfer rules reach Bob
        bob.expect("game_1_0");
        tap(tile(panel, NsdDiscoveryHost.class, 3));               // and is dealt
        String deal = bob.expect("play_3_");
        bob.send("over");
        // The game has started once the board is a FirstSeatView and seat 1 holds six cards.
        waitFor(() -> DurakUiHelper.gameBoard instanceof FirstSeatView && seat(1).getCount() == 6, 30000);
        assertTrue(deal.startsWith("play_3_1_0_") && deal.endsWith("_1Me__1Bob_"));
        return bob;
    }

    @Test
    public void foundServiceIsInvitedDealtToAndPlayedToTheEnd() throws Exception {
        Peer bob = hostDealsToBob();
        // Seat 1 must be the attacker and the board ready before a card can be played.
        waitFor(() -> DurakUiHelper.getAttacker() == 1 && DurakUiHelper.gameBoard.ready, 20000);
        DurakUiHelper.deckPile.clear();                              // late in the game
        int card = seat(1).getItem(0).getIndex();
        // Every card index 0–35 still held by seat 1 except the chosen one is removed, so the play
        // below empties the hand.
        for (int n = 0; n < 36; n++) if (n != card && inHand(1, n)) seat(1).removeItem(card(n));
        // Snapshot taken so that the finished game can be checked to raise statTotal8 by exactly
        // one.
        int total = MainActivity.statTotal8;
        play(card);
        bob.expect("move_1_" + card);
        bob.send("conf");
        bob.send("take_3_0");                                         // Bob takes: the user is out of cards
        waitFor(() -> DurakUiHelper.gameBoard.locked, 20000);
        assertEquals(total + 1, MainActivity.statTotal8);
        // The finished board is kept so that the later wait can tell the new game by a different
        // board object.
        BoardView over = DurakUiHelper.gameBoard;
        tapTable();
        bob.expect("play_3_");
        bob.send("over");
        waitFor(() -> DurakUiHelper.gameBoard != over && seat(1).getCount() == 6, 30000);
        bob.socket.close();
    }

    @Test
    public void invitedGuestTakesItsSeatAndSeesTheHostsMoves() throws Exception {
        NsdDiscoveryHost panel = openWifi();
        // Bob connects straight to the panel's port, with no discovery step.
        int port = ((ServerSocket) field(panel, NsdDiscoveryHost.class, "serverSocket")).getLocalPort();

        Peer bob = new Peer(new Socket("127.0.0.1", port));         // Bob's phone found the service
        bob.send("invi_1Bob");
        // Bob's invitation shows as an ActionView in knockOverlay. Tapping its tile makes the app
        // answer with its own invitation line.
        waitFor(() -> DurakUiHelper.gameBoard.knockOverlay instanceof app.game.board.popups.ActionView, 10000);
        tap(tile(DurakUiHelper.gameBoard.knockOverlay, app.game.board.popups.ActionView.class, 10));
        bob.expect("invi_1Me_1");

        bob.send("stol_2_Bob_Me_");
        bob.send("play_3_0_0_4_" + deckDown() + "_1Bob__1Me_");
        bob.expect("over");
        // The app sits at seat 3, holds six cards, and sees seat 1 as attacker before Bob's move
        // is sent.
        waitFor(() -> DurakUiHelper.gameBoard instanceof app.discovery.ThirdSeatView && seat(3).getCount() == 6
                && DurakUiHelper.getAttacker() == 1, 30000);
        bob.send("move_1_25");                                        // Bob, the host at seat 1, attacks
        // Card 25 must land as the first table card before the app confirms the move.
        waitFor(() -> onTable(0) == 25, 10000);
        bob.expect("conf");
    }

    @Test
    public void hostHandsAVoiceMessageOnToTheSeatItIsFor() throws Exception {
        // The panel is opened as in openWifi but without the registration checks.
        start(3, 1, false, false);
        DurakUiHelper.gameBoard.showGameOverlay(14);
        idle(700);
        NsdDiscoveryHost panel = (NsdDiscoveryHost) DurakUiHelper.gameBoard.gameOverlay;
        Peer[] guests = hostInvites(panel, "Bob", "Carl");
        tap(tile(panel, NsdDiscoveryHost.class, 2));
        tap(tile(panel, NsdDiscoveryHost.class, 3));
        // Each guest receives its deal and answers "over" in turn.
        for (Peer guest : guests) {
            guest.expect("play_");
            guest.send("over");
        }
        waitFor(() -> DurakUiHelper.gameBoard instanceof FirstSeatView && seat(1).getCount() == 6, 30000);

        // Cleared so that only clips played from here on are searched.
        played.clear();
        guests[1].send("audi_4_3_to Bob");                        // Carl, at seat 4, to Bob at seat 3
        // The host passes Carl's message to Bob unchanged, and Bob confirms it.
        assertEquals("audi_4_3_to Bob", guests[0].expect("audi_"));
        guests[0].send("conf");
        guests[1].send("audi_4_0_to all");                        // and to everyone: the host plays it too
        assertEquals("audi_4_0_to all", guests[0].expect("audi_"));
        guests[0].send("conf");
        // The broadcast must also be played locally. The file at introSoundPath then holds the
        // message's text.
        waitFor(() -> played.stream().anyMatch(ds -> VoiceTest.clip(ds).equals(DurakUiHelper.introSoundPath)), 10000);
        assertEquals("to all", new String(java.nio.file.Files.readAllBytes(new java.io.File(DurakUiHelper.introSoundPath).toPath())));
        for (Peer guest : guests) guest.socket.close();
        // Once both guest sockets close, cacheRef3 and cacheRef4 must be cleared.
        waitFor(() -> DurakUiHelper.cacheRef3 == null && DurakUiHelper.cacheRef4 == null, 15000);
    }

    @Test
    public void waitingAnimationStoppedAndStartedAtOnceRunsOneWorker() {
        start(2, 1, false, false);
        AnimatedCursorView cursor = new AnimatedCursorView(0, 0, 10, 10);
        // Turning on, off and on again at once must still leave exactly one worker running,
        // counted by the name "setAnimating".
        cursor.setAnimating(true);
        cursor.setAnimating(false);
        cursor.setAnimating(true);
        idle(700);
        assertEquals(1, running(cursor, "setAnimating"));
        cursor.setAnimating(false);
        idle(700);
        assertEquals(0, running(cursor, "setAnimating"));
    }

    @Test
    public void leavingThePanelClosesItsSockets() throws Exception {
        NsdDiscoveryHost panel = openWifi();
        ServerSocket listening = (ServerSocket) field(panel, NsdDiscoveryHost.class, "serverSocket");
        // Going back must close the listening socket and drop the overlay.
        activity.onBackPressed();
        idle(700);
        assertTrue(listening.isClosed());
        assertTrue(DurakUiHelper.gameBoard.gameOverlay == null);
    }
}
