package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for Play services' com.google.android.gms.cast.framework.OptionsProvider: the app class,
 * named in the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data, that CastContext asks for its
 * options.
 */
public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
