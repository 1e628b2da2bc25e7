/*
 * Holds only a typeface helper; each call asks Typeface.create for bold sans-serif.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class ColorUtils {

    /** The typeface of the temperature text. */
    public static Typeface getTextStyle() {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }
}
