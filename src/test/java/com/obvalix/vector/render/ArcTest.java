/*
 * Renders one arc at a time through the recording GL shadow and counts the vertices it draws. The
 * tests check how SweepArc's drawn length follows its drag progress and how TrailArc's follows its
 * outer radius. Each arc is given a 1080 × 1920 orthographic projection and a 200-segment mesh
 * before drawing.
 */
package com.obvalix.vector.render;

import static org.junit.Assert.assertEquals;

import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.vector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How much of each arc is drawn below its radius and past it (boundary 100 px, 200 segments). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Gl.class})
public class ArcTest {
    /** Draws the arc with its drag progress and outer radius; returns the vertices drawn. */
    private static int draw(GlLayer arc, float progress, float outerRadius) {
        // Cleared first, so the count covers only this render.
        Device.Gl.draws.clear();
        if (arc instanceof SweepArc) {
            ((SweepArc) arc).setProgress(progress);
            ((SweepArc) arc).setOuterRadius(outerRadius);
        } else {
            ((TrailArc) arc).setProgress(progress);
            ((TrailArc) arc).setOuterRadius(outerRadius);
        }
        arc.render();
        // Device.Gl.program is the program the render last bound, so this sums the arc's own
        // draws.
        return Device.drawn(Device.Gl.program);
    }

    private static void prepare(GlLayer arc, int fragmentShader) {
        ShaderProgram program = new ShaderProgram(RuntimeEnvironment.getApplication());
        program.load(R.raw.vector_circle_vs, fragmentShader);
        arc.setProgram(program);
        arc.setProjection(GlLayer.Projection.ORTHO, 1080, 1920);
        // The last argument, 200, is the segment count that the expected counts below are measured
        // against.
        arc.setupMesh(GlLayer.MeshType.CUSTOM_MESH, 0, 0, 1080, 1920, 200);
    }

    @Test
    public void sweepArcFollowsProgressShorteningBelowItsRadiusAndLengtheningPastIt() {
        SweepArc arc = new SweepArc(RuntimeEnvironment.getApplication(), false, false, GlLayer.BlendMode.TRANPARENT);
        arc.setRadius(100);
        arc.setOuterLimit(300);
        prepare(arc, R.raw.vector_orange_circle_fs);
        // Radius 100 and outer limit 300 are where the counts change: progress 25 is below the
        // radius, 150 lies between, and 300 is at the limit.
        assertEquals(2 * 169, draw(arc, 25, 80));
        assertEquals(2 * 32, draw(arc, 150, 150));
        // At the outer limit the whole ring is drawn, its closing segment included.
        assertEquals(2 * 201, draw(arc, 300, 150));
    }

    @Test
    public void trailArcFollowsItsOuterRadiusLengtheningFromTheFadeLimitAndShorteningPastItsRadius() {
        TrailArc arc = new TrailArc(RuntimeEnvironment.getApplication(), false, false, GlLayer.BlendMode.TRANPARENT);
        arc.setRadius(100);
        arc.setFadeLimit(50);
        arc.setOuterLimit(300);
        prepare(arc, R.raw.vector_white_circle_fs);
        // Progress stays 0, so only the outer radius moves. 80 lies between the fade limit 50 and
        // the radius 100, 100 equals the radius and draws the full ring, and 150 lies past it.
        assertEquals(2 * 130, draw(arc, 0, 80));
        assertEquals(2 * 201, draw(arc, 0, 100));
        assertEquals(2 * 169, draw(arc, 0, 150));
    }
}
