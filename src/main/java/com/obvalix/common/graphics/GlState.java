/*
 * Switches GL blending on or off and sets the blend function for the layer about to draw; reset
 * turns blending back off.
 */
package com.obvalix.common.graphics;

import android.opengl.GLES20;

/** Blending for a layer's draw; reset() after it. */
public final class GlState {
    private GlState() {
    }

    /** Straight alpha over the frame, with destination alpha accumulated for the translucent surface. */
    public static void enableBlending(boolean enable) {
        blendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, enable);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, boolean enable) {
        if (enable) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // The function is set even when blending is turned off, so a later glEnable(GL_BLEND)
        // alone reuses it; reset leaves it in place too.
        GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void reset() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
