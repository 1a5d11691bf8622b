/*
 * Requests a pinned shortcut through ShortcutPinChecker.requestPinShortcut under Robolectric's
 * shortcut manager shadow and adds every result callback to one list. Each test then checks how
 * many results came and reads the latest one. The pin helper builds the same shortcut for each
 * call, varying only the id and the timeout. It returns the PinRequest, whose token keys
 * ShortcutRegistry.pendingRequests, and the tests expect that map to be empty once a request has
 * ended.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowShortcutManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The pin request's result branches: the launcher's answer, a shortcut already there, no support, no answer. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutPinTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Results are kept in arrival order and last() reads the tail, so a duplicate or late callback
     * shows up as an extra entry that the size checks catch.
     */
    private final List<ShortcutPinResult> results = new ArrayList<>();

    private PinRequest pin(String id, long timeoutMillis) {
        ShortcutPinInfo info = new ShortcutPinInfo(new ShortcutPinInfo.Builder(id, "星空农场",
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/farm")),
                new ShortcutIcon.IconSpec("android", android.R.drawable.sym_def_app_icon)));
        PinOptions.Builder options = new PinOptions.Builder();
        // The timeout is set on the builder's field, and PinOptions is then built from that
        // builder.
        options.timeoutMillis = timeoutMillis;
        return ShortcutPinChecker.requestPinShortcut(app, info, results::add, new PinOptions(options));
    }

    private ShortcutPinResult last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void launcherAnswerThenAlreadyPinned() {
        pin("farm", 45_000);
        // The launcher's answer only shows up after the main looper is idled, so every assertion
        // below depends on this step.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(ResultCode.SUCCESS, last().resultCode);
        assertEquals(CallbackSource.STANDARD_CALLBACK, last().source);
        assertTrue(last().verifiedPinned);
        assertEquals("farm", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        assertTrue(ShortcutRegistry.pendingRequests.isEmpty());

        // A second request for an id that is already pinned is answered with ALREADY_PINNED before
        // the looper runs. A further minute of looper time must not add a third result, either
        // from a timeout or from a launcher answer.
        pin("farm", 45_000);
        assertEquals(ResultCode.ALREADY_PINNED, last().resultCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, results.size());
    }

    @Test
    public void launcherWithoutPinSupport() {
        // With pin requests reported as unsupported, the result comes from local validation and no
        // shortcut is pinned.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        pin("farm", 45_000);
        assertEquals(ResultCode.REQUEST_NOT_SUPPORTED, last().resultCode);
        assertEquals(CallbackSource.LOCAL_VALIDATION, last().source);
        assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }

    /** The timeout comes before the launcher's answer: it ends the request, and the late answer is dropped. */
    @Test
    public void timeoutBeforeTheAnswer() {
        PinRequest request = pin("farm", 10_000);
        // The shadow is reset, and the pending entry's timeout task is run by hand instead of
        // waiting out the 10 s.
        ShadowShortcutManager.reset();
        ShortcutRegistry.pendingRequests.get(request.token).timeoutTask.run();
        // Twenty seconds of looper time cover the 10 s timeout and any answer still queued. A size
        // of 1 shows that only the timeout's result counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, results.size());
        assertEquals(ResultCode.TIMEOUT, last().resultCode);
        assertTrue(ShortcutRegistry.pendingRequests.isEmpty());
    }
}
