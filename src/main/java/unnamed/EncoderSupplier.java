/*
 * Supplies a transport from the factory, choosing the transport name and the encoder by a variant
 * byte fixed at construction.
 */
package unnamed;

public final class EncoderSupplier implements Supplier {
    public final byte variant;
    public final TransportFactory transport;

    public EncoderSupplier(TransportFactory transport, byte variant) {
        super();
        this.variant = variant;
        this.transport = transport;
    }

    @Override
    public final Object get() {
        // Values 0 to 4 pick specific name and encoder pairs; any other value, negatives included,
        // falls to "proto" with ProtoFallbackEncoder. Each get() calls create again, since nothing
        // is cached here.
        switch (variant) {
            case 0:
                return transport.create(new TransportName("json"), ByteEncoder.INSTANCE);
            case 1:
                return transport.create(new TransportName("proto"), ProtoEncoder.INSTANCE);
            case 2:
                return transport.create(new TransportName("json"), new JsonEncoder((byte) 26));
            case 3:
                return transport.create(new TransportName("proto"), new ByteEncoder((byte) 26));
            case 4:
                return transport.create(new TransportName("json"), new ProtoEncoder((byte) 27, false));
            default:
                return transport.create(new TransportName("proto"), new ProtoFallbackEncoder((byte) 26));
        }
    }
}
