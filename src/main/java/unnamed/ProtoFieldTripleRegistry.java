/*
 * Singleton registrar module that builds descriptors for proto fields 1 to 3, each with default
 * int encoding, when its class loads.
 */
package unnamed;

public final class ProtoFieldTripleRegistry implements RegistrarModule {
    public static final ProtoFieldTripleRegistry INSTANCE = new ProtoFieldTripleRegistry();

    static {
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(1, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(2, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(3, ProtoIntEncoding.DEFAULT)));
    }

    public ProtoFieldTripleRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        // accept always throws the ErrorFactory error for the value and never returns.
        throw ErrorFactory.forObject(value);
    }
}
