/*
 * Holds an ad request as mutable public fields, filled through Builder and passed between
 * components as a Parcelable. The parcel constructor reads the four fields in exactly the order
 * writeToParcel writes them (long, string, string, int). A field added to one side must be added
 * at the same position on the other, or every later read shifts.
 */
package com.tapsdk.tapad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ad request of the media: the ad space and, for reward ads, the user and the reward. The ad screens receive
 * it as the "request" extra.
 */
public class AdRequest implements Parcelable {

    public long spaceId;
    public String userId;
    public String rewardName;
    public int rewardAmount;

    public AdRequest() {
    }

    protected AdRequest(Parcel in) {
        spaceId = in.readLong();
        userId = in.readString();
        rewardName = in.readString();
        rewardAmount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(spaceId);
        dest.writeString(userId);
        dest.writeString(rewardName);
        dest.writeInt(rewardAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field that the Parcelable mechanism looks up by name to rebuild an
     * AdRequest from a parcel.
     */
    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    public static class Builder {

        private final AdRequest request = new AdRequest();

        public Builder withSpaceId(long spaceId) {
            request.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            request.userId = userId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            request.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            request.rewardAmount = rewardAmount;
            return this;
        }

        /**
         * build returns the same object the builder has been filling, so a later with call on that
         * builder still changes a request that has already been built.
         */
        public AdRequest build() {
            return request;
        }
    }
}
