/*
 * Robolectric tests of the background picker, driven through a widget placed on an AndroidHost
 * created with null. pick() draws a weather model, taps the skin button, opens HomeScreenActivity
 * from the started intent, checks the content-picker request and answers it. The tests then read
 * the stored path and the widget background.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.WidgetProviderTest.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.host.AndroidHost;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.util.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    private final AndroidHost host = new AndroidHost(null);
    private final View widget = host.placeWidget();

    /** Taps the skin button and answers the picker with the given result. */
    private Activity pick(int resultCode, Intent data) {
        // An ACTION_UPDATE_WEATHER broadcast draws weather into the widget before the skin button
        // is tapped.
        host.app.sendBroadcast(new Intent(PREFIX + ".ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", WidgetProviderTest.model("Oslo", 2)));
        host.run();
        widget.findViewById(R.id.iv_skin).performClick();
        host.run();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        // setup() runs onCreate with a null bundle, so the activity launches the picker that is
        // recorded next.
        Activity activity = Robolectric.buildActivity(HomeScreenActivity.class, open).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // receiveResult calls onActivityResult with the picker's request code, so the result
        // passes the request check.
        shadowOf(activity).receiveResult(picker, resultCode, data);
        host.run();
        // Every result, including a cancelled one, must finish the activity.
        assertTrue(activity.isFinishing());
        return activity;
    }

    private String stored() {
        return PrefsUtils.getString(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", null);
    }

    private ImageView background() {
        return widget.findViewById(R.id.widget_background);
    }

    @After public void close() {
        host.close();
    }

    @Test public void pickedImageBecomesTheBackgroundAtHalfSize() throws Exception {
        File image = new File(host.app.getCacheDir(), "picked.png");
        // Writes a 40 × 20 PNG and passes its file URI as the picked image.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(new File(host.app.getFilesDir(), "widget_background").getPath(), stored());
        Bitmap shown = ((BitmapDrawable) background().getDrawable()).getBitmap();
        // Half of 40 × 20 is 20 × 10, the size the widget shows.
        assertEquals(20, shown.getWidth());
        assertEquals(10, shown.getHeight());
    }

    @Test public void cancelledPickAndEmptyPreferenceChangeNothing() {
        pick(Activity.RESULT_CANCELED, null);
        assertNull(stored());
        assertNull(background().getDrawable());
        // An empty stored path followed by CLICK_SKIN must still leave the background without a
        // drawable.
        PrefsUtils.putString(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", "");
        host.app.sendBroadcast(new Intent(PREFIX + ".CLICK_SKIN"));
        host.run();
        assertNull(background().getDrawable());
    }
}
