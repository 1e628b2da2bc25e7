package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

// Callbacks of the main weather app to a joined client.
interface IWeatherDataListener {
    void onWeatherConfigSettingChanged(in WeatherConfig newConfig, int type);
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel weatherSetModel);
    void onRequestError(int errorCode);
    void onLoadedData(int i, String s);
}
