package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

/**
 * Stand-in for Play services' com.google.android.gms.cast.framework.CastContext. As the real one
 * does, the shared instance is made from the CastOptions of the OptionsProvider that the app's
 * manifest names in the &lt;application&gt; meta-data OPTIONS_PROVIDER_CLASS_NAME. No Cast device
 * is ever found here, so it only logs those options.
 */
public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static final String TAG = "CastContext";

    private static CastContext instance;

    private CastContext(CastOptions castOptions, List<SessionProvider> additionalSessionProviders) {
        CastMediaOptions media = castOptions.getCastMediaOptions();
        Log.d(TAG, "receiver app '" + castOptions.getReceiverApplicationId() + "'"
                + ", stop receiver when ending session " + castOptions.getStopReceiverApplicationWhenEndingSession()
                + (media == null ? "" : ", media session " + media.getMediaSessionEnabled()
                        + ", notification " + (media.getNotificationOptions() != null))
                + ", additional session providers " + (additionalSessionProviders == null ? 0 : additionalSessionProviders.size()));
    }

    /**
     * Any thread may call this in the stub, unlike Play services, which requires the main thread
     * and throws otherwise.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            OptionsProvider provider = createOptionsProvider(appContext);
            instance = new CastContext(provider.getCastOptions(appContext),
                    provider.getAdditionalSessionProviders(appContext));
        }
        return instance;
    }

    private static OptionsProvider createOptionsProvider(Context context) {
        String className;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (className == null) {
            throw new IllegalStateException("The fully qualified name of the OptionsProvider implementation must be "
                    + "given as <application> meta-data " + OPTIONS_PROVIDER_CLASS_NAME + " in AndroidManifest.xml");
        }
        try {
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to create the OptionsProvider " + className, e);
        }
    }
}
