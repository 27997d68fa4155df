package com.quatanix.ehr.util;

import android.content.Context;
import android.content.res.Resources;

public class DeviceUtil {

    /**
     * Screen width in pixels from the system resources, for callers without a context.
     */
    public static int getScreenWidth() {
        // Both widths are in pixels, not dp.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen width in pixels as the given context's resources see it.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
