package com.brinedor.weather.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * Stand-in for the system's part of a home screen that Robolectric leaves to its caller: it places
 * the widget, delivers broadcasts, runs started services (one instance each), runs the io work
 * and fires due alarms. Work for Schedulers.io() runs when the host runs, so a run ends when
 * nothing is left.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final TestScheduler io = new TestScheduler();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private View widget;

    /** The main app installed as the given stand-in, or, for null, absent as on a device without it. */
    public AndroidHost(WeatherRemoteService mainApp) {
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        if (mainApp == null) {
            shadowOf(app).declareComponentUnbindable(WeatherRemoteService.COMPONENT);
        } else {
            mainApp.install(app);
        }
    }

    public void close() {
        RxJavaHooks.reset();
    }

    public View placeWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        return widget;
    }

    public String text(int id) {
        return text(widget, id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public void run() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (started != null) {
                startService(started);
            } else if (alarm != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
            } else {
                return;
            }
        }
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** onCreate once, then onStartCommand for each intent; binds to other apps are theirs. */
    @SuppressWarnings("unchecked")
    public void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Starts of another package's service are dropped here; Android would start that service
        // if it is exported to the caller.
        if (!app.getPackageName().equals(component.getPackageName())) {
            return;
        }
        // Instances are never destroyed here, so a start after stopService reuses the old one
        // without onCreate. Android destroys a stopped, unbound service and creates a new one on
        // the next start.
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        try {
            if (controller == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
                services.put(component.getClassName(), controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Flags are always 0, and startId counts across all services here, whereas Android numbers
        // starts per service.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
