/*
 * Singleton registrar module that builds descriptors for proto fields numbered 1 to 4 with default
 * int encoding when its class loads.
 */
package unnamed;

public final class ProtoFieldRegistryAlt implements RegistrarModule {
    public static final ProtoFieldRegistryAlt INSTANCE = new ProtoFieldRegistryAlt();

    static {
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(1, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(2, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(3, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(4, ProtoIntEncoding.DEFAULT)));
    }

    public ProtoFieldRegistryAlt() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        // Every call throws the ErrorFactory error for the given value, and the context is not
        // used.
        throw ErrorFactory.forObject(value);
    }
}
