/*
 * Draws a burst of eleven point sprites around a touch point in a single GL_POINTS call.
 * createGeometry builds the fixed particle set and two direct float buffers. Each update turns the
 * shared progress and spread values into a burst time, places every particle on a fan of angles,
 * and rewrites positions and per-particle attributes before draw binds them. The six inner
 * particles keep one size and only change through their phase, while the five outer ones grow from
 * a start value toward an end value. createGeometry must run before update, because
 * updateParticles writes into the arrays and buffers it creates.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.graphics.GlState;
import com.obvalix.common.gl.GlLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class ParticleBurst extends GlLayer
{
    private float alpha = 1.0f;
    private int alphaLocation = -1;

    /**
     * Set by setSpread in world units; half of it is the upper edge of the smoothStep that maps
     * progress to burst time.
     */
    private float spread = 0.0f;
    private List<Particle> particles = new ArrayList<Particle>();
    /**
     * Burst center in world units, already offset from the surface center and flipped in y by
     * setTouchPosition.
     */
    private float[] touchPosition = new float[2];

    /**
     * These stay null after onShaderReady, which uploads palette colors through locals of the same
     * names; update reads them only when colorDirty is set, and only setColors sets it after
     * filling both.
     */
    private float[] srcColor = null;
    private float[] dstColor = null;

    private int srcColorLocation = -1;
    private int dstColorLocation = -1;

    private boolean colorDirty = false;

    private float progress = 0.0f;

    private float[] vertices = null;
    /**
     * Fan radius in world units; particles sit between 0.76 and about 0.92 of it.
     */
    private float scale = 0.0f;

    /**
     * Set to 11 by createGeometry; it sizes both arrays and the draw count.
     */
    private int particleCount = 0;
    /**
     * Three floats per particle for the aUser attribute: group, current size and phase.
     */
    private float[] attributes = null;
    /**
     * Angular gap between the outer particles; inner ones advance by INNER_STEP, and both are
     * measured clockwise from +y because x comes from the sine.
     */
    private static final float OUTER_STEP = (float)Math.toRadians(30.0f);
    private static final float INNER_STEP = (float)Math.toRadians(18.0f);
    /**
     * The first inner particle lands exactly here, because updateParticles starts one INNER_STEP
     * earlier and adds the step before placing it.
     */
    private static final float START_ANGLE = (float)Math.toRadians(120.0f);

    /**
     * Direct native-order mirror of attributes, bound as aUser in draw.
     */
    FloatBuffer attributeBuffer = null;

	public ParticleBurst(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode)
	{
		super(context, hasTexCoords, hasNormals, blendMode);
		
		setUp();
	}

    private void setUp()
    {
        
    }

    /**
     * Binds positions and aUser as two tightly packed 12-byte streams read from position 0, and
     * draws one point per particle with blending on; both arrays are disabled and GlState reset
     * afterwards so later layers do not inherit them.
     */
    @Override
    protected void draw()
    {
        GlState.enableBlending(true);

        GLES20.glViewport(0, 0, (int)surfaceWidth, (int)surfaceHeight);
        GLES20.glEnableVertexAttribArray(shader.getPositionAttrib());
        GLES20.glVertexAttribPointer(shader.getPositionAttrib(), 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer.position(0));

        int aUser = shader.getAttrib("aUser");
        GLES20.glEnableVertexAttribArray(aUser);
        GLES20.glVertexAttribPointer(aUser, 3, GLES20.GL_FLOAT, false, 3 * 4, attributeBuffer.position(0));

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, particleCount);
        
        GLES20.glDisableVertexAttribArray(shader.getPositionAttrib());
        GLES20.glDisableVertexAttribArray(aUser);
        GlState.reset();
    }

    /**
     * Builds eleven particles whose delays step by 0.35, so particle 10 starts at 3.5, and fills
     * both buffers with initial values: every offset at the origin and size at the start value.
     */
    @Override
    public void createGeometry(MeshType meshType, float x1, float y1, float x2, float y2, int param)
    {
        particleCount = 11;
        vertices = new float[particleCount * 3];
        attributes = new float[particleCount * 3];
        for(int i = 0; i < particleCount; ++i)
        {
            Particle particle = new Particle();

            // The first six particles use group 0, the remaining ones group 1
            if(i < 6)
            {
                particle.group = 0.0f;
                // Inner particles have equal start and end values, so easeParticle gives them one
                // constant size once their delay has passed.
                particle.startValue = GlMath.percentOf(baseSize, 6.67f);
                particle.endValue = GlMath.percentOf(baseSize, 6.67f);
            }
            else
            {
                particle.group = 1.0f;
                // Outer particles use two different values, so their size moves with the factor
                // passed to easeParticle.
                particle.startValue = GlMath.percentOf(baseSize, 3.33f);
                particle.endValue = GlMath.percentOf(baseSize, 26.67f);
            }

            particle.delay = 0.35f * i;
            particles.add(particle);

            vertices[i * 3 + 0] = particle.offsetX;
            vertices[i * 3 + 1] = particle.offsetY;
            vertices[i * 3 + 2] = 0.0f;

            attributes[i * 3 + 0] = particle.group;
            attributes[i * 3 + 1] = particle.startValue;
            attributes[i * 3 + 2] = 0.0f;
        }

        // glVertexAttribPointer reads client memory from direct buffers; position(0) after put
        // leaves each buffer ready to be read and refilled from the start.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);

        attributeBuffer = ByteBuffer.allocateDirect(attributes.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        attributeBuffer.put(attributes).position(0);
    }

    /**
     * Caches uniform locations for update and uploads the starting colors from two palette
     * entries; uAlpha is only located here and first set on the next update.
     */
    @Override
    protected void onShaderReady()
    {
        srcColorLocation = shader.getUniform("uSrcColor");
        float[] srcColor = Palette.palette[0][2].getRgba();
        GLES20.glUniform4f(srcColorLocation, srcColor[0], srcColor[1], srcColor[2], srcColor[3]);

        dstColorLocation = shader.getUniform("uDstColor");
        float[] dstColor = Palette.palette[0][3].getRgba();
        GLES20.glUniform4f(dstColorLocation, dstColor[0], dstColor[1], dstColor[2], dstColor[3]);

        alphaLocation = shader.getUniform("uAlpha");
    }

    /**
     * Per frame, alpha and the translation to the touch point come first, then updateParticles
     * refills the buffers, pending colors are flushed once, and applyTransform runs last so it
     * sees the translated matrix.
     */
    @Override
    protected void update()
    {
        GLES20.glUniform1f(alphaLocation, alpha);

        modelMatrix.setIdentity();
        modelMatrix.translate(touchPosition[0], touchPosition[1], 0.0f);

        updateParticles();

        if(colorDirty)
        {
            GLES20.glUniform4f(srcColorLocation, srcColor[0], srcColor[1], srcColor[2], srcColor[3]);
            GLES20.glUniform4f(dstColorLocation, dstColor[0], dstColor[1], dstColor[2], dstColor[3]);
            colorDirty = false;
        }

        applyTransform();
    }

    /**
     * Recomputes each particle's position, size and phase for the current progress and copies both
     * arrays into their buffers for draw.
     */
    private void updateParticles()
    {
        // Burst time runs up to 0.35 * 11 + 3.5 = 7.35, past the 7.0 at which the last particle
        // (delay 3.5) ends its 3.5-long window, so every particle can reach full phase.
        float overallTime = GlMath.smoothStep(0.0f, 0.5f * spread, progress) * (0.35f * particleCount + 3.5f);

        // Starting one INNER_STEP back puts the first particle at START_ANGLE after its increment:
        // inner particles land at 120, 138, ... 210 degrees and outer ones at 240, 270, ... 360.
        double angle = START_ANGLE - INNER_STEP;

        // Read from the field before the loop, because the loop's local scale hides the field.
        float scaleFactor = 0.95f * scale;
        for(int i = 0; i < particleCount; ++i)
        {
            Particle particle = particles.get(i);

            // Each particle's phase runs over its own 3.5-long window that starts at its delay.
            float phase = GlMath.smoothStep(particle.delay, particle.delay + 3.5f, overallTime);

            float scale = 0.0f;
            float size = 0.0f;

            if(i < 6)
            {
                // Inner radius shrinks with index: particle 0 sits at 0.95 * (1 - 0.2/6), about
                // 0.918 of scale, and particle 5 at 0.76.
                float ease = (i + 1) / 6.0f;

                scale = scaleFactor * (1.0f - 0.2f * ease);

                // Computes 1 - (1 - phase)^2, so phase 0.5 gives 0.75.
                float easedSpread = 1.0f - (1.0f - phase) * (1.0f - phase);
                size = easeParticle(particle, overallTime, easedSpread);
                angle += INNER_STEP;
            }
            else
            {
                scale = scaleFactor * 0.8f;

                // Outer sizes are multiplied by 1.2 for particle 6, rising by 0.2 per index to 2.0
                // for particle 10.
                float enlarge = ((i - 6) + 1) / 5.0f;

                size = (1.0f + enlarge) * easeParticle(particle, overallTime, phase);
                angle += OUTER_STEP;
            }

            // With x from the sine and y from the cosine, 120 degrees gives (0.866, -0.5) times
            // the radius.
            particle.offsetX = scale * (float)Math.sin(angle);
            particle.offsetY = scale * (float)Math.cos(angle);

            vertices[i * 3 + 0] = particle.offsetX;
            vertices[i * 3 + 1] = particle.offsetY;
            vertices[i * 3 + 2] = 0.0f;

            attributes[i * 3 + 0] = particle.group;
            attributes[i * 3 + 1] = size;
            // Phase fills the third aUser slot that createGeometry left at 0.
            attributes[i * 3 + 2] = phase;
        }

        // put writes from the current position, which the previous put left at 0; without that
        // reset the next frame's put would run past the buffer end.
        vertexBuffer.put(vertices).position(0);
        attributeBuffer.put(attributes).position(0);
    }

    /**
     * Returns 0 before the particle's delay, otherwise a linear blend from startValue to endValue
     * by factor, so factor 0.5 gives the midpoint.
     */
    private float easeParticle(Particle particle, float time, float factor)
    {
        float value = 0.0f;
        if(time >= particle.delay)
        {
            float span = particle.endValue - particle.startValue;
            value = particle.startValue + span * factor;
        }

        return value;
    }

    /**
     * These setters convert screen values to world units with GlMath.toWorld; update reads them on
     * the next frame.
     */
    void setSpread(float spread)
    {
        this.spread = GlMath.toWorld(spread);
    }

    void setColors(Color2 srcColor, Color2 dstColor)
    {
        this.srcColor = srcColor.getRgba();
        this.dstColor = dstColor.getRgba();
        colorDirty = true;
    }

    void setProgress(float progress)
    {
        this.progress = GlMath.toWorld(progress);
    }

    /**
     * Centers on the surface and flips y: on a 1080 by 1920 surface, a touch at (540, 960) becomes
     * (0, 0) and one at (0, 0) becomes (-540, 960) before toWorld, using the surface size at the
     * time of the call.
     */
    void setTouchPosition(float x, float y)
    {
        touchPosition[0] = GlMath.toWorld(x - (surfaceWidth * 0.5f));
        touchPosition[1] = GlMath.toWorld((surfaceHeight * 0.5f) - y);
    }

    void setScale(float scale)
    {
        this.scale = GlMath.toWorld(scale);
    }

    /**
     * Per-particle state: size range and delay fixed by createGeometry, the group flag sent to the
     * shader, and offsets rewritten every frame.
     */
    private class Particle
    {
        float endValue = 0.0f;
        float startValue = 0.0f;
        float delay = 0.0f;
        float group = 0.0f;
        float offsetX = 0.0f;
        float offsetY = 0.0f;
    }
}
