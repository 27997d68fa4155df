/*
 * Asks the user to rate the app in a full-width dialog without a title, showing a tinted star bar
 * and a tappable area that opens the app's store page. The stars are tinted in onCreate after the
 * layout is set, because setUpRateStars looks up the rating bar in that layout. Tapping the rate
 * area leaves the dialog open; only the close button dismisses it.
 */
package com.quatanix.ehr.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.quatanix.ehr.R;
import com.quatanix.ehr.util.DeviceUtil;

public class RateDialog extends Dialog implements View.OnClickListener {

    private Context ctx;

    public RateDialog(Context context) {
        super(context);
        this.ctx = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate_app);
        this.getWindow().setLayout(DeviceUtil.getScreenWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        setUpRateStars();

        RelativeLayout rlRate = findViewById(R.id.rlRate);
        rlRate.setOnClickListener(this);

        Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(this);
    }

    private void setUpRateStars() {
        RatingBar ratingBar = findViewById(R.id.rbStars);
        // The cast assumes the bar's progress drawable is a layer list with at least three layers,
        // because the tints below address layers 0, 1 and 2 by index.
        LayerDrawable ratingBarStars = (LayerDrawable) ratingBar.getProgressDrawable();

        // Unselected star color
        Drawable grayStar = DrawableCompat.wrap(ratingBarStars.getDrawable(0));
        int grayStarColor = ContextCompat.getColor(ctx, R.color.rate_progress_gray);
        DrawableCompat.setTint(grayStar, grayStarColor);

        // Secondary progress star color
        Drawable redStar = DrawableCompat.wrap(ratingBarStars.getDrawable(1));
        int redTint = ContextCompat.getColor(ctx, R.color.rate_progress_red);
        DrawableCompat.setTint(redStar, redTint);

        // Selected star color
        Drawable futureRedStar = DrawableCompat.wrap(ratingBarStars.getDrawable(2));
        // This reuses the red of the secondary layer, so partly and fully filled stars look alike.
        DrawableCompat.setTint(futureRedStar, redTint);

        ratingBar.setProgressDrawable(ratingBarStars);
    }

    private void openPlayStore() {
        // The running app's package name makes the link point at this app's own store listing.
        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY drops the store screen from the back stack once it is left, and NEW_DOCUMENT
        // with MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            ctx.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the market scheme; the same listing is then
            // opened through its web address.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bClose:
                dismiss();
                break;
            case R.id.rlRate:
                openPlayStore();
                break;
        }
    }
}
