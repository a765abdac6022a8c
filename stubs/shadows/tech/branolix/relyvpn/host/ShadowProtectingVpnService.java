// Stand-in for the system's side of VpnService.protect(int) (Robolectric's returns false): as Android does for
// an app whose VPN is up, the socket is protected (recorded here) and protect returns true. The rest is
// Robolectric's ShadowVpnService (prepare follows setPrepareResult).
package tech.branolix.relyvpn.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    private static final List<Integer> protectedSockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        // Any number returns true, even one that is no open socket, where Android returns false.
        protectedSockets.add(socket);
        return true;
    }

    /** The descriptors protected so far. */
    public static List<Integer> protectedSockets() {
        return protectedSockets;
    }

    @Resetter
    public static void reset() {
        ShadowVpnService.reset();
        protectedSockets.clear();
    }
}
