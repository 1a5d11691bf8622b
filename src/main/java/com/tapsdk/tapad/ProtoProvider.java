/*
 * Contract for a source of a protobuf message with an id and enabled flag.
 */
package com.tapsdk.tapad;

public interface ProtoProvider {
    int getId();
    com.google.protobuf.MessageLite getProtoMessage();
    boolean isEnabled();
}
