/*
 * Holds the fields of a pinned shortcut, copied from a Builder and validated once at construction,
 * so any ShortcutPinInfo that exists has passed validation. The Builder constructor rejects null
 * required values. validate() rejects empty ones, a launch intent with no action and an invalid
 * icon, each with IllegalArgumentException. The launch intent is copied, so later changes to the
 * Builder's intent do not reach the built object.
 */
package com.tapsdk.tapad;

import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Objects;

/**
 * 打包后的快捷方式模型类。必须使用 {@link Builder} 来实例化。
 */
public final class ShortcutPinInfo {
    public final String shortcutId;
    public final CharSequence shortLabel;
    public final Intent launchIntent;
    public final ShortcutIcon icon;
    public final CharSequence longLabel;
    public final CharSequence disabledMessage;
    public final HashSet categories;

    public ShortcutPinInfo(Builder builder) {
        this.shortcutId = Builder.getId(builder);
        this.shortLabel = Builder.getShortLabel(builder);
        Intent intent = Builder.getIntent(builder);
        this.launchIntent = intent == null ? null : new Intent(intent);
        this.icon = Builder.getIcon(builder);
        this.longLabel = Builder.getLongLabel(builder);
        this.disabledMessage = Builder.getDisabledMessage(builder);
        // Categories are never taken from the Builder; this field is always null.
        this.categories = null;
        validate();
    }

    /**
     * Checks run in a fixed order and stop at the first failure. icon.validate() runs last and
     * only after the icon is known to be non-null.
     */
    public final void validate() {
        if (TextUtils.isEmpty(this.shortcutId)) {
            throw new IllegalArgumentException("Shortcut id must not be blank.");
        }
        if (TextUtils.isEmpty(this.shortLabel)) {
            throw new IllegalArgumentException("Shortcut short label must not be blank.");
        }
        if (this.launchIntent == null) {
            throw new IllegalArgumentException("Shortcut launch intent must not be null.");
        }
        if (TextUtils.isEmpty(this.launchIntent.getAction())) {
            throw new IllegalArgumentException("Shortcut launch intent must have a non-empty action.");
        }
        if (this.icon == null) {
            throw new IllegalArgumentException("Shortcut icon must not be null.");
        }
        this.icon.validate();
    }

    /**
     * {@link ShortcutPinInfo} 的构建器。
     */
    public static final class Builder {
        /**
         * The optional labels have no setter or constructor parameter. They must be assigned
         * directly before ShortcutPinInfo is constructed, or they stay null.
         */
        public CharSequence longLabel;
        public CharSequence disabledMessage;
        public final String id;
        public CharSequence shortLabel;
        public final Intent intent;
        public final ShortcutIcon icon;

        /**
         * Null arguments throw NullPointerException here; empty strings pass and are rejected
         * later by ShortcutPinInfo.validate().
         */
        public Builder(String id, String shortLabel, Intent intent, ShortcutIcon icon) {
            Objects.requireNonNull(id, "Shortcut id must not be null.");
            this.id = id;
            Objects.requireNonNull(shortLabel, "Shortcut short label must not be null.");
            this.shortLabel = shortLabel;
            Objects.requireNonNull(intent, "Shortcut launch intent must not be null.");
            this.intent = intent;
            Objects.requireNonNull(icon, "Shortcut icon must not be null.");
            this.icon = icon;
        }

        /**
         * These static accessors read the builder's fields for the ShortcutPinInfo constructor.
         */
        public static String getId(Builder builder) {
            return builder.id;
        }

        public static CharSequence getShortLabel(Builder builder) {
            return builder.shortLabel;
        }

        public static Intent getIntent(Builder builder) {
            return builder.intent;
        }

        public static ShortcutIcon getIcon(Builder builder) {
            return builder.icon;
        }

        public static CharSequence getLongLabel(Builder builder) {
            return builder.longLabel;
        }

        public static CharSequence getDisabledMessage(Builder builder) {
            return builder.disabledMessage;
        }
    }
}
