package unnamed;

public final class DefaultProtoMessage extends LiteMessageBase {
    private static final DefaultProtoMessage DEFAULT_INSTANCE = new DefaultProtoMessage();
    private byte memoizedIsInitialized;

    static {
        LiteMessage.registerDefaultInstance(DefaultProtoMessage.class, DEFAULT_INSTANCE);
    }

    public DefaultProtoMessage() {
        unknownFields = UnknownFields.EMPTY;
        memoizedIsInitialized = 2;
    }

    public static DefaultProtoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int ordinal, LiteMessage updateHelper) {
        switch (ordinal - 1) {
            case 0:
                return Byte.valueOf(memoizedIsInitialized);
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "\u0003\u0000", null);
            case 3:
                return new DefaultProtoMessage();
            case 4:
                return new DefaultProtoMessageBuilder(DEFAULT_INSTANCE, (byte) 0);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = (byte) (updateHelper != null ? 1 : 0);
                return null;
        }
    }
}
