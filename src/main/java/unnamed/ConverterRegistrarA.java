/*
 * Singleton encoder that builds three property descriptors, numbered 1 to 3, when the class
 * initializes. Its encode writes nothing and throws whatever EncodingErrors.of builds for the
 * value.
 */
package unnamed;

public final class ConverterRegistrarA implements ValueEncoder {
    public static final ConverterRegistrarA INSTANCE = new ConverterRegistrarA();

    static {
        // The descriptors are built for their side effects only; no reference to them is kept.
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, new ProtoFieldImpl(1, IntEncodingType.DEFAULT)));
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, new ProtoFieldImpl(2, IntEncodingType.DEFAULT)));
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, new ProtoFieldImpl(3, IntEncodingType.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw EncodingErrors.of(value);
    }
}
