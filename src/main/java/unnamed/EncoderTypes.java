/*
 * Describes encoder fields and builds the error an encoder raises for a value it cannot encode.
 * Each annotation record pairs a tag number with an int encoding enum whose only constant is
 * DEFAULT. A descriptor is built by wrapping one annotation in a single-entry map keyed by its
 * interface type and then taking a read-only view of that map. DescriptorUtil and ErrorFactory
 * only forward to FieldDescriptors and EncodingErrors.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

// The encoders' field descriptors and their errors, as the registrars name them.

interface ValueEncoder {
    void encode(Object value, Object context);
}

interface RegistrarModule {
    void accept(Object value, Object context);
}

interface ProtoField {
}

interface TaggedField {
}

interface FieldTag {
}

enum IntEncodingType { DEFAULT }

enum ProtoIntEncoding { DEFAULT }

enum TaggedIntEncoding { DEFAULT }

enum TagEncodingType { DEFAULT }

record ProtoFieldImpl(int tag, IntEncodingType intEncoding) implements ProtoField {
}

record ProtoFieldAnnotation(int tag, ProtoIntEncoding intEncoding) implements ProtoField {
}

record TaggedFieldAnnotation(int tag, TaggedIntEncoding intEncoding) implements TaggedField {
}

record FieldTagImpl(int tag, TagEncodingType intEncoding) implements FieldTag {
}

/** A property is its annotation keyed by the annotation's type; a descriptor is the properties, fixed. */
final class FieldDescriptors {
    static Map<Class<?>, Object> propertyOf(Class<?> type, Object value) {
        // The returned map has exactly one entry and rejects any put or remove, so a second
        // property needs a new map.
        return Collections.singletonMap(type, value);
    }

    static Map<Class<?>, Object> tagOf(Class<?> type, Object value) {
        return propertyOf(type, value);
    }

    static Map<Class<?>, Object> descriptor(Map<Class<?>, Object> properties) {
        // This is a read-only view, not a copy: later writes to the passed map still show through
        // it.
        return Collections.unmodifiableMap(properties);
    }
}

final class DescriptorUtil {
    static Map<Class<?>, Object> describeProtoField(Class<ProtoField> type, ProtoFieldAnnotation field) {
        return FieldDescriptors.propertyOf(type, field);
    }

    static Map<Class<?>, Object> describeTaggedField(Class<TaggedField> type, TaggedFieldAnnotation field) {
        return FieldDescriptors.propertyOf(type, field);
    }

    static Map<Class<?>, Object> build(Map<Class<?>, Object> properties) {
        return FieldDescriptors.descriptor(properties);
    }
}

/** The error an encoder throws for a value it has no encoder for. */
final class EncodingErrors {
    static RuntimeException of(Object value) {
        // A null value throws NullPointerException here instead; a value of an anonymous class has
        // no canonical name, so the message ends in null.
        return new IllegalArgumentException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}

final class ErrorFactory {
    static RuntimeException forObject(Object value) {
        return EncodingErrors.of(value);
    }
}
