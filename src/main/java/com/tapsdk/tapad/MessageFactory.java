package com.tapsdk.tapad;

import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

/**
 * Builds a message from a0 input.
 */
public interface MessageFactory {
    GeneratedMessageLite createMessage(com.tapsdk.tapad.protobuf.a0 input);
}
