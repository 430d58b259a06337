package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdServiceInfo;
import android.widget.TextView;

import app.discovery.FirstSeatView;
import app.discovery.NsdDiscoveryHost;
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

    @After
    public void tearDown() {
        stop();
    }


    /** The user picks Wi-Fi: the panel opens, listens and registers its service. */
    private static NsdDiscoveryHost openWifi() {
        start(2, 1, false, false);
        DurakUiHelper.gameBoard.showHelpOverlay(14);
        idle(700);
        NsdDiscoveryHost panel = (NsdDiscoveryHost) DurakUiHelper.gameBoard.helpOverlay;
        waitFor(() -> field(panel, NsdDiscoveryHost.class, "serverSocket") != null, 5000);
        NsdServiceInfo mine = new NsdServiceInfo();
        mine.setServiceName("durak_Me");
        mine.setServiceType("_http._tcp.");
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(android.content.Context.NSD_SERVICE));
        waitFor(() -> nsd.getRegistrationListener(mine) != null, 5000);
        assertEquals(((ServerSocket) field(panel, NsdDiscoveryHost.class, "serverSocket")).getLocalPort(),
                nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(mine)).getPort());
        return panel;
    }

    /** The user finds Bob's service, invites him, opens the table and deals; returns Bob. */
    private static Peer hostDealsToBob() throws Exception {
        NsdDiscoveryHost panel = openWifi();      // the app listens

        // a peer's service turns up on the network
        Peer bob;
        try (ServerSocket bobListens = new ServerSocket(0)) {
            NsdServiceInfo bobService = new NsdServiceInfo();
            bobService.setServiceName("durak_Bob");
            bobService.setServiceType("_http._tcp.");
            bobService.setHost(InetAddress.getLoopbackAddress());
            bobService.setPort(bobListens.getLocalPort());
            ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(android.content.Context.NSD_SERVICE));
            waitFor(() -> !nsd.getDiscoveryListeners("_http._tcp.").isEmpty(), 5000);
            nsd.getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(bobService);
            pick(panel, "Bob");

            // the user taps Bob and the play button; the service resolves
            tap(tile(panel, NsdDiscoveryHost.class, 10));
            nsd.getResolveListeners(bobService).get(0).onServiceResolved(bobService);
            bobListens.setSoTimeout(10000);
            bob = new Peer(bobListens.accept());
            bob.acceptsTheUsersInvitation();

            tap(tile(panel, NsdDiscoveryHost.class, 2));               // the table opens
            tap(tile(panel, NsdDiscoveryHost.class, 15));              // transfer rules reach Bob
            bob.expect("game_1_0");
            tap(tile(panel, NsdDiscoveryHost.class, 3));               // and is dealt
            String deal = bob.expect("play_3_");
            bob.send("over");
            waitFor(() -> DurakUiHelper.gameBoard instanceof FirstSeatView && seat(1).getCount() == 6, 30000);
            assertTrue(deal.startsWith("play_3_1_0_") && deal.endsWith("_1Me__1Bob_"));
        }
        return bob;
    }

    @Test
    public void foundServiceIsInvitedDealtToAndPlayedToTheEnd() throws Exception {
        Peer bob = hostDealsToBob();
        waitFor(() -> DurakUiHelper.getSelectedTable() == 1 && DurakUiHelper.gameBoard.ready, 20000);
        DurakUiHelper.deckPile.clear();                              // late in the game
        int card = seat(1).getItem(0).getIndex();
        for (int n = 0; n < 36; n++) if (n != card && inHand(1, n)) seat(1).removeItem(card(n));
        int total = MainActivity.statTotal8;
        play(card);
        bob.expect("move_1_" + card);
        bob.send("conf");
        bob.send("take_3_0");                                         // Bob takes: the user is out of cards
        waitFor(() -> DurakUiHelper.gameBoard.locked, 20000);
        assertEquals(total + 1, MainActivity.statTotal8);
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
        int port = ((ServerSocket) field(panel, NsdDiscoveryHost.class, "serverSocket")).getLocalPort();

        Peer bob = new Peer(new Socket("127.0.0.1", port));         // Bob's phone found the service
        bob.send("invi_1Bob");
        waitFor(() -> DurakUiHelper.gameBoard.knockOverlay instanceof app.game.board.popups.ActionView, 10000);
        tap(tile(DurakUiHelper.gameBoard.knockOverlay, app.game.board.popups.ActionView.class, 10));
        bob.expect("invi_1Me_1");

        bob.send("stol_2_Bob_Me_");
        bob.send("play_3_0_0_4_" + deckDown() + "_1Bob__1Me_");
        bob.expect("over");
        waitFor(() -> DurakUiHelper.gameBoard instanceof app.discovery.ThirdSeatView && seat(3).getCount() == 6
                && DurakUiHelper.getSelectedTable() == 1, 30000);
        bob.send("move_1_25");                                        // Bob, the host at seat 1, attacks
        waitFor(() -> onTable(0) == 25, 10000);
        bob.expect("conf");
    }

    @Test
    public void leavingThePanelClosesItsSockets() throws Exception {
        NsdDiscoveryHost panel = openWifi();
        ServerSocket listening = (ServerSocket) field(panel, NsdDiscoveryHost.class, "serverSocket");
        activity.onBackPressed();
        idle(700);
        assertTrue(listening.isClosed());
        assertTrue(DurakUiHelper.gameBoard.helpOverlay == null);
    }
}
