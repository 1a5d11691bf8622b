/*
 * Protobuf-style enum of ad interaction kinds, where each constant carries the wire number it was
 * built with.
 */
package com.tapsdk.tapad;

public enum InteractionType implements com.google.protobuf.Internal.EnumLite {
   InteractionType_unknown(0),
   InteractionType_appDownload(1),
   InteractionType_deeplink(2),
   InteractionType_landing_url(3),
   InteractionType_mini_program(4),
   UNRECOGNIZED(-1);

   public final int number;

   InteractionType(int value) {
      this.number = value;
   }

   @Override
   public final int getNumber() {
      // UNRECOGNIZED holds -1 only as a marker for unknown input, so asking for its number throws
      // instead of returning -1.
      if (this == UNRECOGNIZED) {
         throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
      } else {
         return this.number;
      }
   }
}
