// Stand-in for the device's resolver behind android.net.DnsResolver (Robolectric's query and rawQuery throw):
// answers query and rawQuery from a small in-memory table, through the caller's executor and callback. A name
// not in the table gets NXDOMAIN (rcode 3).
package tech.branolix.relyvpn.host;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(DnsResolver.class)
public class ShadowLocalDnsResolver {
    private static final Map<String, InetAddress> HOSTS = Map.of("localhost", InetAddress.getLoopbackAddress());
    private static final int NXDOMAIN = 3;

    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal cancellationSignal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        // network, flags and cancellationSignal are ignored, so a cancelled query is still
        // answered, unlike Android.
        InetAddress address = HOSTS.get(domain);
        executor.execute(() -> callback.onAnswer(address == null ? List.of() : List.of(address),
                address == null ? NXDOMAIN : 0));
    }

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancellationSignal, DnsResolver.Callback<? super byte[]> callback) {
        StringBuilder name = new StringBuilder();
        int pos = 12;
        for (; query[pos] != 0; pos += query[pos] + 1) {
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos + 1, query[pos], StandardCharsets.US_ASCII));
        }
        InetAddress address = HOSTS.get(name.toString());
        boolean typeA = query[pos + 1] == 0 && query[pos + 2] == DnsResolver.TYPE_A;
        int answers = address != null && typeA ? 1 : 0;
        ByteBuffer reply = ByteBuffer.allocate(pos + 5 + 16).put(query, 0, pos + 5);
        reply.put(2, (byte) 0x81).put(3, (byte) (address == null ? 0x80 | NXDOMAIN : 0x80));
        reply.putShort(6, (short) answers).putShort(8, (short) 0).putShort(10, (short) 0);
        if (answers == 1) {
            reply.putShort((short) 0xC00C).putShort((short) DnsResolver.TYPE_A).putShort((short) DnsResolver.CLASS_IN)
                    .putInt(60).putShort((short) 4).put(address.getAddress());
        }
        byte[] bytes = Arrays.copyOf(reply.array(), reply.position());
        executor.execute(() -> callback.onAnswer(bytes, address == null ? NXDOMAIN : 0));
    }
}
