/*
 * With the main app absent, serves the chosen weather file at the configured API address, places
 * one widget, drives the host until no work is left, and prints the widget's texts, each forecast
 * row and which image the settings button shows.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.host.AndroidHost;
import com.brinedor.weather.host.WeatherApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Robolectric is the home screen. Serves the weather file named by -Dweather, places
 * one widget, lets the system run until nothing is left and prints what the widget shows.
 * mvn test -Dtest=WidgetHost -Dweather=stubs/weather.json
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    @Test public void run() throws Exception {
        // Null declares the main app's service unbindable, as on a device without that app.
        AndroidHost host = new AndroidHost(null);
        byte[] weather = Files.readAllBytes(Paths.get(System.getProperty("weather", "stubs/weather.json")));
        // The server is open before the widget is placed and the host runs. Try-with-resources
        // stops it before the finally block's host.close resets the Rx hooks.
        try (WeatherApiServer server = new WeatherApiServer(host.app, weather)) {
            View widget = host.placeWidget();
            host.run();
            System.out.println("City:     " + host.text(R.id.city));
            System.out.println("Weather:  " + host.text(R.id.weather_des));
            System.out.println("Max/min:  " + host.text(R.id.max_min));
            ViewGroup rows = widget.findViewById(R.id.linearLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.item_week)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.item_temp)).getText());
            }
            // getCreatedFromResId gives the resource id the drawable was loaded from; any id other
            // than icon_settings prints as Logo.
            int button = shadowOf(((ImageView) widget.findViewById(R.id.iv_setting)).getDrawable()).getCreatedFromResId();
            System.out.println("Button:   " + (button == R.mipmap.icon_settings ? "Settings" : "Logo"));
        } finally {
            host.close();
        }
    }
}
