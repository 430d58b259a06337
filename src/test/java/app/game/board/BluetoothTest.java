/*
 * Drives the Bluetooth panel through the broadcasts and request results the system would deliver.
 * A Peer on Robolectric's socket streams plays the other phone and exchanges underscore-separated
 * messages with the app. One test has the app listen, accept an invitation and take a seat at
 * Bob's table. Another has the app find Bob's phone, invite it and deal its own table. A third
 * checks that leaving the app turns the radio back off when it was off at the start. stop() runs
 * after each test.
 */
package app.game.board;

import static app.game.board.Table.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import app.discovery.BluetoothPanel;
import app.discovery.ThirdSeatView;
import app.game.board.InternetTest.Peer;
import app.game.board.popups.ActionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Bluetooth play: Robolectric's Bluetooth shadows stand for the radio; the test gives its broadcasts and a peer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @After
    public void tearDown() {
        stop();
    }


    /**
     * A device as discovery would report it: the given address, with the given name set on its
     * shadow.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void panelListensIsInvitedAndTakesItsSeat() throws Exception {
        start(2, 1, false, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turned off first, so the asserts below show that showing the panel turned the radio on
        // and named it "Me".
        adapter.disable();
        DurakUiHelper.gameBoard.showGameOverlay(12);
        idle(1500);
        BluetoothPanel panel = (BluetoothPanel) DurakUiHelper.gameBoard.gameOverlay;
        assertEquals("Me", adapter.getName());
        assertTrue(adapter.isEnabled());

        // the radio reports it is on: the panel asks to be discoverable, the user allows it
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The panel asks to become discoverable with request code 160760 for 600 s; returning 600
        // as the result code is the system's way of saying the user allowed it.
        idle(300);
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.intent.getAction());
        assertEquals(160760, ask.requestCode);
        assertEquals(600, ask.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(activity).receiveResult(ask.intent, 600, null);
        // The server socket appears once the panel listens, and the connection below is made on
        // it.
        waitFor(() -> field(panel, BluetoothPanel.class, "serverSocket") != null, 5000);
        panel.setPanelEnabled(true);                       // discovery started again at once: one loop runs on
        idle(1200);
        // After 1200 ms only one setPanelEnabled loop may still be running.
        assertEquals(1, running(panel, "setPanelEnabled"));

        // discovery finds a device
        idle(700);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:56", "Carl")));
        // The finished broadcast ends the scan; the wait passes once the found name is shown on
        // the panel.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> all(panel, TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Carl")), 5000);

        // Bob's phone connects and invites; the user accepts
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) field(panel, BluetoothPanel.class, "serverSocket"))
                .deviceConnected(device("00:11:22:33:44:55", "Bob"));
        ShadowBluetoothSocket radio = shadowOf(socket);
        Peer bob = new Peer(null, radio.getOutputStreamSink(), radio.getInputStreamFeeder());
        // The invitation raises an ActionView; tapping its tile 10 accepts, and the app answers
        // with its own name.
        bob.send("invi_1Bob");
        waitFor(() -> DurakUiHelper.gameBoard.knockOverlay instanceof ActionView, 10000);
        tap(tile(DurakUiHelper.gameBoard.knockOverlay, ActionView.class, 10));
        bob.expect("invi_1Me_1");

        // Bob's table, its settings and the deal
        bob.send("stol_2_Bob_Me_");
        bob.send("game_1_0");
        // The deal is sent only after game_1_0 has turned transfer rules on, so the game starts
        // under those settings.
        waitFor(() -> DurakUiHelper.transferRules, 10000);
        bob.send("play_3_1_0_4_" + deckDown() + "_1Bob__1Me_");
        // The app acknowledges the deal with "over"; it then shows the third-seat board with six
        // cards for seat 3, Bob's label on pile 1, and deck card 0 at the bottom of the deck.
        bob.expect("over");
        waitFor(() -> DurakUiHelper.gameBoard instanceof ThirdSeatView && seat(3).getCount() == 6, 30000);
        assertEquals("Bob", DurakUiHelper.gameBoard.pileView1.getLabel());
        assertEquals(0, DurakUiHelper.deckPile.get(DurakUiHelper.deckPile.count() - 1).getIndex());
    }

    @Test
    public void leavingTheAppPutsBluetoothBackAsItWas() {
        start(2, 1, false, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        // Stopping and restarting starts the activity with the radio off; turning it on afterwards
        // must be undone by the next stop.
        controller.pause().stop();
        controller.restart().start().resume();                 // Bluetooth was off at the start
        adapter.enable();
        controller.pause().stop();
        assertFalse(adapter.isEnabled());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RadioDevice.class)
    public void panelInvitesAFoundDeviceAndDeals() throws Exception {
        start(2, 1, false, false);
        DurakUiHelper.gameBoard.showGameOverlay(12);
        idle(1500);
        BluetoothPanel panel = (BluetoothPanel) DurakUiHelper.gameBoard.gameOverlay;
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(300);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 600, null);
        idle(700);
        BluetoothDevice bobsPhone = device("00:11:22:33:44:57", "Bob");
        // Lets the SDP UUID fetch succeed; the ACTION_UUID broadcast below delivers its answer
        // after the invitation tap.
        shadowOf(bobsPhone).setFetchUuidsWithSdpResult(true);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bobsPhone));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        pick(panel, "Bob");

        tap(tile(panel, BluetoothPanel.class, 10));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, bobsPhone));
        // The newest socket in RadioDevice.sockets is taken as the connection to Bob's phone.
        waitFor(() -> !RadioDevice.sockets.isEmpty(), 5000);
        ShadowBluetoothSocket radio = shadowOf(RadioDevice.sockets.get(RadioDevice.sockets.size() - 1));
        Peer bob = new Peer(null, radio.getOutputStreamSink(), radio.getInputStreamFeeder());
        bob.acceptsTheUsersInvitation();

        tap(tile(panel, BluetoothPanel.class, 2));                     // the table opens
        tap(tile(panel, BluetoothPanel.class, 3));                     // and is dealt
        // The app's own table lists the user first, the reverse of the order in Bob's deal in the
        // first test.
        assertTrue(bob.expect("play_3_").endsWith("_1Me__1Bob_"));
        bob.send("over");
        // After Bob's "over" the app shows the first-seat board and the user holds six cards.
        waitFor(() -> DurakUiHelper.gameBoard instanceof app.discovery.FirstSeatView && seat(1).getCount() == 6, 30000);
    }
}
