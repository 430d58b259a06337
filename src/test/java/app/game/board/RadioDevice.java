package app.game.board;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The radio's part that Robolectric leaves out: a device's insecure RFCOMM socket, which the
 * inviting side opens. Each socket is kept, with the address of the device it is for, so a test
 * (or AppHost's radio) can play the device on its other end.
 */
@Implements(BluetoothDevice.class)
public class RadioDevice extends ShadowBluetoothDevice {
    /**
     * Every socket made, in order. Copy-on-write lets tests iterate while other threads add.
     */
    static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Read by Link.connect on whatever thread does the connect.
     */
    static final Map<BluetoothSocket, String> addresses = new ConcurrentHashMap<>();
    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        // A socket made without its real constructor.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        sockets.add(socket);
        // The address tells Link.connect which instance's file to reach.
        addresses.put(socket, device.getAddress());
        return socket;
    }
}
