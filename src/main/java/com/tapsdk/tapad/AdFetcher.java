package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

/**
 * One request to the ad server: a TapAdReq from the media's config, the ad request and the device, POSTed through the
 * "TapAdSDK" client (its interceptors sign it and decode the answer), and the first ad of the TapAdResp.
 */
public final class AdFetcher {

    /** The ad server's path for ad requests, under SdkConstants.API_BASE_URL. */
    public static final String AD_PATH = "ad";

    public interface AdLoadResultListener {
        void onError(Exception e);

        void onAdLoaded(Object result);
    }

    private AdFetcher() {
    }

    /** Runs in the background; an answer without ads is NO_AD_FILL. */
    public static AdLoadResult fetch(AdRequest adRequest, AdType adType) throws Exception {
        // Read without a null check; callers refuse to load while tapAdConfig is null.
        TapAdConfig config = TapAdManager.get().tapAdConfig;
        Context context = AppContextHolder.context;
        AdnDeviceManager devices = AdnDeviceManager.getInstance(context);
        // Null strings become "" and a missing media version becomes "1", since the generated
        // message setters take no null.
        TapAdReq.Builder request = TapAdReq.newBuilder()
                .setMediaId(config.mMediaId)
                .setMediaName(text(config.mMediaName))
                .setMediaVersion(config.mMediaVersion != null ? config.mMediaVersion : "1")
                .setTapClientId(text(config.mTapClientId))
                .setConfigData(text(config.data))
                .setSpaceId(adRequest.spaceId)
                .setUserId(text(adRequest.userId))
                .setRewardName(text(adRequest.rewardName))
                .setRewardAmount(adRequest.rewardAmount)
                .setAdType(adType.name());
        // Without device data the field is left unset.
        TapAdReq.AdnDevice device = devices.buildAdnDevice();
        if (device != null) {
            request.setAdnDevice(device);
        }
        // The first source with a non-empty key wins, so the order of the sources is their
        // priority.
        for (AdComponent source : SdkEnvironmentInit.OAID_SOURCES.sources) {
            if (!TextUtils.isEmpty(source.getKey())) {
                request.setOaid(source.getKey());
                break;
            }
        }
        byte[] body = ServiceLocator.InstanceHolder.INSTANCE.services.get("TapAdSDK")
                .post(AD_PATH, request.build().toByteArray());
        TapAdResp response = TapAdResp.parseFrom(body);
        // The device id and remote parameters are taken in before the ad count is checked, so an
        // answer without ads still updates them.
        devices.saveAdnDid(response.getAdnDid());
        RemoteConfig.update(context, response.getDynamicParamsMap());
        if (response.getAdsCount() == 0) {
            throw new AdErrorHandler.AdException(AdErrorType.NO_AD_FILL);
        }
        // Only the first ad is used; any further ads in the answer are dropped.
        return new AdLoadResult(new AdInfo(response.getAds(0), new TrackBackData(response.getRequestId())));
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
