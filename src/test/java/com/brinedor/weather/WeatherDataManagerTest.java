/*
 * Robolectric tests for WeatherDataManager that use the JSON in stubs/weather.json. They cover
 * parsing and unit conversion, the rules for loading and caching, and a parcel round trip of the
 * parsed model.
 */
package com.brinedor.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.brinedor.weather.host.WeatherApiServer;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh application and getInstance compares contexts, so the manager and its
     * preferences are new in every test.
     */
    private final WeatherDataManager manager = WeatherDataManager.getInstance(context);

    private static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/weather.json")), "UTF-8");
    }

    private int load(String body) throws Exception {
        try (WeatherApiServer server = new WeatherApiServer(context, body.getBytes("UTF-8"))) {
            // loadWeather uses no scheduler, so it runs on the test thread. toList always emits
            // one list, even an empty one, so single() succeeds and size() counts the emitted
            // models, 1 or 0.
            return manager.loadWeather(new WeatherConfig(0)).toList().toBlocking().single().size();
        }
    }

    @Test public void parseReadsTheResponseInCelsiusAndFahrenheit() throws Exception {
        WeatherSetModel model = WeatherDataManager.parse(sample());
        assertEquals("Oslo", model.getWeatherModel().getCity());
        assertEquals(11, model.getWeatherModel().getWeatherIconID());
        // 7.4 °C × 9 / 5 + 32 = 45.32 °F.
        assertEquals(45.32, model.getWeatherModel().getCurrentTempFah(), 1e-9);
        assertEquals(7, model.getDailyModel().getWeathers().size());
        WeatherDailyModel.WeatherDailyInfo today = model.getDailyModel().getWeathers().get(0);
        assertEquals(1765843200L, today.getDt());
        assertEquals(8.1, today.getTempMax(), 1e-9);
        // 36.14 °F corresponds to 2.3 °C through × 9 / 5 and + 32.
        assertEquals(36.14, today.getTempMinFah(), 1e-9);
    }

    @Test public void failedLoadEmitsNothingAndKeepsTheCache() throws Exception {
        assertNull(manager.getWeatherSetModel());
        assertEquals(1, load(sample()));
        // A truncated body fails in JSONObject, so nothing is emitted and the Oslo response cached
        // by the earlier load stays.
        assertEquals(0, load("{\"city\": \"Bergen\""));
        assertEquals("Oslo", manager.getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test public void setModelSurvivesAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(WeatherDataManager.parse(sample()), 0);
        parcel.setDataPosition(0);
        WeatherSetModel copy = parcel.readParcelable(WeatherSetModel.class.getClassLoader());
        assertEquals("Light rain", copy.getWeatherModel().getWeatherDesc());
        assertEquals(7.4, copy.getWeatherModel().getCurrentTemp(), 1e-9);
        WeatherDailyModel.WeatherDailyInfo last = copy.getDailyModel().getWeathers().get(6);
        assertEquals(1766361600L, last.getDt());
        assertEquals(6, last.getWeatherIconID());
        // The exact comparison holds because a parcel stores doubles bit for bit.
        assertTrue(last.getTempMin() == 3.1 && last.getTempMax() == 7.2);
    }
}
