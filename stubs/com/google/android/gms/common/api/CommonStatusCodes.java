package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' com.google.android.gms.common.api.CommonStatusCodes: the status codes
 * the sign-in stand-in reports, and their names.
 */
public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
    public static final int CANCELED = 16;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case ERROR:
                return "ERROR";
            case CANCELED:
                return "CANCELED";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
