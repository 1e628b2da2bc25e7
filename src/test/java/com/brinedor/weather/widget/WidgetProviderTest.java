/*
 * Drives the widget provider through broadcasts and clicks with the main app absent, checking the
 * drawn views, the services the buttons start, the refresh spinner and the cleanup on disable.
 * Each test gets a fresh host and one placed widget from the field initializers. broadcast sends a
 * prefixed action with a model under INTENT_KEY_DATA and then runs the host until idle, so the
 * asserts see finished work.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.host.AndroidHost;
import com.brinedor.weather.host.WeatherApiServer;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    static final String PREFIX = WeatherClientService.ACTION_PREFIX;
    private final AndroidHost host = new AndroidHost(null);
    private final View widget = host.placeWidget();

    /** Day i: noon UTC of Tuesday 16 Dec 2025 plus i days, max 10+i °C, min -i °C. */
    static WeatherSetModel model(String city, int days) {
        // i * 86400L is long arithmetic. The values reappear in the asserts: i = 1 is the first
        // forecast row, with max 11 and min -1, drawn as Wed and 11°/-1°.
        List<WeatherDailyModel.WeatherDailyInfo> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            list.add(new WeatherDailyModel.WeatherDailyInfo(1765886400L + i * 86400L, 10 + i, -i, 2));
        }
        return new WeatherSetModel(new WeatherModel(city, "Clear", 1, 21.5), new WeatherDailyModel(list));
    }

    static int shownRes(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void broadcast(String action, WeatherSetModel model) {
        host.app.sendBroadcast(new Intent(PREFIX + action).putExtra("INTENT_KEY_DATA", model));
        host.run();
    }

    @After public void close() {
        host.close();
    }

    @Test public void updateDrawsTheWeatherAndFourDaysInTheConfiguredUnit() {
        // Seven days are sent but four rows are drawn. The first row is day 1, while day 0 fills
        // the max/min line as 10°/0°.
        broadcast(".ACTION_UPDATE_WEATHER", model("Oslo", 7));
        assertEquals("Oslo", host.text(R.id.city));
        assertEquals("Clear", host.text(R.id.weather_des));
        assertEquals(R.mipmap.nt_clear, shownRes(widget, R.id.icon_weather));
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals("10°/0°", host.text(R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        assertEquals(R.mipmap.fewclouds, shownRes(rows.getChildAt(0), R.id.item_weather));
        assertEquals("Wed", AndroidHost.text(rows.getChildAt(0), R.id.item_week));
        assertEquals("11°/-1°", AndroidHost.text(rows.getChildAt(0), R.id.item_temp));

        // The config is set directly on the App singleton before the same model is sent again. The
        // expected values match °F = °C × 9/5 + 32 with the fraction dropped: 10 → 50, 0 → 32, 11
        // → 51.8 → 51, -1 → 30.2 → 30.
        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        broadcast(".ACTION_UPDATE_WEATHER", model("Oslo", 7));
        assertEquals("50°/32°", host.text(R.id.max_min));
        // rows was fetched before the second broadcast, so this holds only while updates rewrite
        // the same row views.
        assertEquals("51°/30°", AndroidHost.text(rows.getChildAt(0), R.id.item_temp));
    }

    @Test public void aWidgetRecreatedByTheHostKeepsTheWeatherAndTheButtons() {
        broadcast(".ACTION_UPDATE_WEATHER", model("Oslo", 7));
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        int id = manager.getAppWidgetIds(new ComponentName(host.app, WidgetProvider.class))[0];
        // Rebuilding from what the manager kept shows whether the city text and the click intent
        // are in the full update or merged into it.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        View recreated = shadowOf(manager).getViewFor(id);
        assertEquals("Oslo", AndroidHost.text(recreated, R.id.city));
        recreated.findViewById(R.id.relativeLayout).performClick();
        // The click is not run by the host, so its intent is still waiting in Robolectric's record
        // of started services.
        assertEquals(PREFIX + ".CLICK_WIDGET", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test public void updateWithoutAWeatherModelChangesNothing() {
        // Weather and daily parts both null leave the content area GONE and the loading_error view
        // VISIBLE.
        broadcast(".ACTION_UPDATE_WEATHER", new WeatherSetModel(null, null));
        assertEquals(View.GONE, widget.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.loading_error).getVisibility());
    }

    @Test public void mainAppBroadcastsSwapTheSettingsButtonAndBindTheTap() {
        // host.run inside broadcast takes every queued service start, so each
        // getNextStartedService below sees only the click just made.
        broadcast(".INSTALLED_MAINAPP", null);
        assertEquals(R.mipmap.icon_settings, shownRes(widget, R.id.iv_setting));
        widget.findViewById(R.id.iv_setting).performClick();
        assertEquals(PREFIX + ".CLICK_SETTING", shadowOf(host.app).getNextStartedService().getAction());

        broadcast(".REMOVE_MAINAPP", null);
        assertEquals(R.mipmap.weather_logo, shownRes(widget, R.id.iv_setting));
        widget.findViewById(R.id.relativeLayout).performClick();
        assertEquals(PREFIX + ".CLICK_WIDGET", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test public void refreshShowsTheSpinnerFetchesAtOnceAndRestoresTheButton() throws Exception {
        broadcast(".ACTION_UPDATE_WEATHER", model("Bergen", 2));
        // The city served from stubs/weather.json is what the later Oslo assertion expects. The
        // server closes only after host.run has finished the fetch.
        try (WeatherApiServer server = new WeatherApiServer(host.app, Files.readAllBytes(Paths.get("stubs/weather.json")))) {
            widget.findViewById(R.id.iv_refresh).performClick();
            host.run();
        }
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals("Oslo", host.text(R.id.city));
        // Button and spinner are read again after a real 5.5 s sleep with no host.run, so their
        // restore must happen outside the host's loop within that time.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
    }

    @Test public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Placing the widget, with no run yet, already leaves an alarm scheduled.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The disable broadcast is made explicit to WidgetProvider. After the run, the alarm is
        // gone and a stop of WeatherClientService is recorded.
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(host.app, WidgetProvider.class));
        host.run();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(WeatherClientService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
