/*
 * Follows the screen on and off broadcasts. Screen on restarts the alarm, whose trigger time of
 * now gives an immediate refresh, and screen off cancels it; other actions are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Pauses the periodic refresh while the screen is off and resumes it when it comes on. */
public class ScreenListenerReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            PeriodicRefreshReceiver.start(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            PeriodicRefreshReceiver.stop(context);
        }
    }
}
