package com.tapsdk.tapad;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Builds a message from a MessageLite input.
 */
public interface MessageFactory {
    GeneratedMessageLite createMessage(com.google.protobuf.MessageLite input);
}
