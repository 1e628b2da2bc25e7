/*
 * Fetches weather JSON over HTTP from the URL in the weather_api_url string resource, turns it
 * into a WeatherSetModel and keeps the raw response in a private preferences file. loadWeather
 * runs download, parse and the cache write inside one deferred callable. Nothing happens until the
 * observable is subscribed, and any failure becomes an empty stream. getWeatherSetModel parses the
 * cached text again on every call, so the widget can draw the last good weather when a new load
 * fails.
 */
package com.brinedor.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import rx.Observable;

/** Downloads the weather from the weather API and keeps the last good response. */
public class WeatherDataManager {
    private static final String TAG = "WeatherDataManager";
    private static final String KEY_WEATHER_JSON = "KEY_WEATHER_JSON";
    private static WeatherDataManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private WeatherDataManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("weather_data", Context.MODE_PRIVATE);
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new manager is built whenever the application context differs from the one held, so a
        // manager never keeps the preferences of an older Application object.
        if (instance == null || instance.context != appContext) {
            instance = new WeatherDataManager(appContext);
        }
        return instance;
    }

    /**
     * Emits the downloaded weather and caches it. A failed load emits nothing and keeps the cache.
     * The response is in °C whatever the config: the widget converts when it draws.
     */
    public Observable<WeatherSetModel> loadWeather(WeatherConfig config) {
        return Observable.fromCallable(() -> {
            String json = download(context.getString(R.string.weather_api_url));
            WeatherSetModel model = parse(json);
            // The cache is written only after parse has succeeded, so a body that is not valid
            // JSON never replaces the cached one; apply() queues the write without blocking.
            prefs.edit().putString(KEY_WEATHER_JSON, json).apply();
            return model;
        }).onErrorResumeNext(e -> {
            Log.w(TAG, "loadWeather failed", e);
            return Observable.empty();
        });
    }

    /** The last model loaded, or null when none ever was. */
    public WeatherSetModel getWeatherSetModel() {
        String json = prefs.getString(KEY_WEATHER_JSON, null);
        try {
            // A cached string that fails to parse gives null, the same as an empty cache.
            return json == null ? null : parse(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 is an error, and it is raised before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // The \\A delimiter makes next() return the whole stream as one token. An empty
                // body makes next() throw NoSuchElementException, which loadWeather treats like
                // any other failure.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Every key is required: a missing key or a wrong type throws JSONException. The daily array
     * keeps its order, and an empty array gives an empty list.
     */
    static WeatherSetModel parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        WeatherModel weather = new WeatherModel(root.getString("city"), root.getString("weatherDesc"),
                root.getInt("weatherIconID"), root.getDouble("currentTemp"));
        JSONArray daily = root.getJSONArray("daily");
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < daily.length(); i++) {
            JSONObject day = daily.getJSONObject(i);
            days.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("tempMax"),
                    day.getDouble("tempMin"), day.getInt("weatherIconID")));
        }
        return new WeatherSetModel(weather, new WeatherDailyModel(days));
    }
}
