/*
 * Schedules and cancels a repeating service alarm and, when its broadcast arrives, starts
 * WeatherClientService with REQUEST_WEATHER_DATA. start and stop build the PendingIntent the same
 * way, so stop cancels exactly the alarm that start set.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Keeps the repeating alarm that asks the client service for fresh weather. The alarm starts the
 * service with PERIODIC_ALARM, which the service broadcasts back here.
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final String ACTION_PERIODIC_ALARM =
            WeatherClientService.ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM";

    /** First due at once, then every half hour; a second call replaces the same alarm. */
    public static void start(Context context) {
        // ELAPSED_REALTIME alarms do not wake the device; because the trigger time is now, the
        // first refresh is due at once.
        alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HALF_HOUR, alarmIntent(context));
    }

    public static void stop(Context context) {
        alarmManager(context).cancel(alarmIntent(context));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM);
        // Request code 0, the service component and the action identify this PendingIntent;
        // FLAG_UPDATE_CURRENT reuses a matching one instead of creating a second.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked: any broadcast delivered here asks for new data.
        WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
    }
}
