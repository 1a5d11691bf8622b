/*
 * Content renderer that can also expose its shape as an android.graphics.Path.
 */
package com.tapsdk.tapad;

import android.graphics.Path;

public interface PathProvider extends ContentRenderer {
    Path getPath();
}
