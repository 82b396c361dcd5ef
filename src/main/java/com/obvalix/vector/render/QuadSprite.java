/*
 * Draws one textured quad as a four-vertex triangle strip, moved to a touch point and scaled per
 * axis. setPosition and setScale only store values. update converts the point to world units and
 * builds the model matrix, and draw binds texture unit 0 with the buffers the base layer prepared.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.graphics.scene.DepthUtils;

public class QuadSprite extends GlLayer
{
    private float alpha = 1.0f;
    private int alphaLocation = -1;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;

    /**
     * Raw screen coordinates with y growing downward; update converts them with the surface size
     * current at that frame.
     */
    private float touchX = 0.0f;
    private float touchY = 0.0f;

    public QuadSprite(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode)
    {
        super(context, hasTexCoords, hasNormals, blendMode);
    }

    @Override
    protected void onShaderReady()
    {
        // glUniform1f writes to the program in use, so the shader must be made current first.
        shader.use();

        alphaLocation = shader.getUniform("uAlpha");
        GLES20.glUniform1f(alphaLocation, 1.0f);
    }

    @Override
    public void update()
    {
        GLES20.glUniform1f(alphaLocation, alpha);

        modelMatrix.setIdentity();

        float x = GlMath.toWorld(touchX - (surfaceWidth * 0.5f));
        float y = GlMath.toWorld((surfaceHeight * 0.5f) - touchY);
        // Under FRUSTUM the quad stays at z = 0; otherwise it moves to the depth that DepthUtils
        // derives from cameraDistance.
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

        applyTransform();
    }

    @Override
    public void draw()
    {
        // Ordinals 0 and 1 draw with default state, and 2 blends with source factor ONE, the usual
        // setup for premultiplied-alpha colors; any other mode leaves the state as it is.
        switch(renderMode.ordinal())
        {
            case 0:
            case 1: GlState.reset(); break;
            case 2: GlState.blendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true); break;
            default: break;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        // The buffers are passed without position(0), so they must already sit at position 0.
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

    void setScale(float scaleX, float scaleY, float scaleZ)
    {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    void setPosition(float x, float y)
    {
        this.touchX = x;
        this.touchY = y;
    }
}
