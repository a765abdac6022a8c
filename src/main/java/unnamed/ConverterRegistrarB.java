package unnamed;

public final class ConverterRegistrarB implements ValueEncoder {
    public static final ConverterRegistrarB INSTANCE = new ConverterRegistrarB();

    static {
        IntEncodingType encoding = IntEncodingType.DEFAULT;
        ProtoFieldImpl field = new ProtoFieldImpl(1, encoding);
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, field));
        IntEncodingType encoding2 = IntEncodingType.DEFAULT;
        ProtoFieldImpl field2 = new ProtoFieldImpl(2, encoding2);
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, field2));
    }

    /**
     * Always throws the error built from the value. Nothing is written.
     */
    @Override
    public final void encode(Object value, Object context) {
        throw EncodingErrors.of(value);
    }
}
