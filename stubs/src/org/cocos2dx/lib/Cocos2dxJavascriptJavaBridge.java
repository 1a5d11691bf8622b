package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cocos engine's script bridge (stubs/): there is no script engine, so each script is recorded
 * and printed.
 */
public final class Cocos2dxJavascriptJavaBridge {

    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    private Cocos2dxJavascriptJavaBridge() {
    }

    public static int evalString(String script) {
        scripts.add(script);
        System.out.println("[script] " + script);
        return 0;
    }
}
