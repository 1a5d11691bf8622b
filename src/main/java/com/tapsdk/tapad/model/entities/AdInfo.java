/*
 * Turns one protobuf AdObject into plain fields and small entity objects, and keeps the AdObject
 * itself for values read on demand: monitor headers, overlay JSON, notification and popup config,
 * and display flags. The constructor also creates a TapADTrackerObject for the ad and, only when
 * the server sent an exposure tracker, attaches an ExposureTrackerObject to it. A Parcel carries
 * just the AdObject bytes, the request id, cachedVideoUri and overlayShown; every other field is
 * derived again on the reading side, so tracker state does not cross the Parcel.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.tapsdk.tapad.RewardConfig;
import com.tapsdk.tapad.RewardPopupInfo;
import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad of the server's answer. It is parcelled as the AdObject's bytes and built again through
 * the constructor, so the receiving side gets a tracker object of its own.
 */
public final class AdInfo implements Parcelable {
    public final TapAdResp.AdObject adObject;
    public final TrackBackData trackBackData;
    public final String trackId;
    public final String btnName;
    public final MaterialInfo materialInfo;
    public final AppInfo appInfo;
    public final InteractionInfo btnInteractionInfo;
    public final InteractionInfo viewInteractionInfo;
    public final LogoInfo logoInfo;
    public final RenderStyles renderStyles;
    /**
     * Filled in the constructor in the order the AdObject lists its tags; it stays empty, not
     * null, when there are none.
     */
    public final List<TagDetail> highlightTags = new ArrayList<>();
    /**
     * Seconds of play before the reward.
     */
    public final int incentiveTime;
    /**
     * Seconds since the epoch.
     */
    public final long expireTime;
    public final long bidPrice;
    /**
     * A new HashMap copy of the protobuf map, so changes to it leave the AdObject untouched.
     */
    public final Map<String, Object> mediaExtraInfoMap;
    /**
     * JSON, e.g. the shortcut action.
     */
    public final String extra;
    /**
     * These lists come straight from the AdObject without copying; an unset monitor gives an empty
     * list, since protobuf getters return default instances instead of null.
     */
    public final List<String> viewMonitorUrls;
    public final List<String> clickMonitorUrls;
    public final List<String> videoViewMonitorUrls;
    public final List<String> downloadStartMonitorUrls;
    public final List<String> downloadFinishUrls;
    public final List<String> reminderActivationMonitorUrls;
    public final TapADTrackerObject tapADTrackerObject;
    /**
     * The pre-cached video's local URI; null or empty plays the video's URL.
     */
    public String cachedVideoUri;
    /**
     * Not part of the AdObject; it lives only on this object and crosses a Parcel together with
     * cachedVideoUri.
     */
    private boolean overlayShown;

    public AdInfo(TapAdResp.AdObject adObject, TrackBackData trackBackData) {
        this.adObject = adObject;
        this.trackBackData = trackBackData;
        this.trackId = adObject.getTrackId();
        this.btnName = adObject.getBtnName();
        this.materialInfo = new MaterialInfo(adObject.getMaterialInfo());
        this.appInfo = new AppInfo(adObject.getAppInfo());
        this.btnInteractionInfo = new InteractionInfo(adObject.getBtnInteractionInfo());
        this.viewInteractionInfo = new InteractionInfo(adObject.getViewInteractionInfo());
        this.logoInfo = new LogoInfo(adObject.getLogoInfo());
        this.renderStyles = new RenderStyles(adObject.getRenderStyles());
        for (TapAdResp.TagDetail tag : adObject.getHighlightTagsList()) {
            highlightTags.add(new TagDetail(tag));
        }
        this.incentiveTime = adObject.getIncentiveTime();
        this.expireTime = adObject.getExpireTime();
        this.bidPrice = adObject.getBidPrice();
        this.mediaExtraInfoMap = new HashMap<String, Object>(adObject.getMediaExtraInfoMap());
        this.extra = adObject.getExtra();
        this.viewMonitorUrls = adObject.getViewMonitor().getUrlsList();
        this.clickMonitorUrls = adObject.getClickMonitor().getUrlsList();
        this.videoViewMonitorUrls = adObject.getVideoViewMonitor().getUrlsList();
        this.downloadStartMonitorUrls = adObject.getDownloadStartMonitor().getUrlsList();
        this.downloadFinishUrls = adObject.getDownloadFinishMonitor().getUrlsList();
        this.reminderActivationMonitorUrls = adObject.getReminderActivationMonitorUrlsList();
        // Created after all the final fields above are assigned, because the tracker receives this
        // before the constructor returns.
        this.tapADTrackerObject = new TapADTrackerObject(this);
        // Only an AdObject that carries an exposure tracker gets an ExposureTrackerObject attached
        // here.
        if (adObject.hasExposureTracker()) {
            tapADTrackerObject.exposureTrackerObject = new ExposureTrackerObject(tapADTrackerObject,
                    adObject.getExposureTracker());
        }
    }

    public List<DynamicHeader> getViewMonitorHeaderListWrapper() {
        return headers(adObject.getViewMonitor());
    }

    public List<DynamicHeader> getClickMonitorHeaderListWrapper() {
        return headers(adObject.getClickMonitor());
    }

    public List<DynamicHeader> getVideoViewMonitorHeaderListWrapper() {
        return headers(adObject.getVideoViewMonitor());
    }

    public List<DynamicHeader> getDownloadStartMonitorHeaderListWrapper() {
        return headers(adObject.getDownloadStartMonitor());
    }

    public List<DynamicHeader> getDownloadFinishMonitorHeaderListWrapper() {
        return headers(adObject.getDownloadFinishMonitor());
    }

    /**
     * Wraps each protobuf header in order into a new list the caller may change; a monitor without
     * headers gives an empty list.
     */
    private static List<DynamicHeader> headers(TapAdResp.MonitorUrls monitor) {
        List<DynamicHeader> headers = new ArrayList<>();
        for (TapAdResp.DynamicHeader header : monitor.getHeadersList()) {
            headers.add(new DynamicHeader(header));
        }
        return headers;
    }

    /**
     * Null when the ad has no overlay animation.
     */
    public String getLottieOverlayJson() {
        // Protobuf reports an unset string as empty, so both unset and empty become null for
        // callers that test for null.
        return adObject.getLottieOverlayJson().isEmpty() ? null : adObject.getLottieOverlayJson();
    }

    /**
     * Null when the ad shows no notification banner.
     */
    public RewardConfig getNotificationConfig() {
        return adObject.hasNotificationConfig() ? new RewardConfig(adObject.getNotificationConfig()) : null;
    }

    /**
     * Null when the ad has no reward popup.
     */
    public RewardPopupInfo getRewardPopupObject() {
        return adObject.hasRewardPopup() ? new RewardPopupInfo(adObject.getRewardPopup()) : null;
    }

    /**
     * 1: the "open the installed app" dialog is shown.
     */
    public int getShowApkOpenDialog() {
        return adObject.getShowApkOpenDialog();
    }

    public String getExpressFeedAdStyle() {
        return adObject.getExpressFeedAdStyle();
    }

    public int getDefaultOpenWebMode() {
        return adObject.getDefaultOpenWebMode();
    }

    public boolean splashCanShakeInBack() {
        return adObject.getSplashCanShakeInBack();
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel: bytes, request id,
        // cached video URI, overlay flag.
        dest.writeByteArray(adObject.toByteArray());
        // A missing TrackBackData is written as a null string; the reading side still builds a
        // TrackBackData, whose requestId is then null.
        dest.writeString(trackBackData == null ? null : trackBackData.requestId);
        dest.writeString(cachedVideoUri);
        dest.writeInt(overlayShown ? 1 : 0);
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            AdInfo adInfo;
            try {
                // Reads the byte array first and the request id second, matching writeToParcel;
                // the constructor then derives every other field again and creates a new tracker.
                adInfo = new AdInfo(TapAdResp.AdObject.parseFrom(source.createByteArray()),
                        new TrackBackData(source.readString()));
            } catch (InvalidProtocolBufferException e) {
                // Creator methods cannot throw checked exceptions, so corrupt bytes surface as an
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            // Set after construction because these two fields are not final and the constructor
            // leaves them at their defaults.
            adInfo.cachedVideoUri = source.readString();
            adInfo.overlayShown = source.readInt() == 1;
            return adInfo;
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
