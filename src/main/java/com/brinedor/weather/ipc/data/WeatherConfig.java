/*
 * Carries the temperature unit between processes as a Parcelable. The parcel holds one int,
 * written by writeToParcel and read back by CREATOR from the same position.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/** The main app's display settings that the widget follows. */
public class WeatherConfig implements Parcelable {
    /** 0 is Celsius, any other value Fahrenheit. */
    private int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
    }

    /**
     * The platform needs this public static CREATOR field to rebuild instances from a parcel.
     */
    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readInt());
        }

        @Override public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
