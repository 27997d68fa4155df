package com.quatanix.ehr.constants;

import com.quatanix.ehr.media.BuildConfig;

/**
 * URLs of the app's API. They are built on {@link BuildConfig#API_DOMAIN}; the system property
 * "ehr.api.domain", when set, replaces that domain (for example "http://127.0.0.1:8080" points
 * the app at a server on this machine). The property is read on every call.
 */
public class RLinks {

    public static final String API_DOMAIN_PROPERTY = "ehr.api.domain";

    private static String domain() {
        // Read on each call, so setting the property at runtime affects every URL built
        // afterwards. The domain has no trailing slash, since every path starts with "/".
        return System.getProperty(API_DOMAIN_PROPERTY, BuildConfig.API_DOMAIN);
    }

    public static String getChannelAll() {
        return domain() + "/api/channels/all";
    }

    public static String getSongMeta(int id) {
        // For id 42: the domain followed by "/api/songs/42".
        return domain() + "/api/songs/" + id;
    }

    public static String getVoteUp() {
        return domain() + "/api/votes/up";
    }

    public static String getVoteDown() {
        return domain() + "/api/votes/down";
    }

    public static String getUserProfile() {
        return domain() + "/api/user/profile";
    }

    public static String getPushRegister() {
        return domain() + "/api/push/register";
    }

    public static String getBigBanner() {
        return domain() + "/api/banners/big";
    }

    public static String getSmallBanner() {
        return domain() + "/api/banners/small";
    }

    public static String getContests() {
        return domain() + "/api/contests";
    }

    public static String getUserAuth() {
        return domain() + "/api/user/auth";
    }

    public static String getUserJoin() {
        return domain() + "/api/user/join";
    }

    public static String getUserUnjoin() {
        return domain() + "/api/user/unjoin";
    }

    public static String getLoginMail() {
        return domain() + "/api/user/login";
    }

    public static String getEditInfo() {
        return domain() + "/api/user/edit";
    }
}
