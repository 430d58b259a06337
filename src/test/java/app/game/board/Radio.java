package app.game.board;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The host's part of AppHost for Bluetooth, when two or more instances run on one machine
 * (-Dair=folder): the radio between them. Robolectric's Bluetooth shadows reach no other device, so
 * each instance's adapter, while it is on and discoverable, is kept as a file in the shared folder
 * ("bt-" and its address, holding the port where its RFCOMM connections arrive, and its name). The
 * radio reports its adapter's state changes; a discovery finds the others' files as devices, then
 * finishes; an SDP lookup is answered; an RFCOMM socket's connect reaches the other instance's
 * listening server socket (what its accept returns), and the two sockets' streams are carried over
 * a real loopback socket.
 */
final class Radio {
    /**
     * The instance that Link's connect reaches. It is set only once the constructor has finished,
     * so until then a connect goes to Robolectric alone.
     */
    static Radio on = null;
    private final File dir;
    private final Activity activity;
    private final BluetoothAdapter adapter;
    /**
     * Port 0 takes a free loopback port. That port makes the address, goes into the file, and
     * takes the other instances' calls.
     */
    private final ServerSocket line = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final String address;
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * How many SDP fetches of each device have been answered, so that each new fetch gets its own
     * ACTION_UUID.
     */
    private final Map<BluetoothDevice, Integer> lookups = new HashMap<>();
    private int state;
    /**
     * next is the uptime before which tick does nothing. discoveryEnds is 0 while no discovery is
     * being timed.
     */
    private long next = 0, discoveryEnds = 0;

    /** The adapter: keeps the server socket that the app listens on last. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        /**
         * Volatile because the answering thread reads it while the main thread sets it. A later
         * listen replaces an earlier one.
         */
        static volatile BluetoothServerSocket listening = null;

        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            return listening = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }
    }

    /** An RFCOMM socket: its connect to another instance's device reaches that instance. */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject private BluetoothSocket socket;

        @Implementation
        protected void connect() throws IOException {
            // Only sockets made by RadioDevice have an address. Any other socket connects as
            // Robolectric alone would.
            String to = RadioDevice.addresses.get(socket);
            // A refused or failed call throws here, so super.connect is never reached and the
            // app's connect fails.
            if (to != null && on != null) on.call(socket, to);
            super.connect();
        }
    }

    Radio(File dir, Activity activity) throws IOException {
        this.dir = dir;
        this.activity = activity;
        dir.mkdirs();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Two bytes of the port make the address, so instances on one machine differ. Port 51234
        // (0xC822) gives "02:00:00:00:C8:22".
        address = String.format("02:00:00:00:%02X:%02X", line.getLocalPort() >> 8, line.getLocalPort() & 255);
        shadowOf(adapter).setAddress(address);
        // Starting from the adapter's current state means the first tick reports only a real
        // change.
        state = adapter.getState();
        // A file left behind after exit would be found by the others' discoveries as a device that
        // no one answers for.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> new File(dir, "bt-" + address).delete()));
        Thread answering = new Thread(this::answer);
        // Daemon, so the blocked accept never keeps the JVM from exiting.
        answering.setDaemon(true);
        answering.start();
        on = this;
    }

    /** Called from the main looper: does what the radio would have done since the last call. */
    void tick() throws Exception {
        // Runs at most one pass every 500 ms of uptime.
        if (SystemClock.uptimeMillis() < next) return;
        next = SystemClock.uptimeMillis() + 500;
        // The extras are evaluated left to right, so the previous state is put before state takes
        // the new value.
        if (adapter.getState() != state)
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state = adapter.getState()));
        File mine = new File(dir, "bt-" + address);
        // The file holds "port name", e.g. "51234 Me". It exists only while the adapter is on and
        // discoverable; otherwise it is deleted and the others stop finding it.
        if (adapter.isEnabled() && adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
            Airwaves.keep(mine, line.getLocalPort() + " " + adapter.getName());
        else Files.deleteIfExists(mine.toPath());

        // a discovery takes ten seconds, finds the others' adapters and finishes
        if (!adapter.isDiscovering()) discoveryEnds = 0;
        else if (discoveryEnds == 0) discoveryEnds = SystemClock.uptimeMillis() + 10000;
        else if (SystemClock.uptimeMillis() >= discoveryEnds) {
            // Reached on the first tick at or after the deadline, so a discovery ends up to 500 ms
            // late. A discovery that stops earlier resets the deadline.
            discoveryEnds = 0;
            // This instance's own file is left out. A listing that fails (null) counts as no
            // files.
            File[] files = dir.listFiles((d, name) -> name.startsWith("bt-") && !name.equals(mine.getName()));
            for (File f : files == null ? new File[0] : files) {
                // The limit of 2 keeps a name with spaces whole. A file with no space is skipped.
                String[] portAndName = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split(" ", 2);
                if (portAndName.length < 2) continue;
                // The file name less "bt-" is the device's address.
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device(f.getName().substring(3), portAndName[1]))
                        .putExtra(BluetoothDevice.EXTRA_NAME, portAndName[1]));
            }
            // Cancelling makes isDiscovering false, which resets discoveryEnds on the next tick.
            adapter.cancelDiscovery();
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        // each SDP lookup is answered
        synchronized (devices) {
            // Locked because the answering thread adds devices from another thread.
            for (BluetoothDevice device : devices.values())
                if (shadowOf(device).getFetchUuidsWithSdpCount() > lookups.getOrDefault(device, 0)) {
                    lookups.put(device, shadowOf(device).getFetchUuidsWithSdpCount());
                    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
        }
    }

    private BluetoothDevice device(String address, String name) {
        synchronized (devices) {
            // One object per address, so lookups keeps its count and the app sees the same device
            // each time. Only the name is updated.
            BluetoothDevice device = devices.computeIfAbsent(address, ShadowBluetoothDevice::newInstance);
            shadowOf(device).setName(name);
            // So that the app's fetchUuidsWithSdp returns true.
            shadowOf(device).setFetchUuidsWithSdpResult(true);
            return device;
        }
    }

    /** An RFCOMM connect to the device at this address: its instance answers 1 when its app listens. */
    private void call(BluetoothSocket socket, String to) throws IOException {
        // Reads the target's port from its file. If the target is off or not discoverable, the
        // file is missing, the read throws, and the connect fails.
        String port = new String(Files.readAllBytes(new File(dir, "bt-" + to).toPath()), StandardCharsets.UTF_8).split(" ")[0];
        Socket call = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
        // The call opens with "address name\n". The answer is one byte: 1 accepts, and anything
        // else, end of stream included, is a refusal.
        call.getOutputStream().write((address + " " + adapter.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        if (call.getInputStream().read() != 1) {
            call.close();
            throw new IOException("connection refused");
        }
        carry(socket, call);
    }

    /** Takes the other instances' connects: each reaches the server socket that the app listens on. */
    private void answer() {
        while (true) {
            try {
                Socket call = line.accept();
                StringBuilder from = new StringBuilder();
                // Reads up to a newline. A zero byte or end of stream (-1) also ends the line.
                for (int c; (c = call.getInputStream().read()) > 0 && c != '\n'; ) from.append((char) c);
                String[] addressAndName = from.toString().split(" ", 2);
                BluetoothServerSocket server = Adapter.listening;
                // The closed flag is private, so it is read by reflection. Refusing means closing
                // the call, which the caller reads as end of stream.
                if (server == null || (boolean) Table.field(shadowOf(server), ShadowBluetoothServerSocket.class, "closed")) {
                    call.close();
                    continue;
                }
                // The socket that the app's accept returns, tied to the caller's device.
                BluetoothSocket socket = shadowOf(server).deviceConnected(device(addressAndName[0], addressAndName[1]));
                // 1 is sent only after that socket exists, so the caller's connect returns with a
                // peer in place.
                call.getOutputStream().write(1);
                carry(socket, call);
            } catch (IOException e) {
                // A failed call is logged, and the loop goes on taking calls.
                System.out.println("radio: " + e);
            }
        }
    }

    /** Carries a socket's streams over the line until either end closes. */
    private static void carry(BluetoothSocket socket, Socket line) {
        ShadowBluetoothSocket radio = shadowOf(socket);
        start(() -> {                                   // what the app writes goes out on the line
            byte[] buf = new byte[4096];
            // Closing the line when the app's socket closes gives the other end's reader end of
            // stream.
            try (Socket out = line) {
                while (!closed(radio)) {
                    // Polled every 10 ms. read may return fewer than n bytes, and only that many
                    // are written.
                    int n = Math.min(radio.getOutputStreamSink().available(), buf.length);
                    if (n == 0) Thread.sleep(10);
                    else out.getOutputStream().write(buf, 0, radio.getOutputStreamSink().read(buf, 0, n));
                }
            }
        });
        start(() -> {                                   // what comes in on the line, the app reads
            InputStream in = line.getInputStream();
            byte[] buf = new byte[4096];
            try (PipedOutputStream feeder = radio.getInputStreamFeeder()) {
                // Ends at end of stream. Each chunk is flushed so that the app's reader sees it at
                // once.
                for (int n; (n = in.read(buf)) > 0; feeder.flush())
                    for (int i = 0; i < n; ) {
                        try {
                            // Written byte by byte so a failed write loses nothing: i is not
                            // advanced, and the same byte is tried again.
                            feeder.write(buf[i]);
                            i++;
                        } catch (IOException readerGone) {      // until the app's next reader reads
                            // Once the app's socket is closed, the rest of the line is dropped.
                            if (closed(radio)) return;
                            Thread.sleep(50);
                        }
                    }
            }
        });
    }

    private static boolean closed(ShadowBluetoothSocket radio) {
        // The state is read by reflection and compared by its name.
        return Table.field(radio, ShadowBluetoothSocket.class, "state").toString().equals("CLOSED");
    }

    private interface Work {
        /**
         * Lets the work throw checked exceptions such as InterruptedException.
         */
        void run() throws Exception;
    }

    private static void start(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // the line or the socket closed
            }
        });
        // Daemon, so an open line never keeps the JVM from exiting. Any exception ends the thread
        // quietly.
        thread.setDaemon(true);
        thread.start();
    }
}
