/*
 * Pairs a WeatherModel with a WeatherDailyModel so that both cross a process boundary in one
 * Parcelable. Each part is written with writeParcelable, which records its class name before its
 * fields, and is read back with readParcelable in the same order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/** The current weather and the daily forecast of one city. */
public class WeatherSetModel implements Parcelable {
    private final WeatherModel weatherModel;
    private final WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.dailyModel = dailyModel;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(weatherModel, flags);
        dest.writeParcelable(dailyModel, flags);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override public WeatherSetModel createFromParcel(Parcel in) {
            // This class's own loader is passed so the class names written by writeParcelable
            // resolve to the app's model classes. Java evaluates the arguments left to right, so
            // the first read gets weatherModel, which was written first.
            ClassLoader loader = WeatherSetModel.class.getClassLoader();
            return new WeatherSetModel(in.readParcelable(loader), in.readParcelable(loader));
        }

        @Override public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
