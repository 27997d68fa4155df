package com.quatanix.ehr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quatanix.ehr.app.App;
import com.quatanix.ehr.base.BaseActivity;
import com.quatanix.ehr.dialog.DRShareDialog;
import com.quatanix.ehr.service.login.DRAuthorize;
import com.quatanix.ehr.service.login.LoginManager;

/**
 * Shares a song. Extras "share_text", "pic_url" and "song_url" as MainActivity.openShareActivity
 * puts them. Offers Android's share sheet (the text followed by the song link) and a Draugiem
 * share: a Draugiem login with shareLogin set, whose result (request code
 * {@link DRAuthorize#draugiem_login}) comes back to this activity and is handed to
 * LoginManager.saveDRData; on success the DRShareDialog posts the text, link and picture.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private App app;
    private String shareText;
    private String picUrl;
    private String songUrl;
    private DRShareDialog drShareDialog;

    private LoginManager.LoggedResult drShareLoginResult = new LoginManager.LoggedResult() {
        @Override
        public void onLoginResult(boolean success) {
            // The login result can arrive after the screen has started finishing; the dialog is
            // then not shown.
            if (success && !isFinishing()) {
                drShareDialog = new DRShareDialog(ShareActivity.this, app);
                drShareDialog.update(shareText, songUrl, picUrl);
                drShareDialog.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplicationContext();
        setContentView(R.layout.activity_share);

        // Any of the extras may be missing and are then null.
        shareText = getIntent().getStringExtra("share_text");
        picUrl = getIntent().getStringExtra("pic_url");
        songUrl = getIntent().getStringExtra("song_url");

        ((TextView) findViewById(R.id.tvShareText)).setText(shareText);
        findViewById(R.id.btnShareApps).setOnClickListener(this);
        findViewById(R.id.btnShareDraugiem).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnShareApps) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            // Text "Great song" and a link give "Great song <link>"; without a link only the text
            // is sent.
            send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(songUrl) ? shareText : shareText + " " + songUrl);
            startActivity(Intent.createChooser(send, getString(R.string.share_chooser_title)));
        } else if (v.getId() == R.id.btnShareDraugiem) {
            // true marks this as a share login (shareLogin), so its result returns here and opens
            // the share dialog.
            app.getLoginManager().loginWithDR(this, drShareLoginResult, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The Draugiem login result carries its data only when it is RESULT_OK.
        if (requestCode == DRAuthorize.draugiem_login && resultCode == RESULT_OK && intent != null) {
            app.getLoginManager().saveDRData(intent.getStringExtra(DRAuthorize.RESULT_DATA));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
        if (drShareDialog != null) {
            drShareDialog.dismiss();
        }
        super.onDestroy();
    }
}
