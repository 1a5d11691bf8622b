/*
 * Supplies protobuf message info through a shared instance. A class is supported when it extends
 * GeneratedMessageLite, and its info comes from the BUILD_MESSAGE_INFO dynamic method of its
 * default instance.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

public final class MessageInfoFactory implements MessageInfoProvider {
    public static final MessageInfoFactory instance = new MessageInfoFactory();

    @Override
    public boolean isSupported(Class<?> messageType) {
        return GeneratedMessageLite.class.isAssignableFrom(messageType);
    }

    @Override
    public ProtoProvider getMessageInfo(Class<?> messageType) {
        // Unsupported types fail here with IllegalArgumentException, outside the try, so they are
        // not wrapped.
        if (!GeneratedMessageLite.class.isAssignableFrom(messageType)) {
            throw new IllegalArgumentException("Unsupported message type: " + messageType.getName());
        }
        try {
            return (ProtoProvider) GeneratedMessageLite.getDefaultInstance(messageType.asSubclass(GeneratedMessageLite.class)).dynamicMethod(GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO);
        } catch (Exception e) {
            throw new RuntimeException("Unable to get message info for " + messageType.getName(), e);
        }
    }
}
