/*
 * Singleton encoder that builds two property descriptors, numbered 1 and 2, when the class
 * initializes. Its encode always throws the error EncodingErrors.of builds for the value.
 */
package unnamed;

public final class ConverterRegistrarC implements ValueEncoder {
    public static final ConverterRegistrarC INSTANCE = new ConverterRegistrarC();

    static {
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, new ProtoFieldImpl(1, IntEncodingType.DEFAULT)));
        FieldDescriptors.descriptor(FieldDescriptors.propertyOf(ProtoField.class, new ProtoFieldImpl(2, IntEncodingType.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw EncodingErrors.of(value);
    }
}
