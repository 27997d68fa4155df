/*
 * Shows a full-width dialog without a title that offers sign-in choices. Each option hands off to
 * the app's login manager, or to the register screen of the host activity, and then closes the
 * dialog. The App is looked up in onCreate, so clicks rely on onCreate having run. The context
 * passed to the constructor must be a MainActivity, since every option except close casts it to
 * one.
 */
package com.quatanix.ehr.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.util.DeviceUtil;

public class LoginDialog extends Dialog implements View.OnClickListener {

    private Context ctx;
    private App app;

    public LoginDialog(Context context) {
        super(context);
        this.ctx = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taken from the application context, so no App has to be passed to the constructor;
        // onClick uses this field for each login option.
        app = (App) ctx.getApplicationContext();
        setContentView(R.layout.dialog_login);
        this.getWindow().setLayout(DeviceUtil.getScreenWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

        Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(this);
        ImageView ivLoginFB = findViewById(R.id.ivLoginFB);
        ivLoginFB.setOnClickListener(this);
        ImageView ivLoginTW = findViewById(R.id.ivLoginTW);
        ivLoginTW.setOnClickListener(this);
        ImageView ivLoginDR = findViewById(R.id.ivLoginDR);
        ivLoginDR.setOnClickListener(this);
        ImageView ivLoginEM = findViewById(R.id.ivLoginEM);
        ivLoginEM.setOnClickListener(this);
        ImageView ivLoginGO = findViewById(R.id.ivLoginGO);
        ivLoginGO.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bClose:
                dismiss();
                break;
            case R.id.ivLoginFB:
                // Each login call receives the host activity and null, and the dialog is dismissed
                // right after the login starts, without waiting for its outcome.
                app.getLoginManager().loginWithFacebook((MainActivity) ctx, null);
                dismiss();
                break;
            case R.id.ivLoginTW:
                app.getLoginManager().loginWithTW((MainActivity) ctx, null);
                dismiss();
                break;
            case R.id.ivLoginDR:
                // This is the only login call with a third argument, passed as false.
                app.getLoginManager().loginWithDR((MainActivity) ctx, null, false);
                dismiss();
                break;
            case R.id.ivLoginEM:
                ((MainActivity) ctx).openRegisterFragment(3);
                dismiss();
                break;
            case R.id.ivLoginGO:
                app.getLoginManager().loginWithGoogle((MainActivity) ctx, null);
                dismiss();
                break;
        }
    }
}
