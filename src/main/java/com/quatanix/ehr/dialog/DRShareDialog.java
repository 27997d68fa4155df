package com.quatanix.ehr.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.service.login.DRAuthorize;
import com.quatanix.ehr.util.DeviceUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class DRShareDialog extends Dialog {

    private Context ctx;
    private App app;
    private String text;
    private String link;
    private String pictureUrl;
    private EditText editShare;

    public DRShareDialog(Context context, App app) {
        super(context);
        this.ctx = context;
        this.app = app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_dr_share);
        this.getWindow().setLayout(DeviceUtil.getScreenWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.btnClose).setOnClickListener(clickListener);
        findViewById(R.id.btnShare).setOnClickListener(clickListener);

        editShare = findViewById(R.id.editShare);
        ((TextView) findViewById(R.id.txLink)).setText(link);
        editShare.setText(text);

    }

    public void update(String text, String linkUrl, String pictureUrl) {
        this.link = linkUrl;
        this.text = text;
        this.pictureUrl = pictureUrl;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnClose:
                    dismiss();
                    break;
                case R.id.btnShare:
                    if (TextUtils.isEmpty(editShare.getText().toString().trim()))
                        return;
                    String text = editShare.getText().toString().trim();
                    String escapedText = "";
                    for (int i = 0; i < text.length(); i++) {
                        String s = unicodeEscaped(text.charAt(i));
                        if (s != null && !s.equals("null"))
                            escapedText = escapedText + s;
                    }

                    String appName = "";
                    text = ctx.getString(R.string.app_name);
                    for (int i = 0; i < text.length(); i++) {
                        String s = unicodeEscaped(text.charAt(i));
                        if (s != null && !s.equals("null")) {
                            appName = appName + s;
                        }
                    }


                    String url = String.format("https://api.draugiem.lv/v5/?data={\"auth\":{\"app\":\"%s\",\"apikey\":\"%s\"}," +
                                    "\"method\":{\"say_post\":{\"poster_type\":\"0\",\"text\":\"%s\",\"link\":\"%s\",\"title\":\"%s\",\"picUrl\":\"%s\"}}}",
                            DRAuthorize.dr_api_key, DRAuthorize.AUTH_API_KEY, escapedText, unicodeEscaped(link), ctx.getString(R.string.SHARE_NAME), unicodeEscaped(pictureUrl));
                    try {
                        url = encodeUrl(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    StringRequest stringRequest = new StringRequest(
                            Request.Method.GET,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("DrShare", response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("DrShare", error.getMessage() + " ");
                                }
                            }
                    );
                    stringRequest.setTag(getClass().getName());
                    app.getRequestQueue().add(stringRequest);

                    dismiss();

                    break;
            }
        }
    };

    public String unicodeEscaped(char ch) {
        if (ch < 0x10)
            return "\\u000" + Integer.toHexString(ch);
        if (ch < 0x100)
            return "\\u00" + Integer.toHexString(ch);
        if (ch < 0x1000)
            return "\\u0" + Integer.toHexString(ch);
        return "\\u" + Integer.toHexString(ch);
    }

    /**
     * Escapes every character, as the text is, so that a link's quotes, "&" or "#" stay inside its
     * JSON string and the data parameter.
     */
    public String unicodeEscaped(String text) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            escaped.append(unicodeEscaped(text.charAt(i)));
        }
        return escaped.toString();
    }

    public String unicodeEscaped(Character ch) {
        if (ch == null) {
            return null;
        }
        return unicodeEscaped(ch.charValue());
    }

    public String encodeUrl(String u) throws MalformedURLException, URISyntaxException {
        URL url = new URL(u);
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        return uri.toURL().toString();
    }

}
