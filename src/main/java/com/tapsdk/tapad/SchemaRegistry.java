/*
 * Builds and caches one schema per protobuf message class. getSchema first checks the concurrent
 * cache. On a miss, it rejects classes that extend neither GeneratedMessageLite nor the class held
 * in g0.a, reads the message info, and builds either a message-set schema or a field-based schema.
 * The field-based schema's list, unknown-field, extension and map parts are chosen by lite versus
 * full and by syntax. putIfAbsent keeps whichever schema was stored first, so concurrent callers
 * for one class receive the same instance.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Schema registry that provides thread-safe schema caching
 * and schema retrieval with lazy initialization.
 */
public final class SchemaRegistry {

    /**
     * Shared instance for callers that do not need a separate cache.
     */
    public static final SchemaRegistry DEFAULT = new SchemaRegistry();

    /**
     * Raw map from message class to its built schema.
     */
    public final ConcurrentHashMap schemaCache = new ConcurrentHashMap<>();
    public final MessageSchemaFactory schemaFactory = new MessageSchemaFactory();

    public final <T> com.tapsdk.tapad.protobuf.f0<T> getSchema(Class<T> messageType) {
        Objects.requireNonNull(messageType, "messageType");
        com.tapsdk.tapad.protobuf.f0 schema = (com.tapsdk.tapad.protobuf.f0) this.schemaCache.get(messageType);
        if (schema == null) {
            // When g0.a is null, the check below never rejects a class.
            Class generatedMessageClass = com.tapsdk.tapad.protobuf.g0.a;
            if (!GeneratedMessageLite.class.isAssignableFrom(messageType) && generatedMessageClass != null
                    && !generatedMessageClass.isAssignableFrom(messageType)) {
                throw new IllegalArgumentException("Message classes must extend GeneratedMessageV3 or GeneratedMessageLite");
            }
            MessageDescriptorInfo messageInfo = this.schemaFactory.messageInfoFactory.messageInfoFor(messageType);
            boolean messageSetWireFormat = messageInfo.isMessageSetWireFormat();
            boolean lite = GeneratedMessageLite.class.isAssignableFrom(messageType);
            // Message-set wire format gets a d0 schema built from an unknown-field schema, an
            // extension schema and the default instance; the full path fails if its extension
            // schema is not loaded.
            if (messageSetWireFormat) {
                if (lite) {
                    com.tapsdk.tapad.protobuf.l0 unknownFieldSchema = com.tapsdk.tapad.protobuf.g0.d;
                    com.tapsdk.tapad.protobuf.l extensionSchema = ExtensionSchemaHolder.LITE_SCHEMA;
                    com.tapsdk.tapad.protobuf.a0 defaultInstance = messageInfo.getDefaultInstance();
                    schema = new com.tapsdk.tapad.protobuf.d0<>(unknownFieldSchema, extensionSchema, defaultInstance);
                } else {
                    com.tapsdk.tapad.protobuf.j0 unknownFieldSchema = com.tapsdk.tapad.protobuf.g0.b;
                    com.tapsdk.tapad.protobuf.k extensionSchema = ExtensionSchemaHolder.FULL_SCHEMA;
                    if (extensionSchema == null) {
                        throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                    }
                    com.tapsdk.tapad.protobuf.a0 defaultInstance = messageInfo.getDefaultInstance();
                    schema = new com.tapsdk.tapad.protobuf.d0<>(unknownFieldSchema, extensionSchema, defaultInstance);
                }
            } else {
                InstanceFactory instanceFactory;
                com.tapsdk.tapad.protobuf.u listFieldSchema;
                com.tapsdk.tapad.protobuf.j0 unknownFieldSchema;
                com.tapsdk.tapad.protobuf.k extensionSchema;
                com.tapsdk.tapad.protobuf.y mapFieldSchema;
                if (lite) {
                    // A syntax of 1 is taken as proto2, and only then do lite messages get an
                    // extension schema.
                    boolean proto2 = messageInfo.getSyntax() == 1;
                    instanceFactory = InstanceFactories.LITE;
                    listFieldSchema = com.tapsdk.tapad.protobuf.u.b;
                    unknownFieldSchema = com.tapsdk.tapad.protobuf.g0.d;
                    extensionSchema = proto2 ? ExtensionSchemaHolder.LITE_SCHEMA : null;
                    mapFieldSchema = MapSchemas.LITE;
                    // only raw message infos can be turned into a schema here
                    if (!(messageInfo instanceof RawMessageData)) {
                        StructuralMessageData structuralInfo = (StructuralMessageData) messageInfo;
                        throw null;
                    }
                } else {
                    boolean proto2 = messageInfo.getSyntax() == 1;
                    instanceFactory = InstanceFactories.FULL;
                    // Full proto2 uses g0.b for unknown fields plus the full extension schema; any
                    // other syntax uses g0.c and no extensions.
                    if (proto2) {
                        listFieldSchema = com.tapsdk.tapad.protobuf.u.a;
                        unknownFieldSchema = com.tapsdk.tapad.protobuf.g0.b;
                        extensionSchema = ExtensionSchemaHolder.FULL_SCHEMA;
                        if (extensionSchema == null) {
                            throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                        }
                    } else {
                        listFieldSchema = com.tapsdk.tapad.protobuf.u.a;
                        unknownFieldSchema = com.tapsdk.tapad.protobuf.g0.c;
                        extensionSchema = null;
                    }
                    mapFieldSchema = MapSchemas.FULL;
                    // only raw message infos can be turned into a schema here
                    if (!(messageInfo instanceof RawMessageData)) {
                        StructuralMessageData structuralInfo = (StructuralMessageData) messageInfo;
                        throw null;
                    }
                }
                // c0.a combines the raw message info with the chosen parts into the field-based
                // schema.
                schema = com.tapsdk.tapad.protobuf.c0.a((RawMessageData) messageInfo, instanceFactory, listFieldSchema,
                        unknownFieldSchema, extensionSchema, mapFieldSchema);
            }
            // If another thread cached a schema first, that one is returned and the one just built
            // is dropped.
            com.tapsdk.tapad.protobuf.f0 chkSchema = (com.tapsdk.tapad.protobuf.f0) this.schemaCache.putIfAbsent(messageType, schema);
            if (chkSchema != null) {
                schema = chkSchema;
            }
        }
        return schema;
    }
}
