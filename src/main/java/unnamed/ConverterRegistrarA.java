package unnamed;

public final class ConverterRegistrarA implements ValueEncoder {
    public static final ConverterRegistrarA INSTANCE = new ConverterRegistrarA();

    static {
        IntEncodingType encoding = IntEncodingType.DEFAULT;
        ProtoFieldImpl field = new ProtoFieldImpl(1, encoding);
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, field));
        IntEncodingType encoding2 = IntEncodingType.DEFAULT;
        ProtoFieldImpl field2 = new ProtoFieldImpl(2, encoding2);
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, field2));
        IntEncodingType encoding3 = IntEncodingType.DEFAULT;
        ProtoFieldImpl field3 = new ProtoFieldImpl(3, encoding3);
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, field3));
    }

    /**
     * Every call throws the error built from the value, so this encoder never writes output.
     */
    @Override
    public final void encode(Object value, Object context) {
        throw EncodingErrors.of(value);
    }
}
