package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

// The main weather app's service; a client identifies itself by its IBinder token.
interface IWeatherProviderService {
    void join(IBinder client, String packageName, int type);
    void leave(IBinder client);
    void registerWeatherDataListener(IBinder client, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder client, IWeatherDataListener listener);
    void requestData(IBinder client);
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
}
