/*
 * Runs a web login against a remote authorize API and then exchanges the returned code for user
 * data. The constructor copies the app id and API key from string resources into static fields.
 * startLogin opens WebActivity with an authorize URL and waits for its result under the
 * draugiem_login request code. requestData later sends a Volley GET built from the static key and
 * hands the body to a listener. A DRAuthorize must be constructed first: generateUrl reads
 * dr_api_key, and String.format writes an unset key as the text null.
 */
package com.quatanix.ehr.service.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.R;
import com.quatanix.ehr.WebActivity;
import com.quatanix.ehr.app.App;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DRAuthorize {
    public  static String dr_api_key;
    public  static String dr_app_id;
    public static final String dr_callback = "http://www.draugiem.lv/ehr";
    /**
     * Request code passed to startActivityForResult, so the login result comes back to ctx under
     * 700.
     */
    public static final int draugiem_login = 700;
    public static final String RESULT_AUTH = "result_auth";
    public static final String RESULT_DATA = "result_data";
    private Activity ctx;
    /**
     * Holds the last computed hash; if the package lookup or digest fails, getSignatureHash
     * returns whatever value is already here.
     */
    public static String dr_signature_hash = "";
    private String TAG = "DRAUTHORIZE";
    public static String AUTH_API_KEY = "";


    /**
     * Writes static fields, so the most recently constructed instance decides the keys every
     * static call uses.
     */
    public DRAuthorize(Activity activity) {
        this.ctx = activity;
        dr_app_id = ctx.getResources().getString(R.string.draugiem_app_id);
        dr_api_key = ctx.getResources().getString(R.string.draugiem_api_key);
    }



    /**
     * Gets the response body on success, or "" on any Volley error, so an empty string is how
     * callers detect failure.
     */
    public interface AuthorizeListener{
        void onRecieved(String response);
    }


    public static void requestData(String accessToken, final Context context, final AuthorizeListener authorizeListener){
        StringRequest request = new StringRequest(Request.Method.GET, generateUrl(accessToken), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(authorizeListener != null)
                    authorizeListener.onRecieved(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(authorizeListener != null)
                    authorizeListener.onRecieved("");
            }
        });


        // The cast needs the application object to be App; the tag lets the queue cancel requests
        // by the calling class name.
        request.setTag(context.getClass().getName());
        ((App)context.getApplicationContext()).getRequestQueue().add(request);
    }

    private static String generateUrl(String accessToken) {
        return String.format("https://api.draugiem.lv/json/?action=authorize&app=%s&code=%s", dr_api_key, accessToken);
    }

    public void startLogin() {
        // The hash is the signing-certificate digest from getSignatureHash. Only the redirect is a
        // constant, so getSignatureHash runs on every login.
        String url = String.format("https://api.draugiem.lv/authorize/?app=%s&hash=%s&redirect=%s", dr_app_id, Uri.encode(getSignatureHash()), dr_callback);
        Intent i = new Intent(ctx, WebActivity.class);
        i.putExtra("web_url", url);
        i.putExtra("action", WebActivity.ACTION_LOGIN);
        ctx.startActivityForResult(i, draugiem_login);
    }

    /**
     * Hashes with "SHA" and Base64-encodes the result. trim()
     * drops the trailing newline that Base64.DEFAULT adds.
     */
    private String getSignatureHash(){
        PackageInfo info;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // With several signing certificates each one overwrites the field, so only the last
            // certificate's hash is kept.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                dr_signature_hash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return dr_signature_hash;
    }

}
