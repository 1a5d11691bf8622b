package com.tapsdk.tapad;

/**
 * The template that offers the shortcut (the popup or close dialog style), for reports.
 */
public final class ShortcutConfig {
    /**
     * Reported as given; no value is checked.
     */
    public final int id;

    public ShortcutConfig(int id) {
        this.id = id;
    }
}
