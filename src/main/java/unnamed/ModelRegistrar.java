/*
 * Singleton encoder that builds one tag descriptor, numbered 1, when the class initializes; encode
 * always throws the error EncodingErrors.of builds for the value.
 */
package unnamed;

public final class ModelRegistrar implements ValueEncoder {
    public static final ModelRegistrar INSTANCE = new ModelRegistrar();

    static {
        FieldDescriptors.descriptor(FieldDescriptors.tagOf(FieldTag.class, new FieldTagImpl(1, TagEncodingType.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw EncodingErrors.of(value);
    }
}
