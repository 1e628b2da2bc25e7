/*
 * Drives a home-screen weather widget. It reacts to the standard widget callbacks and to custom
 * broadcast actions, and renders weather data into RemoteViews that are pushed to every instance
 * of this provider. Weather arrives either in an ACTION_UPDATE_WEATHER broadcast or from
 * WeatherDataManager's cached model during onUpdate. updateWeatherViews turns that data into the
 * city, description, icon, current temperature and up to five forecast days. Each helper builds a
 * fresh RemoteViews of the same layout and sends it as a partial update, so the widget's look is
 * the merge of those pieces on top of the last full update. Clicks are wired as PendingIntents to
 * WeatherClientService, and periodic refresh is started on enable, update and manual refresh and
 * stopped on disable.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.ColorUtils;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Holds the background path last read from preferences; it is reassigned on each
     * updateBackground call and read only there.
     */
    private String lastBackground;
    /**
     * Set once updateWeatherViews gets a non-null WeatherModel; while it is true, onUpdate does
     * not load the cached model. It lives on this receiver object, not on any widget instance.
     */
    private boolean hasWeatherData = false;

    /**
     * Broadcasts an intent that carries only the given action. Any exception from sending is
     * printed and swallowed, so callers get no failure signal.
     */
    public static void sendBroadcast(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Calling super first lets AppWidgetProvider route the standard widget broadcasts to
        // onUpdate, onEnabled, onDeleted and onDisabled. The switch below handles the custom
        // actions, and any other action matches no case and does nothing more.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.brinedor.weather.widget.cliff.ACTION_UPDATE_WEATHER":
                // When the extra is absent, data is null and updateWeatherViews returns at once.
                // The -1 id is passed, but every push in that method targets all instances of this
                // provider.
                WeatherSetModel data = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWeatherViews(context, -1, data);
                break;
            case "com.brinedor.weather.widget.cliff.CLICK_SKIN":
                updateBackground(context);
                break;
            case "com.brinedor.weather.widget.cliff.CLICK_REFRESH":
                EventLogger.logEvent("\u70b9\u51fb\u5237\u65b0\u6309\u94ae");
                showRefreshing(context);
                break;
            // The settings slot switches from the logo to the settings icon with its CLICK_SETTING
            // intent, and the content-area click is rebound.
            case "com.brinedor.weather.widget.cliff.INSTALLED_MAINAPP":
                EventLogger.logEvent("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp");
                showSettingsButton(context);
                bindMainAppClick(context);
                break;
            // Reverse of the case above: the settings slot shows the logo again and the
            // content-area click is rebound.
            case "com.brinedor.weather.widget.cliff.REMOVE_MAINAPP":
                EventLogger.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");
                showLogo(context);
                bindGooglePlayClick(context);
                break;
        }
    }

    private void updateBackground(Context context) {
        // A null or empty stored path means there is no custom background, and nothing is pushed.
        lastBackground = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (lastBackground != null && !lastBackground.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap bitmap = BitmapUtils.loadBitmap(lastBackground);
            // The loaded bitmap goes through BitmapUtils.scaleBitmap with factor 2, and that
            // result, not the loaded bitmap, is what the widget receives.
            Bitmap small = BitmapUtils.scaleBitmap(bitmap, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, small);
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Sent as a partial update, so the other views already on the widget keep their state.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
        }
    }

    @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Periodic refresh is restarted on every system update pass, not only when the first
        // widget is placed.
        PeriodicRefreshReceiver.start(context);
        // The model cached in WeatherDataManager is used only while this receiver has not rendered
        // data yet. A null cache leaves the widget unchanged.
        if (!hasWeatherData) {
            WeatherDataManager weatherDataManager = WeatherDataManager.getInstance(context);
            WeatherSetModel weatherSetModel = weatherDataManager.getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWeatherViews(context, 0, weatherSetModel);
            }
        }
    }

    @Override public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("\u6dfb\u52a0\u684c\u9762\u5c0f\u90e8\u4ef6");
        // onEnabled runs when the first instance of this provider is placed, so periodic refresh
        // starts even before any onUpdate.
        PeriodicRefreshReceiver.start(context);
    }

    @Override public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * onDisabled runs after the last instance is removed. The client service and periodic refresh
     * are stopped before the superclass call.
     */
    @Override public void onDisabled(Context context) {
        EventLogger.logEvent("\u79fb\u9664\u684c\u9762\u5c0f\u90e8\u4ef6");
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.stop(context);
        super.onDisabled(context);
    }

    private void showRefreshing(final Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // Swaps the refresh icon for the progress spinner. INVISIBLE keeps the icon's space, so
        // the layout does not shift.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // Periodic refresh is restarted here. The spinner waits for no result: the timer hides it
        // after five seconds whether or not new weather has arrived.
        PeriodicRefreshReceiver.start(context);
        final Timer timer = new Timer();
        // Restores the refresh button after five seconds
        final TimerTask timerTask = new TimerTask() {
            @Override public void run() {
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                // GONE rather than INVISIBLE, so the spinner takes no space once the icon is back.
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
                timer.cancel();
            }
        };
        // The task runs on the Timer's own thread and then ends it. AppWidgetManager can be called
        // off the main thread.
        timer.schedule(timerTask, 5000);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // This push shows the spinner at once; the scheduled task reverses it 5000 ms later.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
    }

    public void updateWeatherViews(Context context, int appWidgetId, WeatherSetModel model) {
        if (model == null)
            return;
        WeatherModel weatherModel = model.getWeatherModel();
        if (weatherModel == null)
            return;
        // The flag is set before the config check, so it becomes true whenever a WeatherModel is
        // present, even when a null config stops the drawing below.
        hasWeatherData = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null)
            return;
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Makes the icon and the content area visible and hides loading_error before the new
        // values are set.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        // The bare layout goes first as the full update that the host keeps. The background and
        // the buttons are pushed separately before this view, all as partial updates merged into it.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(componentName, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
        updateBackground(context);
        // Pixel size for the temperature text, read from a dimension resource, so it follows
        // screen density.
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // Unit 0 selects the plain temperature getters and any other value selects the Fah ones.
        // The (int) cast truncates toward zero: 23.7 renders as 23° and -0.6 as 0°. The text is
        // drawn white into a bitmap with ColorUtils' style and set on an ImageView.
        if (config.getTemperatureUnit() == 0) {
            Bitmap tempBitmap = BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), ColorUtils.getTextStyle(), textSize,
                    Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
        } else {
            Bitmap tempBitmap = BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), ColorUtils.getTextStyle(), textSize,
                    Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
        }
        // bindButtons pushes its own partial updates for the settings slot and the content click
        // at once. The skin and refresh clicks it only sets on remoteViews, and they go out with
        // the final push.
        bindButtons(context, remoteViews);
        WeatherDailyModel dailyModel = model.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> subList;
            // Keeps at most five days. With seven entries, subList(0, 5) is a view of indexes 0 to
            // 4.
            if (dailyModel.getWeathers().size() > 5) {
                subList = dailyModel.getWeathers().subList(0, 5);
            } else {
                subList = dailyModel.getWeathers();
            }
            // Clearing first stops rows from piling up across updates, because addView appends to
            // what the host already holds.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < subList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = subList.get(i);
                // Day 0 only fills the max_min text; days 1 to 4 each add one item row, so five
                // entries give four rows. An empty list clears the rows and leaves max_min as it
                // was.
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                } else {
                    RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        itemView.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        itemView.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    // The weekday label comes from the entry's dt value through DateUtils.
                    itemView.setTextViewText(R.id.item_week, DateUtils.formatWeekDay(info.getDt()));
                    itemView.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, itemView);
                }
            }
        }
        // Sent last, after the full reset and after the background and button partial updates, so
        // these views land on top of them.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * Maps a weather id to a drawable. Ids 1, 3 and 5 pick the nt_ variants, several ids share
     * rain or snow, and any id not listed, such as 0 or 20, keeps the clear default.
     */
    public int getWeatherIconRes(int weatherId) {
        int drawableId = R.mipmap.clear;
        switch (weatherId) {
            case 2:
                drawableId = R.mipmap.fewclouds;
                break;
            case 4:
                drawableId = R.mipmap.scatteredclouds;
                break;
            case 6:
            case 7:
                drawableId = R.mipmap.brokenclouds;
                break;
            case 8:
            case 9:
                drawableId = R.mipmap.fog;
                break;
            case 10:
                drawableId = R.mipmap.hazy;
                break;
            case 11:
                drawableId = R.mipmap.rain;
                break;
            case 12:
                drawableId = R.mipmap.rain;
                break;
            case 13:
                drawableId = R.mipmap.rain;
                break;
            case 14:
                drawableId = R.mipmap.rain;
                break;
            case 15:
                drawableId = R.mipmap.snow;
                break;
            case 16:
                drawableId = R.mipmap.tstorms;
                break;
            case 17:
                drawableId = R.mipmap.snow;
                break;
            case 18:
                drawableId = R.mipmap.snow;
                break;
            case 19:
                drawableId = R.mipmap.rain;
                break;
            case 1:
                drawableId = R.mipmap.nt_clear;
                break;
            case 3:
                drawableId = R.mipmap.nt_fewclouds;
                break;
            case 5:
                drawableId = R.mipmap.nt_scatteredclouds;
                break;
            default:
                break;
        }
        return drawableId;
    }

    public void launchMainApp(Context mContext) {
        try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity. addFlags then throws, the exception is caught and printed, and nothing
            // starts.
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP
            // with CLEAR_TOP brings back an existing instance instead of stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts the logo in the settings slot and binds its click to the service with CLICK_WIDGET, the
     * same action the content-area click uses.
     */
    public void showLogo(Context mContext) {
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.weather_widget);
        view.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            Intent intent = new Intent(mContext, WeatherClientService.class);
            // Every PendingIntent in this class uses request code 0. They stay distinct because
            // their actions differ, while intents with the same action resolve to one
            // PendingIntent whose extras FLAG_UPDATE_CURRENT replaces.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent.setAction(
                    "com.brinedor.weather.widget.cliff.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(mContext, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), view);
    }

    public void showSettingsButton(Context mContext) {
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.weather_widget);
        view.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        Intent intent = new Intent(mContext, WeatherClientService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent.setAction(
                "com.brinedor.weather.widget.cliff.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        ComponentName componentName = new ComponentName(mContext, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), view);
        // Logged each time this runs, including through bindButtons on every weather redraw, not
        // only on a tap.
        EventLogger.logEvent("\u70b9\u51fb\u8bbe\u7f6e\u6309\u94ae");
    }

    public void bindGooglePlayClick(Context mContext) {
        // Logged whenever the click is bound, not when it is tapped.
        EventLogger.logEvent("\u70b9\u51fbwidget\u8df3\u5230googleplay");
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.weather_widget);
        try {
            Intent intent = new Intent(mContext, WeatherClientService.class);
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent.setAction(
                    "com.brinedor.weather.widget.cliff.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            // Targets relativeLayout, the whole content area, rather than a single icon.
            view.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(mContext, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), view);
    }

    /**
     * Makes the same CLICK_WIDGET binding on relativeLayout as bindGooglePlayClick. The two differ
     * only in the logged event and in the try block around the binding in the other.
     */
    public void bindMainAppClick(Context mContext) {
        EventLogger.logEvent("\u70b9\u51fbwidget\u8fdb\u5165\u4e3b\u5929\u6c14app");
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.weather_widget);
        Intent intent = new Intent(mContext, WeatherClientService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent.setAction(
                "com.brinedor.weather.widget.cliff.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        ComponentName componentName = new ComponentName(mContext, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), view);
    }

    private void bindButtons(Context mContext, RemoteViews view) {
        // Installation is checked twice, once for the settings slot and once for the content
        // click. Each branch pushes its own partial update immediately.
        if (!AppUtils.isMainAppInstalled(mContext)) {
            showLogo(mContext);
        } else {
            showSettingsButton(mContext);
        }
        if (!AppUtils.isMainAppInstalled(mContext)) {
            bindGooglePlayClick(mContext);
        } else {
            bindMainAppClick(mContext);
        }
        Intent updateBackgroundIntent = new Intent(mContext, WeatherClientService.class);
        updateBackgroundIntent.setAction("com.brinedor.weather.widget.cliff.CLICK_SKIN");
        // These two bindings are only set on view; they reach the widget when the caller sends
        // view.
        PendingIntent updateBackgroundPendingIntent = PendingIntent.getService(mContext, 0, updateBackgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_skin, updateBackgroundPendingIntent);
        Intent refreshIntent = new Intent(mContext, WeatherClientService.class);
        refreshIntent.setAction("com.brinedor.weather.widget.cliff.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(mContext, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);

    }

}
