/*
 * Holds an RGBA color as floats from 0 to 1, built from 0–255 integer channels with alpha fixed at
 * 1, and gives renderers a four-float array for shader uniforms.
 */
package com.obvalix.vector.render;

public class Color2 {

    private float alpha = 1.0f;
    private float blue = 0.0f;
    private float[] rgba = null;
    private float green = 0.0f;
    private float red = 0.0f;

    public Color2() {
        red = 0;
        green = 0;
        blue = 0;
        alpha = 1;
    }

    public Color2(int r, int g, int b) {
        // Channels are not clamped: 255 gives 1.0, 51 gives 0.2, and 510 would give 2.0.
        red = r / 255.0f;
        green = g / 255.0f;
        blue = b / 255.0f;
        alpha = 1.0f;
    }

    // Built once and cached on first access.
    float[] getRgba() {
        if (this.rgba == null) {
            this.rgba = new float[]{this.red, this.green, this.blue, this.alpha};
        }
        return this.rgba;
    }

    @Override
    public String toString() {
        return red + " " + green + " " + blue + " " + alpha;
    }
}
