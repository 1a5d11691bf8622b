/*
 * Contract for telling whether a message class is supported and for fetching its ProtoProvider.
 */
package com.tapsdk.tapad;

public interface MessageInfoProvider {
   boolean isSupported(Class<?> messageType);

   ProtoProvider getMessageInfo(Class<?> messageType);
}
