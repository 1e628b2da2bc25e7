/*
 * Draws text into a bitmap that just fits it, loads a bitmap from a file path and shrinks a bitmap
 * by a whole factor.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtils {

    /** The text drawn into a bitmap just big enough for it. */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // ascent is negative, so descent - ascent is the full line height; for example, an ascent
        // of -20 and a descent of 5 give 25 px. Both sizes are at least 1 because a bitmap cannot
        // be zero wide or zero high.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Putting the baseline at -ascent places the top of the tallest glyph at row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Width and height divided by factor. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int factor) {
        // The sizes use integer division: 40 × 20 with a factor of 2 gives 20 × 10.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
    }
}
