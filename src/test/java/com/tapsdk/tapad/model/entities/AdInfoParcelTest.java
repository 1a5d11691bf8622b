/*
 * Writes an AdInfo built from a response AdObject into a Parcel and reads it back. The test checks
 * that nested values, the cached video URI and the overlay flag survive the trip. The read copy
 * must also have a tracker object of its own, whose exposure tracker points back to that same
 * object.
 */
package com.tapsdk.tapad.model.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ad goes to the ad screens in an Intent: it must come back whole, with trackers of its own. */
@RunWith(RobolectricTestRunner.class)
public class AdInfoParcelTest {

    @Test
    public void parcelledAdKeepsItsValuesAndGetsATracker() {
        TapAdResp.AdObject adObject = TapAdResp.AdObject.newBuilder()
                .setTrackId("track-1")
                .setIncentiveTime(15)
                .setMaterialInfo(TapAdResp.MaterialInfo.newBuilder()
                        .addVideos(TapAdResp.VideoInfo.newBuilder().setUrl("video.mp4")))
                .setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder().setInteractionType(3))
                .setExposureTracker(TapAdResp.ExposureTracker.newBuilder().setEnabled(true).setTrackInfo("exposure"))
                .build();
        AdInfo adInfo = new AdInfo(adObject, new TrackBackData("request-1"));
        // These are set after construction, so they must travel in the parcel and cannot be
        // derived from the AdObject.
        adInfo.cachedVideoUri = "cached.mp4";
        adInfo.setOverlayShown(true);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(adInfo, 0);
        // Rewinds to the start; otherwise the read would begin past the written data.
        parcel.setDataPosition(0);
        AdInfo read = parcel.readParcelable(AdInfo.class.getClassLoader(), AdInfo.class);
        parcel.recycle();

        assertEquals("track-1", read.trackId);
        assertEquals(15, read.incentiveTime);
        assertEquals("video.mp4", read.materialInfo.videoInfoList.get(0).url);
        assertEquals(3, read.btnInteractionInfo.interactionType);
        assertEquals("request-1", read.trackBackData.requestId);
        assertEquals("cached.mp4", read.cachedVideoUri);
        assertTrue(read.isOverlayShown());
        assertEquals("exposure", read.tapADTrackerObject.exposureTrackerObject.trackInfo);
        // Identity, not equality: the exposure tracker's owner must be the read copy's own tracker
        // object.
        assertSame(read.tapADTrackerObject, read.tapADTrackerObject.exposureTrackerObject.owner);
    }
}
