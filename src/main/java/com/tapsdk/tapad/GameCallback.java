package com.tapsdk.tapad;

/**
 * The playable page's game signals, handed on by {@link MraidInterface} to the playable screen.
 */
public interface GameCallback {
    void onGameReady();

    void onGameEnd();

    /** The page asks for the advertised app (install, download or open). */
    void onInstall();

    /**
     * The page reports that it could not render.
     */
    void onRenderFail();
}
