/*
 * Supplies the lite protobuf runtime pieces that the generated messages build on. Default
 * instances are registered per message class in a concurrent map, and each message answers
 * numbered requests through dynamicMethod. GrowableFloatList is an array-backed float list that
 * refuses additions when it is not mutable. ProtoOutput turns a field number and a wire type into
 * the tag it writes as an unsigned varint.
 */
package unnamed;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The lite protobuf runtime's pieces that the generated messages name.

abstract class LiteMessage {
    /**
     * Registrations may come from several threads at once; a second registration for the same
     * class replaces the first, and a null type or instance throws NullPointerException.
     */
    private static final Map<Class<?>, LiteMessage> defaultInstances = new ConcurrentHashMap<>();

    static void registerDefaultInstance(Class<?> type, LiteMessage instance) {
        defaultInstances.put(type, instance);
    }

    /** The messages number their methods from 1; 5 makes a new builder. */
    final Object createBuilder() {
        return dynamicMethod(5, null);
    }

    abstract Object dynamicMethod(int method, LiteMessage other);
}

abstract class LiteMessageBase extends LiteMessage {
    UnknownFields unknownFields;
}

interface LiteMessageView {
}

final class UnknownFields {
    static final UnknownFields EMPTY = new UnknownFields();
}

class RawMessageInfo {
    final LiteMessage defaultInstance;
    final String info;
    final Object[] objects;

    RawMessageInfo(LiteMessage defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}

final class MessageSchemaInfo extends RawMessageInfo {
    MessageSchemaInfo(LiteMessage defaultInstance, String info, Object[] objects) {
        super(defaultInstance, info, objects);
    }
}

final class DefaultProtoMessageBuilder {
    final DefaultProtoMessage defaultInstance;

    DefaultProtoMessageBuilder(DefaultProtoMessage defaultInstance, byte kind) {
        this.defaultInstance = defaultInstance;
    }
}

final class FloatIntMessageBuilder {
    final FloatIntMessage defaultInstance;

    FloatIntMessageBuilder(FloatIntMessage defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}

interface FloatList {
}

abstract class ProtoList {
    boolean mutable;

    ProtoList(boolean mutable) {
        this.mutable = mutable;
    }
}

final class GrowableFloatList extends ProtoList implements FloatList {
    /**
     * It has size zero and is not mutable, so any add on this shared instance throws.
     */
    static final GrowableFloatList EMPTY = new GrowableFloatList(new float[0], 0, false);
    float[] array;
    int size;

    GrowableFloatList(float[] array, int size, boolean mutable) {
        super(mutable);
        this.array = array;
        this.size = size;
    }

    void add(float value) {
        // The check comes before growth, so a frozen list never reallocates its array.
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
        if (size == array.length) {
            // Grows by half plus one: an empty array becomes length 1, and a full array of 4
            // becomes 7. The +1 is what lets growth start from zero.
            array = Arrays.copyOf(array, size * 3 / 2 + 1);
        }
        array[size++] = value;
    }
}

interface Message {
    int getSerializedSize(Schema schema);
}

interface Schema {
    void writeTo(Message message, WrapperDelegate writer);
}

abstract class ProtoOutput {
    WrapperDelegate wrapper;

    abstract void writeUInt32(int value);

    final void writeTag(int fieldNumber, int wireType) {
        // The low three bits hold the wire type and the rest hold the field number, so field 1
        // with wire type 2 gives 8 | 2 = 10.
        writeUInt32(fieldNumber << 3 | wireType);
    }
}
