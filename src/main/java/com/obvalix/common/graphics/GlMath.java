/*
 * Pure float helpers for the GL effects: pixel-to-world scaling, a clamped smooth step,
 * percentages, and colour parsing into the RGBA floats shaders take.
 */
package com.obvalix.common.graphics;

import android.graphics.Color;

import com.obvalix.common.gl.GlUtils;

public final class GlMath {
    /** World units per pixel: a 1080 px wide surface spans 10.8 units. */
    private static final float UNITS_PER_PIXEL = 0.01f;

    private GlMath() {
    }

    /** Pixels to world units. */
    public static float toWorld(float pixels) {
        return pixels * UNITS_PER_PIXEL;
    }

    /** 0 at or below edge0, 1 at or above edge1, Hermite-smoothed between. */
    public static float smoothStep(float edge0, float edge1, float x) {
        // Example: edges 0 and 2 with x 1 give t 0.5, and the cubic gives 0.25 × 2 = 0.5.
        float t = GlUtils.clamp(0.0f, 1.0f, (x - edge0) / (edge1 - edge0));
        return t * t * (3.0f - 2.0f * t);
    }

    public static float percentOf(float value, float percent) {
        // percentOf(200, 15) is 200 × 15 / 100 = 30.
        return value * percent / 100.0f;
    }

    /** "#RRGGBB" or "#AARRGGBB" as red, green, blue and alpha from 0 to 1. */
    public static float[] parseColor(String color) {
        int c = Color.parseColor(color);
        // Color packs alpha first, but the array puts it last; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        return new float[] {Color.red(c) / 255.0f, Color.green(c) / 255.0f, Color.blue(c) / 255.0f, Color.alpha(c) / 255.0f};
    }
}
