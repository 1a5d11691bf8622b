/*
 * Holds the text of one of an ad's highlight tags.
 */
package com.tapsdk.tapad.model.entities;

public final class TagDetail {
    public final String text;

    public TagDetail(TapAdResp.TagDetail tag) {
        this.text = tag.getText();
    }
}
