/*
 * Uploads bitmaps into a single GL texture name.
 */
package com.obvalix.common.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** One GL texture; its name is made on the first upload and kept for the next ones. */
public class Texture {
    /**
     * 0 means no name yet; setBitmap generates one on first use.
     */
    private final int[] id = new int[1];

    public int getId() {
        return id[0];
    }

    /** smooth: linear filtering; otherwise nearest. */
    public void setBitmap(Bitmap bitmap, boolean smooth) {
        if (id[0] == 0) {
            GLES20.glGenTextures(1, id, 0);
        }
        // Neither filter uses mipmaps, so no mipmap chain is built.
        int filter = smooth ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        // Clamping, with no mipmaps, lets GLES 2 sample textures whose sides are not powers of
        // two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Level 0 takes its size and format from the bitmap, so each upload may change the size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
