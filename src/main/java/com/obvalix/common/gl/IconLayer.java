/*
 * Draws a texture as a premultiplied-alpha quad, placed at a pixel position that is turned into
 * world units each frame.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.graphics.GlState;

/** A textured quad centred on a screen position in pixels, showing an icon. */
public class IconLayer extends GlLayer {
    /**
     * Position in pixels, with the origin at the surface's top-left and y down.
     */
    private float x = 0.0f;
    private float y = 0.0f;

    public IconLayer(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode) {
        super(context, hasTexCoords, hasNormals, blendMode);
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Replaces the icon's pixels; call on the GL thread. */
    public void setIcon(Bitmap icon) {
        // Keeps the texture name, so loadTexture must have been called once before.
        updateTexture(icon, true, false);
    }

    @Override
    protected void update() {
        modelMatrix.setIdentity();
        // Example on 1080 x 1920: (200, 400) moves the centre to (-340, 560) px from the middle, y
        // up, before toWorld.
        modelMatrix.translate(GlMath.toWorld(x - surfaceWidth * 0.5f), GlMath.toWorld(surfaceHeight * 0.5f - y), 0.0f);
        applyTransform();
    }

    @Override
    protected void draw() {
        // Bitmaps are uploaded with premultiplied alpha.
        GlState.blendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        // Strides match the tight PLANE arrays: 12 bytes of position and 8 of texture coordinates,
        // for the four vertices of the strip.
        GLES20.glVertexAttribPointer(shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shader.getPositionAttrib());
        GLES20.glVertexAttribPointer(shader.getTexCoordAttrib(), 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(shader.getTexCoordAttrib());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.getPositionAttrib());
        GlState.reset();
    }
}
