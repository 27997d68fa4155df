/*
 * Builds request metadata: a User-Agent made of the app name and fixed version text, and URLs
 * tagged with the id of the first stored User.
 */
package com.quatanix.ehr.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.User;

import java.util.HashMap;
import java.util.Locale;

public class ReqUtil {
    public static HashMap<String, String> generateHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", getUserAgent(context));
        Log.d("Headers", headers.toString());
        return headers;
    }

    public static String getUserAgent(Context context){
        return "<"+ context.getString(R.string.app_name) + "/1.1.5>";
    }

    public static String createUrl(App app, String url){
        User user = app.getDatabase().where(User.class).findFirst();
        if (user != null && !TextUtils.isEmpty(user.getId()) && !url.startsWith("asset://")) {
            final String base = "%s?userid=%s";
            // For example url X and user id 42 give X?userid=42.
            return String.format(Locale.getDefault(),base,url,user.getId());
        }
        return url;
    }
}
