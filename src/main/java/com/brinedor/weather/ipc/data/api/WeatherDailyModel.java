/*
 * Holds the forecast as a list of WeatherDailyInfo and moves it through a parcel. writeTypedList
 * writes the size and then each item's own fields, and createTypedArrayList uses
 * WeatherDailyInfo.CREATOR to rebuild a list of the same length and order. The list is stored and
 * returned as given, not copied, so a caller that changes it changes the model.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** The daily forecast, today first; temperatures in °C. */
public class WeatherDailyModel implements Parcelable {
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(weathers);
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override public WeatherDailyModel createFromParcel(Parcel in) {
            return new WeatherDailyModel(in.createTypedArrayList(WeatherDailyInfo.CREATOR));
        }

        @Override public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    /**
     * One day of the forecast; the Fahrenheit getters convert the stored °C on each call through
     * WeatherModel.toFah.
     */
    public static class WeatherDailyInfo implements Parcelable {
        /** The day, in Unix seconds. */
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * For example, a tempMax of 8.1 gives 8.1 × 9 / 5 + 32 = 46.58.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFah(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFah(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(dt);
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
            dest.writeInt(weatherIconID);
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override public WeatherDailyInfo createFromParcel(Parcel in) {
                // The arguments are read left to right, so long, double, double, int match the
                // order that writeToParcel uses; swapping tempMax and tempMin in only one of the
                // two places would swap the values with no error.
                return new WeatherDailyInfo(in.readLong(), in.readDouble(), in.readDouble(), in.readInt());
            }

            @Override public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}
