package com.tapsdk.tapad.model.entities;

/**
 * An HTTP header sent with a monitor URL.
 */
public final class DynamicHeader {
    public final String key;
    public final String value;

    /**
     * Key and value are taken as the answer gives them. Either one is empty when unset.
     */
    public DynamicHeader(TapAdResp.DynamicHeader header) {
        this.key = header.getKey();
        this.value = header.getValue();
    }
}
