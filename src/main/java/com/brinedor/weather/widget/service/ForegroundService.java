/*
 * Uses a static field to hand one service from attach to the next onStartCommand. attach must run
 * before this service is started; otherwise only this service enters the foreground.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the attached service and itself in the foreground under one notification id, then stops
 * itself, so the attached service stays in the foreground.
 */
public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2;
    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification();
        if (attached != null) {
            attached.startForeground(NOTIFICATION_ID, notification);
            // The field is cleared so a later start does not touch the same service again and the
            // static field no longer holds it.
            attached = null;
        }
        startForeground(NOTIFICATION_ID, notification);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
