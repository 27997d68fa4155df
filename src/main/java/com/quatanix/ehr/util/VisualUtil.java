package com.quatanix.ehr.util;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VisualUtil {

    /**
     * The same pattern media/library/JsonSource.kt matches, on lowercased text.
     */
    private static final Pattern RGB = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");

    /**
     * Turns the feed's colour text "rgb(r, g, b)" (any case) into an opaque colour int, e.g.
     * "rgb(10, 20, 30)" gives Color.rgb(10, 20, 30). Null or any other text gives
     * Color.TRANSPARENT (0), i.e. no colour.
     */
    public static int parseRgbColor(String color) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        // Lowercasing lets "RGB(1, 2, 3)" match. matches() needs the whole text to fit, so spaces
        // before or after it give no colour.
        Matcher m = RGB.matcher(color.toLowerCase(Locale.getDefault()));
        if (m.matches()) {
            return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        return Color.TRANSPARENT;
    }
}
