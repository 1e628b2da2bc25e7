/*
 * Holds the current conditions of one city and parcels them as two strings, an int and a double,
 * in field order; CREATOR reads them back in that same order.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/** The current weather; temperatures in °C. */
public class WeatherModel implements Parcelable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    /**
     * celsius * 9 is computed first as a double, so 9 / 5 never becomes integer division. For 7.4
     * it gives 66.6 / 5 + 32 = 45.32. The method is package-private so that WeatherDailyInfo can
     * share it.
     */
    static double toFah(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFah(currentTemp);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(weatherDesc);
        dest.writeInt(weatherIconID);
        dest.writeDouble(currentTemp);
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override public WeatherModel createFromParcel(Parcel in) {
            // The two readString calls keep their order, so city and weatherDesc are not swapped;
            // a null string written by writeString reads back as null.
            return new WeatherModel(in.readString(), in.readString(), in.readInt(), in.readDouble());
        }

        @Override public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}
