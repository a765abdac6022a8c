/*
 * Singleton registrar module that builds tagged-field descriptors for fields 1 to 3 with default
 * int encoding at class load.
 */
package unnamed;

public final class TaggedFieldTripleRegistry implements RegistrarModule {
    public static final TaggedFieldTripleRegistry INSTANCE = new TaggedFieldTripleRegistry();

    static {
        DescriptorUtil.build(DescriptorUtil.describeTaggedField(TaggedField.class, new TaggedFieldAnnotation(1, TaggedIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeTaggedField(TaggedField.class, new TaggedFieldAnnotation(2, TaggedIntEncoding.DEFAULT)));
        DescriptorUtil.build(DescriptorUtil.describeTaggedField(TaggedField.class, new TaggedFieldAnnotation(3, TaggedIntEncoding.DEFAULT)));
    }

    public TaggedFieldTripleRegistry() {
        super();
    }

    @Override
    public final void accept(Object value, Object context) {
        // accept always throws the error ErrorFactory makes for the value and never returns.
        throw ErrorFactory.forObject(value);
    }
}
