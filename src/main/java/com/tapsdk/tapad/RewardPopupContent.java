/*
 * Builds the popup content from a Builder whose fields callers set directly. The constructor
 * copies the URL list and takes the rest as they are.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * What the reward popup shows and reports: the ad's texts and icon, its button kind, its click
 * monitors and the shortcut it may offer.
 */
public final class RewardPopupContent {
    public final String title;
    public final String description;
    public final String iconUrl;
    public final String trackBack;
    public final boolean download;
    public final int interactionType;
    public final List<String> clickMonitorUrls;
    public final List<DynamicHeader> clickMonitorHeaders;
    public final ShortcutAction shortcutAction;

    public RewardPopupContent(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.iconUrl = builder.iconUrl;
        this.trackBack = builder.trackBack;
        this.download = builder.download;
        this.interactionType = builder.interactionType;
        // A copy, so URLs added to the builder afterwards do not reach content already built. The
        // headers list is shared instead.
        this.clickMonitorUrls = new ArrayList<>(builder.clickMonitorUrls);
        this.clickMonitorHeaders = builder.clickMonitorHeaders;
        this.shortcutAction = builder.shortcutAction;
    }

    public static final class Builder {
        public String title;
        public String description;
        public String iconUrl;
        public String trackBack;
        public boolean download;
        public int interactionType;
        /**
         * Final and starts empty: callers add to it rather than replace it, so the constructor's
         * copy never meets null.
         */
        public final List<String> clickMonitorUrls = new ArrayList<>();
        public List<DynamicHeader> clickMonitorHeaders;
        /**
         * Defaults to EMPTY. The setter also maps null to EMPTY, so only a direct assignment can
         * leave it null.
         */
        public ShortcutAction shortcutAction = ShortcutAction.EMPTY;

        public Builder shortcutAction(ShortcutAction action) {
            // shortcutAction(null) stores EMPTY; any other action is stored unchanged. Returning
            // this lets setter calls chain.
            this.shortcutAction = action == null ? ShortcutAction.EMPTY : action;
            return this;
        }
    }
}
