package app.game.board;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of AppHost for Wi-Fi, when two or more instances run on one machine
 * (-Dair=folder): the network between them. Robolectric's NSD shadow reaches no other device, so
 * each instance keeps its app's registered services as files in the shared folder ("nsd-" and the
 * service's name, holding its type and port), and reports the others' files to its app as found
 * services and, when asked, as services resolved to this machine. The games' sockets are real
 * loopback sockets.
 */
final class Airwaves {
    private final File dir;
    private final ShadowNsdManager nsd;
    private final Set<String> found = new HashSet<>();          // services told to a discovery listener
    /**
     * Names this instance wrote on the previous tick. A name no longer registered has its file
     * deleted, so the others stop finding it.
     */
    private Set<String> registeredBefore = new HashSet<>();
    private long next = 0;

    Airwaves(File dir, Activity activity) {
        this.dir = dir;
        dir.mkdirs();
        nsd = Shadow.extract(activity.getSystemService(android.content.Context.NSD_SERVICE));
    }

    /** Called from the main looper: does what the network would have done since the last call. */
    @SuppressWarnings("unchecked")
    void tick() throws Exception {
        // Runs at most once per 500 ms of uptime; the first call always runs because next starts
        // at 0.
        if (SystemClock.uptimeMillis() < next) return;
        next = SystemClock.uptimeMillis() + 500;
        Map<NsdManager.RegistrationListener, NsdServiceInfo> registered =
                (Map<NsdManager.RegistrationListener, NsdServiceInfo>) Table.field(null, ShadowNsdManager.class, "registeredListeners");
        // This app's own services: their files are written here and skipped when reading, so an
        // app never finds itself.
        Set<String> mine = new HashSet<>();
        for (NsdServiceInfo s : registered.values()) {
            mine.add(s.getServiceName());
            keep(new File(dir, "nsd-" + s.getServiceName()), s.getServiceType() + " " + s.getPort());
        }
        for (String gone : registeredBefore)
            if (!mine.contains(gone)) Files.deleteIfExists(new File(dir, "nsd-" + gone).toPath());
        registeredBefore = mine;

        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // The file name after "nsd-" is the service name.
            String name = f.getName().substring(4);
            if (!f.getName().startsWith("nsd-") || mine.contains(name)) continue;
            // A file holds the type and the port split by one space. Example: "T 40123" gives type
            // T and port 40123, so a type must hold no space.
            String[] typeAndPort = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split(" ");
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName(name);
            service.setServiceType(typeAndPort[0]);
            for (NsdManager.DiscoveryListener l : listed(nsd.getDiscoveryListeners(typeAndPort[0])))
                if (found.add(System.identityHashCode(l) + name)) l.onServiceFound(service);
            // Only resolved when the app has asked. The host is loopback because every instance
            // runs on this machine.
            if (!listed(nsd.getResolveListeners(service)).isEmpty()) {
                service.setHost(InetAddress.getLoopbackAddress());
                service.setPort(Integer.parseInt(typeAndPort[1]));
                Table.resolve(nsd, service);
            }
        }
    }

    /** Writes a file of the shared folder only when what it holds changes, so that others seldom see it half written. */
    static void keep(File f, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Unchanged text is not rewritten, so a reader in another instance rarely meets a file
        // being written.
        if (!f.exists() || !java.util.Arrays.equals(Files.readAllBytes(f.toPath()), bytes)) Files.write(f.toPath(), bytes);
    }

    private static <T> List<T> listed(List<T> list) {
        // The shadow's lists may be null when nothing is registered for a type or service.
        return list == null ? Collections.emptyList() : list;
    }
}
