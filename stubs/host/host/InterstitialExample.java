package host;

import android.app.Activity;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.InterstitialAdCallbacks;
import com.tapsdk.tapad.InterstitialAdDelegate;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;

/**
 * The example of the interstitial ad library job (stubs/, the media's part and no more): loads an interstitial ad of
 * a space from the ad server stand-in through the ad native, shows it over the activity in front, and prints each
 * callback as "[interstitial] ...".
 */
public final class InterstitialExample {

    private InterstitialExample() {
    }

    public static void show(final Activity activity, long spaceId) {
        AdRequest request = new AdRequest.Builder().withSpaceId(spaceId).build();
        TapAdManager.get().createAdNative(activity).loadInterstitialAd(request, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {
                print("onError " + code + " " + message);
            }

            @Override
            public void onInterstitialAdLoad(InterstitialAdDelegate ad) {
                print("onInterstitialAdLoad " + ad.adInfo.trackId);
                ad.errorListener = e -> print("onError " + e);
                ad.interactionListener = new InterstitialAdCallbacks.InteractionListener() {
                    @Override
                    public void onAdShow() {
                        print("onAdShow");
                    }

                    @Override
                    public void onAdClose() {
                        print("onAdClose");
                    }
                };
                ad.show(activity);
            }
        });
    }

    private static void print(String line) {
        System.out.println("[interstitial] " + line);
    }
}
