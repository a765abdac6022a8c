/*
 * Singleton registrar module that builds one proto field descriptor, field 1 with default
 * encoding, at class load.
 */
package unnamed;

public final class ProtoFieldSingleRegistry implements RegistrarModule {
    public static final ProtoFieldSingleRegistry INSTANCE = new ProtoFieldSingleRegistry();

    static {
        DescriptorUtil.build(DescriptorUtil.describeProtoField(ProtoField.class, new ProtoFieldAnnotation(1, ProtoIntEncoding.DEFAULT)));
    }

    public ProtoFieldSingleRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        // Always throws the error ErrorFactory builds for the value.
        throw ErrorFactory.forObject(value);
    }
}
