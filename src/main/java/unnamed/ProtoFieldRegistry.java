/*
 * Singleton registrar module whose class load builds descriptors for proto fields 1 through 4,
 * each with the default int encoding.
 */
package unnamed;

public final class ProtoFieldRegistry implements RegistrarModule {
    public static final ProtoFieldRegistry INSTANCE = new ProtoFieldRegistry();

    static {
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(1, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(2, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(3, ProtoIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(4, ProtoIntEncoding.DEFAULT)));
    }

    public ProtoFieldRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        // accept never returns normally; it always throws the error that ErrorFactory makes for
        // the value.
        throw ErrorFactory.forObject(value);
    }
}
