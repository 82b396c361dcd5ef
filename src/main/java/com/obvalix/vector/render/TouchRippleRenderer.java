/*
 * Draws an untextured, indexed mesh whose shader receives a touch point, a radius and a fixed band
 * width. onShaderReady looks up the locations and uploads the constant uniforms: start color,
 * minimum radius, alpha and band width. onSurfaceChanged passes the surface size and aspect.
 * update sends the touch position and radius every frame and a pending color once, and draw then
 * renders from the buffers in bufferIds.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlUtils;
import com.obvalix.common.graphics.GlMath;

public class TouchRippleRenderer extends GlLayer {
    private int colorLocation;
    private float[] normalizedTouch;
    /**
     * Points at the Color2's cached array. It is read only while colorPending is true, so its null
     * start value is never dereferenced.
     */
    private float[] pendingColor;
    private float[] touchOffset;
    private float minRadius = 0;
    private boolean colorPending = false;
    private int touchLocation = -1;
    private int radiusLocation = -1;
    private float radius = 0;

    public TouchRippleRenderer(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode) {
        super(context, hasTexCoords, hasNormals, blendMode);
        this.colorLocation = -1;
        this.pendingColor = null;
        this.normalizedTouch = new float[2];
        this.touchOffset = new float[2];
        setVertexStride();
    }

    private void setVertexStride() {
        // Positions only, three floats per vertex, giving a 12-byte stride in draw; this layer
        // binds no texture and sets no texture-coordinate attribute.
        this.vertexStride = 3;
    }

    @Override
    protected void draw() {
        GlState.enableBlending(true);
        GLES20.glViewport(0, 0, (int) surfaceWidth, (int) surfaceHeight);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        GLES20.glEnableVertexAttribArray(this.shader.getPositionAttrib());
        GLES20.glVertexAttribPointer(this.shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, this.vertexStride * 4, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[1]);
        // The index buffer holds unsigned shorts, so every vertex index must stay below 65536.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDisableVertexAttribArray(this.shader.getPositionAttrib());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlState.reset();
    }

    /**
     * uMinRadius is uploaded only in onShaderReady, so a value set after that does not reach the
     * shader.
     */
    void setMinRadius(float r) {
        this.minRadius = GlMath.toWorld(r);
    }

    @Override
    public void onSurfaceChanged(Projection projMode, int width, int height) {
        super.onSurfaceChanged(projMode, width, height);
        // The same uniform as in the ring layer: world width, world height and a float aspect,
        // such as 0.5625 for 1080 by 1920.
        GLES20.glUniform3f(this.shader.getUniform("uSpaceInfo"), GlMath.toWorld(width), GlMath.toWorld(height), (float)width / height);
    }

    /**
     * The color is only recorded here. update uploads it once on the next frame and then
     * clears the flag.
     */
    void setColor(Color2 color) {
        this.pendingColor = color.getRgba();
        this.colorPending = true;
    }

    void setRadius(float r) {
        radius = GlMath.toWorld(r);
    }

    void setTouchPosition(float x, float y) {
    	// Offsets from the surface center with y flipped: a touch at the center gives pixel
    	// differences of 0 and 0 before toWorld. normalizedTouch keeps 0..1 fractions when the
    	// touch lies inside the surface.
    	touchOffset[0] = GlMath.toWorld(x - surfaceWidth * 0.5f);
    	touchOffset[1] = GlMath.toWorld(surfaceHeight * 0.5f - y);

        normalizedTouch[0] = x / surfaceWidth;
        normalizedTouch[1] = y / surfaceHeight;
    }

    @Override
    protected void onShaderReady() {
        this.touchLocation = this.shader.getUniform("uTouchPosInVS");
        this.radiusLocation = this.shader.getUniform("uRadius");
        this.colorLocation = this.shader.getUniform("uColor");
        float[] color = Palette.palette[0][0].getRgba();
        GLES20.glUniform4f(this.colorLocation, color[0], color[1], color[2], color[3]);
        GLES20.glUniform1f(this.shader.getUniform("uMinRadius"), this.minRadius);
        GLES20.glUniform1f(this.shader.getUniform("uAlpha"), 0.5f);
        // The band width is given in dp, turned into device pixels and then into world units, so
        // it keeps one physical size across screen densities.
        GLES20.glUniform1f(this.shader.getUniform("uBandWidth"), GlMath.toWorld(GlUtils.dpToPx(context, 4.666667f)));
    }

    @Override
    protected void update() {
        // Unlike in the ring layer, touch and radius go out unscaled, because this class never
        // changes its model matrix.
        GLES20.glUniform2f(this.touchLocation, this.touchOffset[0], this.touchOffset[1]);
        GLES20.glUniform1f(this.radiusLocation, this.radius);
        if (this.colorPending) {
            GLES20.glUniform4f(this.colorLocation, this.pendingColor[0], this.pendingColor[1], this.pendingColor[2], this.pendingColor[3]);
            this.colorPending = false;
        }
        applyTransform();
    }
}
