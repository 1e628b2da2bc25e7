/*
 * An empty Parcelable: writeToParcel writes none of its own fields and CREATOR reads none, so each
 * received instance is a new object that holds no data.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A page of the main app's weather screens; the widget only receives and logs it. */
public class WeatherPager implements Parcelable {

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override public WeatherPager createFromParcel(Parcel in) {
            return new WeatherPager();
        }

        @Override public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}
