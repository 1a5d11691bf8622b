package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web view (stubs/): Robolectric's web view runs no script, so the run plays the page. Each page loads
 * (the web view's client hears it start and finish); each script that the app evaluates in a page is printed
 * ("[page] ..."), and its callback gets the page's answer, as a page with nothing to return gives it (null).
 */
@Implements(WebView.class)
public class ShadowPage extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        System.out.println("[page] " + (script.length() > 80 ? script.substring(0, 80) + "..." : script));
        if (callback != null) {
            // Always answers null; Android's WebView passes the script's result as JSON.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(null));
        }
    }
}
