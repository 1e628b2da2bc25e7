/*
 * Opens the system content picker on first creation and copies the chosen image into a private
 * file. It then stores that file's path in preferences and broadcasts CLICK_SKIN so the widget
 * reloads its background. Every result, picked or cancelled, ends in finish().
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The change-background page: picks an image and makes it the widget's background. */
public class HomeScreenActivity extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first start, so recreating the activity does not open a second
        // picker.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The file name is always the same, so each pick overwrites the previous background.
            File file = new File(getFilesDir(), "widget_background");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The loop copies in 8 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The path is stored and the broadcast sent only after the whole copy has
                // succeeded; an IOException skips both.
                PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getPath());
                WidgetProvider.sendBroadcast(this, WeatherClientService.ACTION_PREFIX + ".CLICK_SKIN");
            } catch (IOException e) {
                Log.w("HomeScreenActivity", "could not copy the picked image", e);
            }
        }
        finish();
    }
}
