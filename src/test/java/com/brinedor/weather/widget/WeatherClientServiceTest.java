/*
 * Robolectric tests of WeatherClientService run through an AndroidHost that either has no main app
 * or wraps a WeatherRemoteService. They cover the click actions, loading and caching from the API
 * without a main app, the half-hour alarm chain, and drawing and config updates over the main-app
 * link. They also cover the version gate on rebinding, the restart after a null intent, the
 * foreground notification and screen-driven alarm control.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.WidgetProviderTest.PREFIX;
import static com.brinedor.weather.widget.WidgetProviderTest.model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.host.AndroidHost;
import com.brinedor.weather.host.WeatherApiServer;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientServiceTest {
    private AndroidHost host;

    private void start(String action) {
        // Starts the service with the action and runs the host's pending work, so the result is
        // visible at once.
        host.startService(new Intent(host.app, WeatherClientService.class).setAction(action));
        host.run();
    }

    private WeatherApiServer serveSample() throws Exception {
        return new WeatherApiServer(host.app, Files.readAllBytes(Paths.get("stubs/weather.json")));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    @After public void close() {
        host.close();
    }

    @Test public void tapWithoutTheMainAppOpensItsStorePage() {
        host = new AndroidHost(null);
        start(PREFIX + ".CLICK_WIDGET");
        // Without the main app installed, the tap opens the store URI for its package.
        assertEquals("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DCliff",
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test public void tapsWithTheMainAppLaunchItAndItsSettings() {
        host = new AndroidHost(new WeatherRemoteService(new WeatherConfig(0), 0, null));
        start(PREFIX + ".CLICK_WIDGET");
        assertEquals("com.brinedor.temperature.weather", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        start(PREFIX + ".CLICK_SETTING");
        // CLICK_SETTING opens an activity in the main app, chosen by class name.
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void requestWithoutTheMainAppLoadsTheApiAndCachesIt() throws Exception {
        host = new AndroidHost(null);
        View widget = host.placeWidget();
        start(WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        // No server is open and nothing is cached, so the weather layout stays hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.relativeLayout).getVisibility());
        try (WeatherApiServer server = serveSample()) {
            start(WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        }
        assertEquals("Oslo", host.text(R.id.city));
        assertEquals(4, ((ViewGroup) widget.findViewById(R.id.linearLayout)).getChildCount());

        // A widget placed after the load draws the cached model at once, with no server open.
        View second = host.placeWidget();
        assertEquals("Light rain", host.text(R.id.weather_des));
        assertEquals(View.VISIBLE, second.findViewById(R.id.relativeLayout).getVisibility());
    }

    @Test public void placingTheWidgetSetsTheAlarmWhoseChainDrawsTheWeather() throws Exception {
        host = new AndroidHost(null);
        host.placeWidget();
        // Placing the widget leaves an alarm scheduled with a half-hour interval.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms().peekNextScheduledAlarm().getIntervalMs());
        try (WeatherApiServer server = serveSample()) {
            // Running the host fires the alarm: the service broadcasts PERIODIC_ALARM, the
            // receiver asks for data, and the sample served here is loaded and drawn.
            host.run();
        }
        assertEquals("Oslo", host.text(R.id.city));
    }

    @Test public void mainAppLinkDrawsItsWeatherAndFollowsItsConfig() throws Exception {
        WeatherRemoteService mainApp = new WeatherRemoteService(new WeatherConfig(0), 1, model("Bergen", 3));
        host = new AndroidHost(mainApp);
        host.placeWidget();
        start(WeatherClientService.ACTION_BIND_REMOTE_SERVICE);
        assertEquals("Bergen", host.text(R.id.city));
        // The main app holds exactly one entry under the client binder from App.
        assertEquals(1, mainApp.clients.get(App.getInstance().getClientBinder()).size());

        mainApp.setWeather(model("Tromsø", 3));
        mainApp.changeConfig(new WeatherConfig(1), 0);
        host.run();
        assertEquals("Bergen", host.text(R.id.city));
        // With the unit switched to 1, Fahrenheit, max/min is drawn in °F while the city stays
        // Bergen.
        assertEquals("50°/32°", host.text(R.id.max_min));
        mainApp.changeConfig(new WeatherConfig(1), 2);
        host.run();
        // The same config sent with 2 as the second argument makes the widget take the newer
        // Tromsø weather.
        assertEquals("Tromsø", host.text(R.id.city));

        host.service(WeatherClientService.class).onDestroy();
        assertTrue(mainApp.clients.isEmpty());
        // onDestroy unregisters the client and unbinds the one connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test public void mainAppNeedingANewerWidgetIsNotBoundAgain() {
        host = new AndroidHost(new WeatherRemoteService(new WeatherConfig(0), 2, null));
        start(WeatherClientService.ACTION_BIND_REMOTE_SERVICE);
        // onServiceDisconnected is delivered by hand and binding is then requested again; as the
        // test name says, this main app needs a newer widget, so no further service start is
        // recorded.
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(WeatherRemoteService.COMPONENT);
        host.startService(new Intent(host.app, WeatherClientService.class).setAction(WeatherClientService.ACTION_BIND_REMOTE_SERVICE));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test public void stickyRestartStartsAgainAndTheServiceRunsInTheForeground() {
        host = new AndroidHost(null);
        // With a null action the service still starts and enters the foreground under id 2, the
        // same id that ForegroundService uses.
        start(null);
        WeatherClientService service = host.service(WeatherClientService.class);
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        // A null intent is what the system passes when it restarts a sticky service; the service
        // answers by starting itself again with no action.
        service.onStartCommand(null, 0, 9);
        Intent restart = shadowOf(host.app).getNextStartedService();
        assertEquals(WeatherClientService.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getAction());
    }

    @Test public void screenOffCancelsTheAlarmAndScreenOnSetsItAgain() {
        host = new AndroidHost(null);
        host.placeWidget();
        start(null);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        // ScreenListenerReceiver cancels the alarm on screen off and sets it again on screen on.
        assertNull(alarms().peekNextScheduledAlarm());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
