// Stand-in for the TUN device that VpnService.Builder.establish() opens on Android (Robolectric's establish()
// returns null). The interface is one end of a connected pair of packet sockets (tun_device.c); the other end,
// network(), plays the network side: a test writes packets there and reads what the VPN app writes to its TUN.
// As on Android, establish() gives null while the app is not prepared (VpnService.prepare, which follows
// ShadowVpnService.setPrepareResult, returns an Intent), and config() is what the app asked of the Builder.
package tech.branolix.relyvpn.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    static {
        System.loadLibrary("tundevice");
    }

    private static VpnConfig config;
    private static ParcelFileDescriptor network;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        BuilderReflector builder = reflector(BuilderReflector.class, realBuilder);
        builder.establish(); // Android's part: the addresses and routes go into the configuration
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        // No TUN interface is made, so the Builder's MTU, addresses and routes shape nothing the
        // descriptors carry; they only show in config().
        int[] pair = socketPair();
        reset();
        config = builder.getConfig();
        network = descriptor(pair[1]);
        return descriptor(pair[0]);
    }

    /** What ParcelFileDescriptor.adoptFd does, without FileDescriptor.setInt$ (needs jdk.internal.access). */
    private static ParcelFileDescriptor descriptor(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", fd);
        return new ParcelFileDescriptor(descriptor);
    }

    /** The configuration of the last TUN established. */
    public static VpnConfig config() {
        return config;
    }

    /** The network side of the last TUN established. */
    public static ParcelFileDescriptor network() {
        return network;
    }

    @Resetter
    public static void reset() throws IOException {
        if (network != null) network.close();
        network = null;
        config = null;
    }

    private static native int[] socketPair();

    @ForType(VpnService.Builder.class)
    interface BuilderReflector {
        @Direct
        ParcelFileDescriptor establish();

        @Accessor("mConfig")
        VpnConfig getConfig();
    }
}
