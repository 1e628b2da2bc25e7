/*
 * Multiplies Unix seconds by 1000 for Date and gives English names whatever the device locale, in
 * the default time zone.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** The short English week-day name of a time in Unix seconds. */
    public static String formatWeekDay(long dt) {
        return new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(dt * 1000));
    }
}
