package com.tapsdk.tapad;

/**
 * Number 4 is not used; getNumber returns the wire value, e.g. MaterialType_html gives 6.
 */
public enum MaterialType implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>MaterialType_unknown = 0;</code>
     */
    MaterialType_unknown(0),

    /**
     * <code>MaterialType_image = 1;</code>
     */
    MaterialType_image(1),

    /**
     * <code>MaterialType_video = 2;</code>
     */
    MaterialType_video(2),

    /**
     * <code>MaterialType_icon = 3;</code>
     */
    MaterialType_icon(3),

    /**
     * <code>MaterialType_multiImage = 5;</code>
     */
    MaterialType_multiImage(5),

    /**
     * <code>MaterialType_html = 6;</code>
     */
    MaterialType_html(6),

    UNRECOGNIZED(-1),
    ;

    @Override
    public final int getNumber() {
        // UNRECOGNIZED has no wire number, so asking for one throws rather than returning -1.
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return this.value;
    }

    public final int value;

    private MaterialType(int value) {
        this.value = value;
    }
}
