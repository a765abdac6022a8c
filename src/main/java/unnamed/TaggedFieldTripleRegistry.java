package unnamed;

public final class TaggedFieldTripleRegistry implements RegistrarModule {
    public static final TaggedFieldTripleRegistry INSTANCE = new TaggedFieldTripleRegistry();

    static {
        Class<TaggedField> fieldType = TaggedField.class;
        TaggedIntEncoding encoding = TaggedIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeTaggedField(fieldType, new TaggedFieldAnnotation(1, encoding)));
        Class<TaggedField> fieldType1 = TaggedField.class;
        TaggedIntEncoding encoding1 = TaggedIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeTaggedField(fieldType1, new TaggedFieldAnnotation(2, encoding1)));
        Class<TaggedField> fieldType2 = TaggedField.class;
        TaggedIntEncoding encoding2 = TaggedIntEncoding.DEFAULT;
        DescriptorUtil.build(DescriptorUtil.describeTaggedField(fieldType2, new TaggedFieldAnnotation(3, encoding2)));
    }

    public TaggedFieldTripleRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        throw ErrorFactory.forObject(value);
    }
}
