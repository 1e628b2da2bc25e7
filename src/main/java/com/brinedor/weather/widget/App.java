/*
 * Keeps process-wide state for the widget: a static reference to itself set in onCreate, the
 * Binder used as this client's token, and the config and version limit received from the main app.
 * getInstance returns null until onCreate has run.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {
    private static App instance;
    /** The token that identifies this widget to the main weather app. */
    private final IBinder clientBinder = new Binder();
    /** Celsius until the main app sends its own config. */
    private WeatherConfig weatherConfig = new WeatherConfig(0);
    /** The lowest widget versionCode the main app still serves; 0 until it has said. */
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so
        // ConfigChecker and others can reach the app through getInstance.
        instance = this;
    }

    public IBinder getClientBinder() {
        return clientBinder;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }
}
