/*
 * Draws a white ring-shaped band as a triangle strip at a set position, whose visible length
 * follows outerRadius. createGeometry sizes the vertex array from its param. Each update compares
 * outerRadius with the base radius to pick a phase, sets drawCount, rebuilds every vertex for the
 * current radii and applies the translation. Below the base radius the arc grows and alpha ramps
 * up; beyond it the arc shortens while alpha keeps its last value.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TrailArc extends GlLayer
{
    private float alphaScale = 1.0f;
    private int alphaLocation = -1;
    private float radius = 0.0f;

    /**
     * Center in world units relative to the surface center, with y up.
     */
    private float[] position = new float[2];
    private float progress = 0.0f;
    private float innerRadius = 0.0f;
    private int innerRadiusLocation = -1;
    /**
     * Edges of the two smoothStep ramps driven by outerRadius: fadeLimit to radius while growing,
     * radius to outerLimit beyond it.
     */
    private float outerLimit = 0.0f;
    private float fadeLimit = 0.0f;

    private float[] vertices = null;
    private float outerRadius = 0.0f;
    private int radiusLocation = -1;
    /**
     * param + 1 angle samples; the first and last share an angle.
     */
    private int segmentCount = 0;
    private int drawCount = 0;

    /**
     * Start angle of the ring, measured clockwise from +y because x uses the sine.
     */
    private static final float ANGLE_OFFSET = (float)Math.toRadians(150.0f);

    public TrailArc(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode)
    {
        super(context, hasTexCoords, hasNormals, blendMode);

        setUp();
    }

    private void setUp()
    {
        vertexStride = 3;
    }

    @Override
    public void createGeometry(MeshType meshType, float x1, float y1, float x2, float y2, int param)
    {
        int j;
        int startIndex;
        float innerX;
        float innerY;
        float outerX;
        float outerY;
        // param must be at least 1, since segmentCount - 1 divides the full turn; param 32 gives
        // 33 samples 11.25 degrees apart.
        segmentCount = param + 1;
        vertices = new float[segmentCount * 2 * 3];

        double angle = 0.0;
        float r1 = radius;
        float r2 = radius * 2.0f;

        double step = 2.0f * Math.PI / (double)(segmentCount - 1);
        for(int k = 0; k < segmentCount; ++k)
        {
            // This layout, with angles rising from 150 degrees, lasts only until the first update,
            // which rewrites every vertex through updateVertices.
            angle = (double)k * step + ANGLE_OFFSET;

            innerX = r1 * (float)Math.sin(angle);
            innerY = r1 * (float)Math.cos(angle);
            outerX = r2 * (float)Math.sin(angle);
            outerY = r2 * (float)Math.cos(angle);

            // Each segment contributes an inner and an outer vertex to the triangle strip
            startIndex = k * 6;

            j = 0;
            vertices[startIndex + j++] = innerX;
            vertices[startIndex + j++] = innerY;
            vertices[startIndex + j++] = 0.0f;
            vertices[startIndex + j++] = outerX;
            vertices[startIndex + j++] = outerY;
            vertices[startIndex + j++] = 0.0f;
        }

        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
    }

    @Override
    protected void onShaderReady()
    {
        radiusLocation = shader.getUniform("uRadius");
        innerRadiusLocation = shader.getUniform("uInnerRadius");
        GLES20.glUniform1f(innerRadiusLocation, 0.0f);

        int colorLocation = shader.getUniform("uColor");

        // Fixed white; only RGB is sent, so transparency comes from uAlpha.
        float[] color = GlMath.parseColor("#FFFFFF");
        GLES20.glUniform3f(colorLocation, color[0], color[1], color[2]);
        alphaLocation = shader.getUniform("uAlpha");
    }

    @Override
    public void onSurfaceChanged(Projection projMode, int width, int height)
    {
        super.onSurfaceChanged(projMode, width, height);

        float viewWidth = GlMath.toWorld(width);
        float viewHeight = GlMath.toWorld(height);
        // World-space view size plus pixel aspect ratio; the float cast keeps 1080 by 1920 at
        // 0.5625 instead of 0.
        GLES20.glUniform3f(shader.getUniform("uSpaceInfo"), viewWidth, viewHeight, (float)width / height);
    }

    @Override
    protected void draw()
    {
        switch(renderMode.ordinal())
        {
            case 0:
            case 1: GlState.reset(); break;
            case 2: GlState.enableBlending(true); break;
            default: break;
        }

        GLES20.glViewport(0, 0, (int)surfaceWidth, (int)surfaceHeight);
        GLES20.glEnableVertexAttribArray(shader.getPositionAttrib());
        GLES20.glVertexAttribPointer(shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, vertexStride * 4, vertexBuffer.position(0));
        // Draws the first drawCount + 1 inner/outer pairs, which make drawCount segments.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (drawCount + 1) * 2);
        GLES20.glDisableVertexAttribArray(shader.getPositionAttrib());
        GlState.reset();
    }

    @Override
    protected void update()
    {
        modelMatrix.setIdentity();
        modelMatrix.translate(position[0], position[1], 0.0f);

        GLES20.glUniform1f(innerRadiusLocation, innerRadius);
        GLES20.glUniform1f(radiusLocation, outerRadius);

        // Beyond the base radius the arc shrinks: with 65 samples, factor 0.25 leaves drawCount 48
        // and factor 1 leaves 0, a lone pair with no triangle. uAlpha is not written here, so the
        // last value from the other branch remains.
        if(outerRadius > radius)
        {
            float factor = GlMath.smoothStep(radius, outerLimit, outerRadius);

            drawCount = (int)((1.0f - factor) * (segmentCount - 1));

            float size = (outerRadius - innerRadius);
            float finalRadius = outerRadius + size / 8.0f;

            updateVertices(innerRadius, finalRadius);
        }
        else
        {
            // Below the base radius the arc lengthens as outerRadius grows from fadeLimit to
            // radius.
            float factor = GlMath.smoothStep(fadeLimit, radius, outerRadius);

            drawCount = (int)(factor * (segmentCount - 1));

            // Alpha follows factor and holds at 0.4 * alphaScale once factor reaches 0.4, where
            // the ramp and the cap meet without a jump.
            if(factor < 0.4f)
            {
                GLES20.glUniform1f(alphaLocation, factor * alphaScale);
            }
            else
            {
                GLES20.glUniform1f(alphaLocation, alphaScale * 0.4f);
            }

            float size = (outerRadius - innerRadius);

            // In this phase the band starts a third of the way out: inner 0.3 and outer 0.6 give a
            // band of 0.3, an inner edge at 0.4 and an outer edge at 0.6375.
            float firstRadius = innerRadius + size / 3.0f;
            float finalRadius = outerRadius + size / 8.0f;

            updateVertices(firstRadius, finalRadius);
        }

        applyTransform();
    }

    /**
     * Rewrites every inner/outer pair at the given radii, with angles falling from 150 degrees as
     * k rises; the position resets make the copy start at 0 and leave the buffer read from 0.
     */
    private void updateVertices(float innerRadius, float outerRadius)
    {
        double angle = 0.0;
        float r1 = innerRadius;
        float r2 = outerRadius;

        double step = 2.0f * Math.PI / (double)(segmentCount - 1);
        for(int k = 0; k < segmentCount; ++k)
        {
            angle = 2.0 * Math.PI - (double)k * step + ANGLE_OFFSET;

            float innerX = r1 * (float)Math.sin(angle);
            float innerY = r1 * (float)Math.cos(angle);
            float outerX = r2 * (float)Math.sin(angle);
            float outerY = r2 * (float)Math.cos(angle);

            int j = k * 6;
            vertices[j + 0] = innerX;
            vertices[j + 1] = innerY;
            vertices[j + 2] = 0.0f;
            vertices[j + 3] = outerX;
            vertices[j + 4] = outerY;
            vertices[j + 5] = 0.0f;
        }

        vertexBuffer.position(0);
        vertexBuffer.put(vertices).position(0);
    }

    void setRadius(float radius)
    {
        this.radius = GlMath.toWorld(radius);
    }

    void setProgress(float progress)
    {
        this.progress = GlMath.toWorld(progress);
    }

    /**
     * Converts with the surface size current at the call, centering the point and flipping y so up
     * is positive.
     */
    void setPosition(float x, float y)
    {
        position[0] = GlMath.toWorld(x - (surfaceWidth * 0.5f));
        position[1] = GlMath.toWorld((surfaceHeight * 0.5f) - y);
    }

    void setInnerRadius(float innerRadius)
    {
        this.innerRadius = GlMath.toWorld(innerRadius);
    }

    void setOuterLimit(float outerLimit)
    {
        this.outerLimit = GlMath.toWorld(outerLimit);
    }

    void setFadeLimit(float fadeLimit)
    {
        this.fadeLimit = GlMath.toWorld(fadeLimit);
    }

    void setOuterRadius(float outerRadius)
    {
        this.outerRadius = GlMath.toWorld(outerRadius);
    }
}
