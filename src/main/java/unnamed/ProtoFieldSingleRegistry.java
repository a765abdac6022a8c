package unnamed;

public final class ProtoFieldSingleRegistry implements RegistrarModule {
    public static final ProtoFieldSingleRegistry INSTANCE = new ProtoFieldSingleRegistry();

    static {
        Class<ProtoField> fieldType = ProtoField.class;
        ProtoIntEncoding encoding = ProtoIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeProtoField(fieldType, new ProtoFieldAnnotation(1, encoding)));
    }

    public ProtoFieldSingleRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        throw ErrorFactory.forObject(value);
    }
}
