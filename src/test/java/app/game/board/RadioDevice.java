package app.game.board;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The radio's part that Robolectric leaves out: a device's insecure RFCOMM socket, which the
 * inviting side opens. Each socket is kept, so a test can play the device on its other end.
 */
@Implements(BluetoothDevice.class)
public class RadioDevice extends ShadowBluetoothDevice {
    static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        sockets.add(socket);
        return socket;
    }
}
