/*
 * Builds a provider binder for Robolectric tests. install registers its package, a launcher
 * activity and this object as the bound service, and the clients map groups listeners by client
 * binder. A listener only hears changeConfig or requestData once registered; requestData gives
 * that client's listeners the held weather, or error 0 when none is set.
 */
package com.brinedor.weather.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the main weather app's WeatherRemoteService: it serves the weather, config and
 * minimum widget version it is handed to the clients that join it.
 */
public class WeatherRemoteService extends IWeatherProviderService.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.brinedor.temperature.weather", WeatherRemoteService.class.getName());

    /** The listeners of each joined client. */
    public final Map<IBinder, List<IWeatherDataListener>> clients = new HashMap<>();
    private WeatherConfig config;
    private final int supportMiniVersion;
    private WeatherSetModel weather;

    public WeatherRemoteService(WeatherConfig config, int supportMiniVersion, WeatherSetModel weather) {
        this.config = config;
        this.supportMiniVersion = supportMiniVersion;
        this.weather = weather;
    }

    /** Installs the main app on the host: its package, its launcher and this binder for its service. */
    public void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = COMPONENT.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, this);
    }

    /** What the main app holds after its own download. */
    public void setWeather(WeatherSetModel weather) {
        this.weather = weather;
    }

    /** A change of the main app's settings, sent to every listener. */
    public void changeConfig(WeatherConfig newConfig, int type) throws RemoteException {
        config = newConfig;
        for (List<IWeatherDataListener> listeners : clients.values()) {
            for (IWeatherDataListener listener : listeners) {
                listener.onWeatherConfigSettingChanged(newConfig, type);
            }
        }
    }

    @Override public void join(IBinder client, String packageName, int type) {
        clients.putIfAbsent(client, new ArrayList<>());
    }

    @Override public void leave(IBinder client) {
        clients.remove(client);
    }

    @Override public void registerWeatherDataListener(IBinder client, IWeatherDataListener listener) {
        clients.computeIfAbsent(client, c -> new ArrayList<>()).add(listener);
    }

    @Override public void unregisterWeatherDataListener(IBinder client, IWeatherDataListener listener) {
        List<IWeatherDataListener> listeners = clients.get(client);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override public void requestData(IBinder client) throws RemoteException {
        for (IWeatherDataListener listener : clients.getOrDefault(client, new ArrayList<>())) {
            if (weather != null) {
                listener.onLoadWeatherData(weather);
            } else {
                listener.onRequestError(0);
            }
        }
    }

    @Override public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override public int getSupportMiniVersion() {
        return supportMiniVersion;
    }
}
