/*
 * Draws a textured quad at a touch point and gives the shader the ripple's center and maximum
 * radius. onShaderReady seeds the radius from baseSize. update sends the translated center to
 * uTouchPosInVS every frame but resends the radius only after setMaxRadius. draw blends the quad
 * by source alpha.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.graphics.scene.DepthUtils;

public class TouchRipple extends GlLayer
{
    private float alpha = 1.0f;
    private int alphaLocation = -1;

    /**
     * Set by setMaxRadius so the next update uploads maxRadius once.
     */
    private boolean dirty = false;
    private float maxRadius = 0.0f;
    private int maxRadiusLocation = -1;

    private int touchPosLocation = -1;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;

    /**
     * Raw screen coordinates; update converts them with the surface size of that frame.
     */
    private float touchX = 0.0f;
    private float touchY = 0.0f;

	public TouchRipple(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode)
	{
		super(context, hasTexCoords, hasNormals, blendMode);
		
		setUp();
	}

    private void setUp()
    {

    }

    @Override
    public void draw()
    {
        // Color blends by source alpha, while the alpha channel uses ONE as its source factor, so
        // the stored alpha is not multiplied by itself.
        GlState.blendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        GLES20.glVertexAttribPointer(shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shader.getPositionAttrib());

        if(hasTexCoords)
        {
            GLES20.glVertexAttribPointer(shader.getTexCoordAttrib(), 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(shader.getTexCoordAttrib());
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.getPositionAttrib());
        GlState.reset();
    }

    @Override
    protected void onShaderReady()
    {
        // The program must be in use for the glUniform calls below to reach it.
        shader.use();

        maxRadiusLocation = shader.getUniform("uMaxRadius");
        // The initial radius is 43% of baseSize; a baseSize of 1000 gives 430 before toWorld().
        float maxRadiusInNDC = GlMath.toWorld(0.5f * (0.86f * baseSize));
        GLES20.glUniform1f(maxRadiusLocation, maxRadiusInNDC);

        alphaLocation = shader.getUniform("uAlpha");
        GLES20.glUniform1f(alphaLocation, 1.0f);

        touchPosLocation = shader.getUniform("uTouchPosInVS");
    }

    @Override
    public void update()
    {
        GLES20.glUniform1f(alphaLocation, alpha);

        modelMatrix.setIdentity();

        float x = GlMath.toWorld(touchX - (surfaceWidth * 0.5f));
        float y = GlMath.toWorld((surfaceHeight * 0.5f) - touchY);
        // Only non-FRUSTUM projections get a depth derived from cameraDistance.
        if(projection == Projection.FRUSTUM)
        {
            modelMatrix.translate(x, y, 0.0f);
        }
        else
        {
            float z = DepthUtils.toDepth(cameraDistance);
            modelMatrix.translate(x, y, z);
        }

        modelMatrix.scale(scaleX, scaleY, scaleZ);
        // The shader gets the same world-space center the matrix moves to, without the scale.
        GLES20.glUniform2f(touchPosLocation, x, y);

        // Until setMaxRadius is called, the radius uploaded in onShaderReady stays in effect.
        if(dirty)
        {
            GLES20.glUniform1f(maxRadiusLocation, maxRadius);
            dirty = false;
        }

        applyTransform();
    }

    void setAlpha(float factor)
    {
        alpha = factor;
    }

    void setScale(float x, float y, float z)
    {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    void setMaxRadius(float maxRadius)
    {
        this.maxRadius = GlMath.toWorld(maxRadius);
        dirty = true;
    }

    void setTouchPosition(float x, float y)
    {
        touchX = x;
        touchY = y;
    }
}
