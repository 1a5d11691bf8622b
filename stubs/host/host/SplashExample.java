package host;

import android.app.Activity;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;

/**
 * The example of the splash ad, a library job (README, line "splash SPACE"): what a media's code does with the SDK.
 * It loads a splash ad for the space through TapAdManager's ad native, shows it over the activity, and prints the
 * load result and the listener's callbacks.
 */
public final class SplashExample {

    public static void load(Activity activity, long spaceId) {
        AdRequest request = new AdRequest.Builder().withSpaceId(spaceId).build();
        TapAdManager.get().createAdNative(activity).loadSplashAd(request, new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                print("onError " + code + " " + message);
            }

            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                print("onSplashAdLoad price=" + ad.getPrice() + " valid=" + ad.isValid());
                ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        print("onAdShow");
                    }

                    @Override
                    public void onAdValidShow() {
                        print("onAdValidShow");
                    }

                    @Override
                    public void onAdClick() {
                        print("onAdClick");
                    }

                    @Override
                    public void onAdSkip() {
                        print("onAdSkip");
                        ad.destroyView();
                    }

                    @Override
                    public void onAdTimeOver() {
                        print("onAdTimeOver");
                        ad.destroyView();
                    }
                });
                ad.show(activity);
            }
        });
    }

    private static void print(String line) {
        System.out.println("[splash] " + line);
    }
}
