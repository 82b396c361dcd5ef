/*
 * Draws one textured quad as a mask that follows a touch point, pushed away from it along a
 * rotated direction by a distance that grows with progress. Callers set the base radius, touch
 * position, rotation and progress. onShaderReady fixes the color, alpha and minimum radius
 * uniforms. Each frame, update uploads the touch and boundary values and builds the model matrix,
 * and then draw renders. Both update and draw do nothing while progress is zero.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlUtils;
import com.obvalix.common.graphics.GlMath;

class MaskRenderer extends GlLayer {
    private float baseOffset = 0;
    private float rotation = 0;
    private float[] normalizedTouch = new float[2];
    private float[] touchOffset = new float[2];
    private int maskBoundaryLocation = -1;
    private float baseRadius = 0;
    private float progress = 0;
    private int touchLocation = -1;
    private float progressBase = 0;
    private float spareScale = 0;
    private float spareTilt = 0;

    MaskRenderer(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode) {
        super(context, hasTexCoords, hasNormals, blendMode);
        init();
    }

    private void init() {
    }

    private boolean isActive() {
        return progress != 0;
    }

    @Override
    protected void draw() {
        if (isActive()) {
            GlState.blendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.getId());
            GLES20.glVertexAttribPointer(this.shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.shader.getPositionAttrib());
            if (this.hasTexCoords) {
                GLES20.glVertexAttribPointer(this.shader.getTexCoordAttrib(), 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
                GLES20.glEnableVertexAttribArray(this.shader.getTexCoordAttrib());
            }
            // The strip's four vertices make one quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.shader.getPositionAttrib());
            GlState.reset();
        }
    }

    void setRotation(float r) {
    	rotation = r;
    }

    void setBaseRadius(float rad) {
        baseRadius = GlMath.toWorld(rad);
    }

    void setTouchPosition(float x, float y) {
    	// These are pixel offsets from the surface center, with y flipped so that up is positive.
    	// On a 1080 by 1920 surface, a touch at (1080, 0) gives differences of 540 and 960 before
    	// conversion.
    	touchOffset[0] = GlMath.toWorld(x - surfaceWidth * 0.5f);
        touchOffset[1] = GlMath.toWorld(surfaceHeight * 0.5f - y);

        normalizedTouch[0] = x / surfaceWidth;
        normalizedTouch[1] = y / surfaceHeight;
    }

    @Override
    protected void onShaderReady() {
        this.touchLocation = this.shader.getUniform("uTouchPosInVS");
        this.maskBoundaryLocation = this.shader.getUniform("uMaskingBoundary");
        int colorLocation = this.shader.getUniform("uColor");
        float[] colorArr = GlMath.parseColor("#87E1D3");
        GLES20.glUniform4f(colorLocation, colorArr[0], colorArr[1], colorArr[2], colorArr[3]);
        // baseRadius is read once here, so setBaseRadius must run before onShaderReady for
        // uMinRadius to match it.
        GLES20.glUniform1f(this.shader.getUniform("uMinRadius"), this.baseRadius);
        GLES20.glUniform1f(this.shader.getUniform("uAlpha"), 0.5f);
    }

    void setProgress(float p) {
        // Progress is measured from progressBase and clamped to 0..0.5. A p of 0.8 with a base of
        // 0.5 gives 0.3, and any p at or below the base gives 0, which deactivates the layer.
        progress = p;
        progress -= progressBase;
        progress = GlUtils.clamp(0f, 0.5f, progress);
    }

    void setProgressBase(float b) {
        progressBase = b;
    }

    @Override
    protected void update() {
        if (isActive()) {
        	GLES20.glUniform2f(this.touchLocation, this.touchOffset[0], this.touchOffset[1]);
        	// The boundary is always 1.8 times the base radius, whatever the progress.
        	GLES20.glUniform1f(this.maskBoundaryLocation, 1.8f*this.baseRadius);

        	// At the largest progress, 0.5, the mask sits 1.3 + 0.35 = 1.65 base radii from the
        	// touch point; just above zero it sits about 1.3 base radii away.
        	modelMatrix.setIdentity();
        	modelMatrix.translate(touchOffset[0], touchOffset[1], 0);
        	// Rotation comes after the move to the touch point, so the next translation runs along
        	// the rotated y axis and the mask circles the touch point.
        	modelMatrix.rotate(-rotation, 0, 0, 1);
            // push the mask outwards from the touch point as progress grows
            modelMatrix.translate(0, 1.3f*baseRadius + 0.7f * ( progress*baseRadius), 0);
            applyTransform();
        }
    }
}
