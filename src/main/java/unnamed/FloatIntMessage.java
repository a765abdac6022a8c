/*
 * Lite protobuf-style message with four int fields and two repeated float lists, registered as the
 * class's default instance at class load. Static setters record presence bits in bitField0_. The
 * adders replace an immutable list with a growable mutable copy before appending. dynamicMethod
 * answers the runtime's requests for the schema, new instances, builders and the default instance.
 */
package unnamed;

import java.util.Arrays;

public final class FloatIntMessage extends LiteMessage implements LiteMessageView {
    /**
     * Presence bits: value 1 marks firstInt_ as set and value 2 marks secondInt_.
     */
    private int bitField0_;
    private static final FloatIntMessage DEFAULT_INSTANCE = new FloatIntMessage();
    private int firstInt_;
    private FloatList firstFloat_;
    private int thirdInt_;
    private int fourthInt_;
    private FloatList secondFloat_;
    private int secondInt_;

    static {
        LiteMessage.registerDefaultInstance(FloatIntMessage.class, DEFAULT_INSTANCE);
    }

    public FloatIntMessage() {
        super();
        // Both lists start as the shared EMPTY list, so the first add must copy before writing.
        this.firstFloat_ = GrowableFloatList.EMPTY;
        this.secondFloat_ = GrowableFloatList.EMPTY;
    }

    public static FloatIntMessageBuilder newBuilder() {
        return ((FloatIntMessageBuilder) (DEFAULT_INSTANCE.createBuilder()));
    }

    public static void setSecondInt(FloatIntMessage message, int value) {
        message.bitField0_ |= 2;
        message.secondInt_ = value;
    }

    public static void addFirstFloat(FloatIntMessage message, float value) {
        FloatList list = message.firstFloat_;
        // An immutable list is swapped for a mutable copy with doubled capacity, or 10 when empty;
        // e.g. size 10 grows to 20, and later adds reuse the mutable list.
        if (!(((ProtoList) list).mutable)) {
            GrowableFloatList current = (GrowableFloatList) list;
            int size = current.size;
            int capacity = size == 0 ? 10 : size + size;
            // Doubling a size above Integer.MAX_VALUE / 2 wraps negative, and this check catches
            // it.
            if (capacity < size) {
                SharedLog.throwOverflow();
                return;
            }

            list = message.firstFloat_ = new GrowableFloatList(Arrays.copyOf(current.array, capacity), current.size, true);
        }

        ((GrowableFloatList) list).add(value);
    }

    public static void addSecondFloat(FloatIntMessage message, float value) {
        FloatList list = message.secondFloat_;
        // Same copy-on-write growth as addFirstFloat, applied to secondFloat_.
        if (!(((ProtoList) list).mutable)) {
            GrowableFloatList current = (GrowableFloatList) list;
            int size = current.size;
            int capacity = size == 0 ? 10 : size + size;
            if (capacity < size) {
                SharedLog.throwOverflow();
                return;
            }

            list = message.secondFloat_ = new GrowableFloatList(Arrays.copyOf(current.array, capacity), current.size, true);
        }

        ((GrowableFloatList) list).add(value);
    }

    public static void setFirstInt(FloatIntMessage message, int value) {
        message.bitField0_ |= 1;
        message.firstInt_ = value;
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage other) {
        // Codes are shifted by one: code 1 returns byte 1, 3 the schema, 4 a new instance, 5 a
        // builder and 6 the default instance; code 2 and any other code return null.
        switch (method - 1) {
            case 0: {
                return Byte.valueOf((byte) 1);
            }
            case 2: {
                Object[] fields = {"", "", "", "", "", "", ""};
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", fields);
            }
            case 3: {
                return new FloatIntMessage();
            }
            case 4: {
                return new FloatIntMessageBuilder(DEFAULT_INSTANCE);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                return null;
            }
        }
    }
}
