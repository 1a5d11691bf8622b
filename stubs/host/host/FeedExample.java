package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;

import java.util.Collections;
import java.util.List;

/**
 * The example of the feed ad library job (stubs/, the media's part and no more): loads a feed ad of a space from the
 * ad server stand-in through the ad native, renders its express template into the activity in front, registers the
 * rendered view for clicks (a video ad's view then goes into the template's video container), hands the ad a download
 * listener and a video listener, and prints each callback as "[feed] ...".
 */
public final class FeedExample {

    private FeedExample() {
    }

    public static void show(final Activity activity, long spaceId) {
        AdRequest request = new AdRequest.Builder().withSpaceId(spaceId).build();
        TapAdManager.get().createAdNative(activity).loadFeedAd(request, new TapAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                print("onError " + code + " " + message);
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                final TapFeedAd ad = ads.get(0);
                print("onFeedAdLoad \"" + ad.getTitle() + "\" interaction " + ad.getInteractionType());
                ad.setDownloadListener(DOWNLOAD);
                ad.setVideoAdListener(VIDEO);
                ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
                    @Override
                    public void onRenderSuccess(View view) {
                        print("onRenderSuccess");
                        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
                        ad.registerViewForInteraction(activity, (ViewGroup) view, Collections.singletonList(view),
                                null, null, null, null, LISTENER);
                        if (ad.getImageMode() == 2) {
                            ((ViewGroup) ((TapFeedAdView) view).getAdVideoView()).addView(ad.getAdView());
                        }
                    }

                    @Override
                    public void onRenderFail(View view, TapFeedAd failed, int code, String message) {
                        print("onRenderFail " + code + " " + message);
                    }
                });
                ad.render(activity, new FeedOption.Builder().build());
            }
        });
    }

    private static final TapFeedAd.AdInteractionListener LISTENER = new TapFeedAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, TapFeedAd ad) {
            print("onAdClicked \"" + ad.getTitle() + "\"");
        }

        @Override
        public void onAdCreativeClick(View view, TapFeedAd ad) {
            print("onAdCreativeClick \"" + ad.getTitle() + "\"");
        }

        @Override
        public void onAdValidView(TapFeedAd ad) {
            print("onAdValidView \"" + ad.getTitle() + "\"");
        }

        @Override
        public void onDownloadWindowConfirm(TapFeedAd ad) {
            print("onDownloadWindowConfirm \"" + ad.getTitle() + "\"");
        }
    };

    private static final TapAppDownloadListener DOWNLOAD = new TapAppDownloadListener() {
        @Override
        public void onIdle() {
            print("onIdle");
        }

        @Override
        public void onDownloadStart() {
            print("onDownloadStart");
        }

        @Override
        public void onUpdateDownloadProgress(int progress) {
            print("onUpdateDownloadProgress " + progress);
        }

        @Override
        public void onDownloadPause() {
            print("onDownloadPause");
        }

        @Override
        public void onDownloadComplete() {
            print("onDownloadComplete");
        }

        @Override
        public void onDownloadError() {
            print("onDownloadError");
        }

        @Override
        public void onInstalled() {
            print("onInstalled");
        }
    };

    private static final TapFeedAd.VideoAdListener VIDEO = new TapFeedAd.VideoAdListener() {
        @Override
        public void onVideoVolumeOpen(TapFeedAd ad) {
            print("onVideoVolumeOpen \"" + ad.getTitle() + "\"");
        }

        @Override
        public void onVideoVolumeClose(TapFeedAd ad) {
            print("onVideoVolumeClose \"" + ad.getTitle() + "\"");
        }
    };

    private static void print(String line) {
        System.out.println("[feed] " + line);
    }
}
