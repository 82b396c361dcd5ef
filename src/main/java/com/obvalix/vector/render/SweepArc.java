/*
 * Draws a ring-shaped band as a triangle strip centered on a touch point, whose visible length
 * grows or shrinks with progress. createGeometry sizes the vertex array from its param. Each
 * update picks an expanding phase, when outerRadius exceeds the base radius, or a contracting
 * phase, sets drawCount and alpha, then rebuilds every vertex for the current inner and outer
 * radii. draw renders only the first drawCount + 1 inner/outer pairs.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SweepArc extends GlLayer
{
    private float alpha = 1.0f;
    private int alphaLocation = -1;
    private float radius = 0.0f;
    private float[] color = null;
    private int colorLocation = -1;

    /**
     * Ring center in world units, relative to the surface center with y pointing up.
     */
    private float[] center = new float[2];
    private float progress = 0.0f;
    /**
     * Band radii in world units; uInnerRadius and uRadius get them each frame, while the geometry
     * extends an eighth of the band width past outerRadius.
     */
    private float innerRadius = 0.0f;
    private int innerRadiusLocation = -1;
    /**
     * Upper edge of the progress ramp in the expanding phase.
     */
    private float outerLimit = 0.0f;
    private float fadeLimit = 0.0f;

    private boolean colorDirty = false;

    private float[] vertices = null;
    private float outerRadius = 0.0f;
    private int radiusLocation = -1;
    /**
     * param + 1 angle samples; the first and last share an angle, which closes the ring.
     */
    private int segmentCount = 0;
    /**
     * Segments to draw, from 0 up to segmentCount - 1.
     */
    private int drawCount = 0;

    /**
     * Rotates where the sweep starts; angles run clockwise from +y because x uses the sine.
     */
    private static final float ANGLE_OFFSET = (float)Math.toRadians(44.0f);

    public SweepArc(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode)
    {
        super(context, hasTexCoords, hasNormals, blendMode);

        setUp();
    }

    private void setUp()
    {
        // Three floats per vertex; draw multiplies this by 4 for the byte stride.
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
        // param must be at least 1 because segmentCount - 1 divides the full turn; param 0 gives
        // an infinite step and NaN vertices. param 64 gives 65 samples 5.625 degrees apart and 390
        // floats.
        segmentCount = param + 1;
        vertices = new float[segmentCount * 2 * 3];

        double angle = 0.0;
        // These radii only shape the buffer until the first update, which rewrites every vertex
        // through updateVertices.
        float r1 = radius;
        float r2 = radius * 2.0f;

        double step = 2.0f * Math.PI / (double)(segmentCount - 1);
        for(int k = 0; k < segmentCount; ++k)
        {
            // Angles fall as k rises, so the ring is walked counterclockwise in world coordinates,
            // starting at 44 degrees.
            angle = 2.0 * Math.PI - (double)k * step + ANGLE_OFFSET;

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

        // glVertexAttribPointer reads client memory from direct storage in native byte order.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
    }

    @Override
    protected void onShaderReady()
    {
        radiusLocation = shader.getUniform("uRadius");
        innerRadiusLocation = shader.getUniform("uInnerRadius");
        GLES20.glUniform1f(innerRadiusLocation, 0.0f);

        colorLocation = shader.getUniform("uColor");
        // The local hides the color field, which stays null until setColor; update reads the field
        // only after colorDirty is set. Only RGB goes to uColor, and transparency comes through
        // uAlpha.
        float[] color = Palette.palette[0][1].getRgba();

        GLES20.glUniform3f(colorLocation, color[0], color[1], color[2]);
        alphaLocation = shader.getUniform("uAlpha");
    }

    @Override
    public void onSurfaceChanged(Projection projMode, int width, int height)
    {
        super.onSurfaceChanged(projMode, width, height);

        float viewWidth = GlMath.toWorld(width);
        float viewHeight = GlMath.toWorld(height);
        // uSpaceInfo packs the world-space view size and the pixel aspect ratio; the float cast
        // avoids integer division, so 1080 by 1920 gives 0.5625.
        GLES20.glUniform3f(shader.getUniform("uSpaceInfo"), viewWidth, viewHeight, (float)width / height);
    }

    @Override
    protected void draw()
    {
        // Ordinal 2 turns blending on; 0 and 1 draw with default state.
        switch(renderMode.ordinal())
        {
            case 0:
            case 1: GlState.reset(); break;
            case 2: GlState.enableBlending(true); break;
            default: break;
        }

        GLES20.glViewport(0, 0, (int)surfaceWidth, (int)surfaceHeight);
        GLES20.glEnableVertexAttribArray(shader.getPositionAttrib());
        // The stride is vertexStride * 4 = 12 bytes, one tightly packed xyz vertex.
        GLES20.glVertexAttribPointer(shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, vertexStride * 4, vertexBuffer.position(0));
        // The first pair, then two vertices per drawn segment; a lone pair makes no triangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (drawCount + 1) * 2);
        GLES20.glDisableVertexAttribArray(shader.getPositionAttrib());
        GlState.reset();
    }

    @Override
    protected void update()
    {
        modelMatrix.setIdentity();
        modelMatrix.translate(center[0], center[1], 0.0f);

        GLES20.glUniform1f(innerRadiusLocation, innerRadius);
        GLES20.glUniform1f(radiusLocation, outerRadius);

        // Expanding phase: the arc lengthens as progress moves from radius toward outerLimit, and
        // alpha is held at half.
        if(outerRadius > radius)
        {
            float factor = GlMath.smoothStep(radius, outerLimit, progress);

            // The cast truncates. With 65 segments and factor 0.5, drawCount is 32, so 66 vertices
            // are drawn.
            drawCount = (int)(factor * (segmentCount - 1));
            GLES20.glUniform1f(alphaLocation, alpha * 0.5f);
        }
        else
        {
            // Contracting phase: the arc shortens as progress rises toward radius; with 65 samples
            // and factor 0.25, drawCount is 48.
            float factor = GlMath.smoothStep(0.0f, radius, progress);

            drawCount = (int)((1.0f - factor) * (segmentCount - 1));

            // Alpha follows factor up to 0.5 and then holds at half, so both cases give the same
            // value at 0.5 and alpha does not jump.
            if(factor < 0.5f)
            {
                GLES20.glUniform1f(alphaLocation, factor * alpha);
            }
            else
            {
                GLES20.glUniform1f(alphaLocation, alpha * 0.5f);
            }
        }

        if(colorDirty)
        {
            GLES20.glUniform3f(colorLocation, color[0], color[1], color[2]);
            colorDirty = false;
        }
        applyTransform();

        // The outer edge extends by an eighth of the band: inner 0.2 and outer 0.6 give a band of
        // 0.4 and an edge at 0.65.
        float size = (outerRadius - innerRadius);
        float finalRadius = outerRadius + size / 8.0f;

        updateVertices(innerRadius, finalRadius);
    }

    /**
     * Rewrites all pairs with the same angle sequence as createGeometry, so drawCount always
     * selects the same leading pairs; the position resets make the copy start at 0 and leave the
     * buffer read from 0.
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

    void setColor(Color2 color2)
    {
        color = color2.getRgba();
        colorDirty = true;
    }

    void setProgress(float progress)
    {
        this.progress = GlMath.toWorld(progress);
    }

    /**
     * Uses surfaceWidth and surfaceHeight as they are when called, and flips y so up is positive.
     */
    void setPosition(float x, float y)
    {
        center[0] = GlMath.toWorld(x - (surfaceWidth * 0.5f));
        center[1] = GlMath.toWorld((surfaceHeight * 0.5f) - y);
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
