package com.taptap.sdk.login;

/** Stand-in for the login service's account (stubs/): the values the run gives it. */
public class TapTapAccount {

    private final String openId;
    private final String unionId;
    private final String avatar;
    private final String name;
    private final AccessToken accessToken;

    public TapTapAccount(String openId, String unionId, String avatar, String name, AccessToken accessToken) {
        this.openId = openId;
        this.unionId = unionId;
        this.avatar = avatar;
        this.name = name;
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** The account's MAC credentials. */
    public static class AccessToken {

        private final String kid;
        private final String macKey;

        public AccessToken(String kid, String macKey) {
            this.kid = kid;
            this.macKey = macKey;
        }

        public String getKid() {
            return kid;
        }

        public String getMacKey() {
            return macKey;
        }
    }
}
