/*
 * Renders a textured, indexed triangle mesh and feeds its shader a touch point, radius, inner
 * radius, boundary, color and two alpha values. The setters only store values, converting sizes
 * with toWorld. onShaderReady looks up the uniform locations and uploads start values, and
 * onSurfaceChanged passes the surface size and aspect. Each frame, update re-uploads the sizes
 * divided by the scale, sends any pending color and builds a scale-only model matrix. draw then
 * issues the indexed draw from the two buffers in bufferIds.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.graphics.GlMath;

public class TextureRingRenderer extends GlLayer {
    private float backgroundAlpha;
    private int backgroundAlphaLocation;
    private Bitmap bitmap;
    private float alpha;
    private int alphaLocation;
    private int boundaryRadiusLocation;
    private float boundaryRadius;
    private float[] color;
    private int colorLocation;
    private float[] normalizedTouch;
    private float[] touchOffset;
    private float innerRadius;
    private int innerRadiusLocation;
    /**
     * Tells releaseBitmap that bitmap still has to be handed to the texture.
     */
    private boolean ownsBitmap;
    /**
     * Set by setColor and cleared once update has uploaded color, so the uniform is sent once per
     * change instead of every frame.
     */
    private boolean colorPending;
    private int touchLocation;
    private int radiusLocation;
    private float radius;
    /**
     * Uniform scale for the model matrix; at 0, update would send infinite or NaN sizes to the
     * shader.
     */
    private float scale = 1.0f;

    public TextureRingRenderer(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode) {
        super(context, hasTexCoords, hasNormals, blendMode);
        this.backgroundAlphaLocation = -1;
        this.backgroundAlpha = 1.0f;
        this.alphaLocation = -1;
        this.alpha = 1.0f;
        this.boundaryRadiusLocation = -1;
        this.boundaryRadius = 0.0f;
        this.colorLocation = -1;
        this.color = null;
        this.normalizedTouch = new float[2];
        this.touchOffset = new float[2];
        this.innerRadiusLocation = -1;
        this.innerRadius = 0.0f;
        this.colorPending = false;
        this.touchLocation = -1;
        this.radiusLocation = -1;
        this.radius = 0.0f;
        // The stride must be set before any draw, because draw derives its byte stride from it.
        computeStride();
    }

    /**
     * Hands a held bitmap to the texture and drops the reference. The flag turns later calls from
     * update, which runs every frame, into no-ops.
     */
    private void releaseBitmap() {
        if (ownsBitmap) {
            this.texture.setBitmap(this.bitmap, false);
            this.bitmap = null;
            this.ownsBitmap = false;
        }
    }

    // Position, plus normals and texture coordinates when present.
    private void computeStride() {
        // The stride is counted in floats and draw multiplies it by 4 for bytes. Position plus
        // texture coordinates gives 5 floats, a 20-byte stride; all three parts give 32 bytes.
        this.vertexStride = 3;
        if (this.hasNormals) {
            this.vertexStride += 3;
        }
        if (this.hasTexCoords) {
            this.vertexStride += 2;
        }
    }

    @Override
    protected void draw() {
        GlState.enableBlending(true);
        GLES20.glViewport(0, 0, (int) surfaceWidth, (int) surfaceHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.getId());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        GLES20.glEnableVertexAttribArray(this.shader.getPositionAttrib());
        GLES20.glVertexAttribPointer(this.shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, this.vertexStride * 4, 0);
        if (this.hasTexCoords) {
            GLES20.glEnableVertexAttribArray(this.shader.getTexCoordAttrib());
            // Texture coordinates are read 12 bytes in, right after the three position floats, so
            // when normals are present they must follow the texture coordinates in each vertex.
            GLES20.glVertexAttribPointer(this.shader.getTexCoordAttrib(), 2, GLES20.GL_FLOAT, false, this.vertexStride * 4, 12);
        }
        // The index count comes from the client-side indexBuffer's capacity, so it must match the
        // data in bufferIds[1].
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferIds[1]);
        // The indices are unsigned shorts, so vertex indices must stay below 65536.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDisableVertexAttribArray(this.shader.getPositionAttrib());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlState.reset();
    }

    void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void onSurfaceChanged(Projection projMode, int width, int height) {
        super.onSurfaceChanged(projMode, width, height);
        // The cast makes the aspect a float division: 1080 by 1920 gives 0.5625 instead of integer
        // 0. A height of zero gives an infinite or NaN aspect.
        GLES20.glUniform3f(this.shader.getUniform("uSpaceInfo"), GlMath.toWorld(width), GlMath.toWorld(height), (float)width / height);
    }

    /**
     * The color is only recorded here. update uploads it on the next frame and then clears
     * the flag.
     */
    void setColor(Color2 color) {
        // Keeps the Color2's cached array itself, so update sends whatever that array holds when
        // it runs.
        this.color = color.getRgba();
        this.colorPending = true;
    }

    void setBackgroundAlpha(float alpha) {
        this.backgroundAlpha = alpha;
    }

    void setTouchPosition(float x, float y) {
        touchOffset[0] = GlMath.toWorld(x - surfaceWidth * 0.5f);
        touchOffset[1] = GlMath.toWorld(surfaceHeight * 0.5f - y);

        normalizedTouch[0] = x / surfaceWidth;
        normalizedTouch[1] = y / surfaceHeight;
    }

    @Override
    protected void onShaderReady() {
        this.backgroundAlphaLocation = this.shader.getUniform("uAlphaBG");
        // 1.0 is only a start value; update overwrites uAlphaBG, uAlpha and uInnerRadius on
        // every frame.
        GLES20.glUniform1f(this.backgroundAlphaLocation, 1.0f);
        this.touchLocation = this.shader.getUniform("uTouchPosInVS");
        this.radiusLocation = this.shader.getUniform("uRadius");
        this.innerRadiusLocation = this.shader.getUniform("uInnerRadius");
        GLES20.glUniform1f(this.innerRadiusLocation, 0.0f);
        this.boundaryRadiusLocation = this.shader.getUniform("uBoundaryRadius");
        // uBoundaryRadius is uploaded only here, so setBoundaryRadius must run before onShaderReady
        // to take effect.
        GLES20.glUniform1f(this.boundaryRadiusLocation, this.boundaryRadius);
        this.colorLocation = this.shader.getUniform("uColor");
        // This is the starting color until update sends a color from setColor. color stays null
        // until then, which is why update checks the pending flag before reading it.
        float[] color = Palette.palette[0][0].getRgba();
        GLES20.glUniform4f(this.colorLocation, color[0], color[1], color[2], color[3]);
        this.alphaLocation = this.shader.getUniform("uAlpha");
        GLES20.glUniform1f(this.alphaLocation, 1.0f);
    }

    void setBoundaryRadius(float r) {
        this.boundaryRadius = GlMath.toWorld(r);
    }

    void setInnerRadius(float r) {
        this.innerRadius = GlMath.toWorld(r);
    }

    void setRadius(float r) {
        this.radius = GlMath.toWorld(r);
    }

    void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    protected void update() {
        // Runs before the uniforms, so a held bitmap goes to the texture before this frame's draw.
        releaseBitmap();

        modelMatrix.setIdentity();

        // The model matrix holds only the scale; unlike the mask layer, the touch position reaches
        // the shader through a uniform, not a translation.
        modelMatrix.scale(this.scale, this.scale, 1f);

        // Sizes are divided by the scale so they stay constant on screen.
        GLES20.glUniform2f(this.touchLocation, this.touchOffset[0]/this.scale, this.touchOffset[1]/this.scale);
        GLES20.glUniform1f(this.alphaLocation, this.alpha);
        GLES20.glUniform1f(this.backgroundAlphaLocation, this.backgroundAlpha);
        GLES20.glUniform1f(this.innerRadiusLocation, this.innerRadius/this.scale);
        // With scale 2, a radius of 0.4 is uploaded as 0.2.
        GLES20.glUniform1f(this.radiusLocation, this.radius/this.scale);
        if (this.colorPending) {
            GLES20.glUniform4f(this.colorLocation, this.color[0], this.color[1], this.color[2], this.color[3]);
            this.colorPending = false;
        }

        applyTransform();
    }
}
