package unnamed;

public final class ModelRegistrar implements ValueEncoder {
    public static final ModelRegistrar INSTANCE = new ModelRegistrar();

    static {
        TagEncodingType encoding = TagEncodingType.DEFAULT;
        FieldTagImpl tag = new FieldTagImpl(1, encoding);
        FieldDescriptors.descriptor(FieldDescriptors.tagOf(FieldTag.class, tag));
    }

    /**
     * Every call throws for any value.
     */
    @Override
    public final void encode(Object value, Object context) {
        throw EncodingErrors.of(value);
    }
}
