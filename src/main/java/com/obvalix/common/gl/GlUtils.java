/*
 * Small numeric and bitmap helpers shared by the GL layers.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;

public final class GlUtils {
    private GlUtils() {
    }

    /** Where value lies between min and max, clamped to 0..1. */
    public static float normalize(float min, float max, float value) {
        // Example: min 100, max 300 and value 250 give 0.75; value 400 gives 1.
        return clamp(0.0f, 1.0f, (value - min) / (max - min));
    }

    public static float clamp(float min, float max, float value) {
        // Bounds come first, the value last.
        return Math.max(min, Math.min(max, value));
    }

    public static float dpToPx(Context context, float dp) {
        // Example: 24 dp at density 2 is 48 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** A bitmap filled with color, or null when it cannot be made. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, int color) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            bitmap.eraseColor(color);
            return bitmap;
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            // Callers must check for null; both bad sizes and running out of memory end here.
            return null;
        }
    }
}
