package unnamed;

public final class ProtoFieldRegistry implements RegistrarModule {
    public static final ProtoFieldRegistry INSTANCE = new ProtoFieldRegistry();

    static {
        Class<ProtoField> fieldType = ProtoField.class;
        ProtoIntEncoding encoding = ProtoIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeProtoField(fieldType, new ProtoFieldAnnotation(1, encoding)));
        Class<ProtoField> fieldType1 = ProtoField.class;
        ProtoIntEncoding encoding1 = ProtoIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeProtoField(fieldType1, new ProtoFieldAnnotation(2, encoding1)));
        Class<ProtoField> fieldType2 = ProtoField.class;
        ProtoIntEncoding encoding2 = ProtoIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeProtoField(fieldType2, new ProtoFieldAnnotation(3, encoding2)));
        Class<ProtoField> fieldType3 = ProtoField.class;
        ProtoIntEncoding encoding3 = ProtoIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeProtoField(fieldType3, new ProtoFieldAnnotation(4, encoding3)));
    }

    public ProtoFieldRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        throw ErrorFactory.forObject(value);
    }
}
