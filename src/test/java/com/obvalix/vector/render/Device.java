/*
 * Everything the shadows record lives in static fields shared by every renderer and test in the
 * run, and the static helpers read it back. reset() must therefore run before a renderer creates
 * its programs, so the ids match the constants. frame() clears the draws before drawing, so the
 * draw queries describe one frame. Uniform values persist across frames until they are
 * overwritten.
 */
package com.obvalix.vector.render;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a device does around the effect: its GL thread, whose events run at once and whose frames
 * the tests draw, a GL that records what a frame set and drew, and the sound pool's loader.
 * Programs are numbered in the order VectorRenderer loads them: 1 main, 2 orange arc, 3 white arc,
 * 4 line, 5 particles, 6 tab circle, 7 background, 8 tab lines, 9 icon.
 */
public final class Device {
    /**
     * These are the ids glCreateProgram hands out after reset(). They hold only if the renderer
     * creates its programs in the order the header lists.
     */
    public static final int MAIN = 1, SWEEP_ARC = 2, TRAIL_ARC = 3, LINE = 4, PARTICLES = 5, TAB_CIRCLE = 6,
            BACKGROUND = 7, TAB_LINES = 8, ICON = 9;

    private Device() {
    }

    /** Clears what was recorded and numbers programs from 1 again. */
    public static void reset() {
        Gl.programs = 0;
        Gl.locations.clear();
        Gl.values.clear();
        Gl.draws.clear();
        Gl.uploads.clear();
        // Also clears the frame request, so renderRequested() reflects only what happens
        // afterwards.
        GlThread.renderRequested = false;
    }

    /** Whether the effect asked for a frame since the last one was drawn. */
    public static boolean renderRequested() {
        return GlThread.renderRequested;
    }

    /** One frame after 16 ms, as the GL thread draws it; returns whether another was requested. */
    public static boolean frame(GLSurfaceView.Renderer renderer) {
        // The clock moves before the draw, so each frame's animations see 16 ms more; after three
        // frames the effect has seen 48 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        // Cleared before drawing, so the return value and the recorded draws belong to this frame
        // only.
        GlThread.renderRequested = false;
        Gl.draws.clear();
        renderer.onDrawFrame(null);
        return GlThread.renderRequested;
    }

    public static void frames(GLSurfaceView.Renderer renderer, int count) {
        for (int i = 0; i < count; i++) {
            frame(renderer);
        }
    }

    /** The last value a program's uniform was set to. */
    public static float[] uniform(int program, String name) {
        // Keyed as program:name; returns null if the uniform was never set.
        return Gl.values.get(program + ":" + name);
    }

    /** How many vertices or indices the last frame drew with a program, over all its draws. */
    public static int drawn(int program) {
        int count = 0;
        for (int[] draw : Gl.draws) {
            count += draw[0] == program ? draw[1] : 0;
        }
        return count;
    }

    /** How many draws the last frame made with a program. */
    public static int draws(int program) {
        int count = 0;
        for (int[] draw : Gl.draws) {
            count += draw[0] == program ? 1 : 0;
        }
        return count;
    }

    /** The texture the last frame's draw with a program had bound. */
    public static int boundTexture(int program) {
        // When several draws use one program, the first draw's texture is returned; returns -1
        // when the frame has no draw with it.
        for (int[] draw : Gl.draws) {
            if (draw[0] == program) {
                return draw[2];
            }
        }
        return -1;
    }

    /** The texture a bitmap was last uploaded into, or -1. */
    public static int uploadedTo(Bitmap bitmap) {
        Integer texture = Gl.uploads.get(bitmap);
        return texture == null ? -1 : texture;
    }

    /** The renderer's sound pool, as the effect holds it. */
    public static SoundPool soundPool(VectorRenderer renderer) {
        // Reads the private fields soundPlayer and soundPool by name, so renaming either breaks
        // the tests that use this. It returns whatever the inner field holds, null included.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "soundPlayer"), "soundPool");
    }

    @Implements(GLSurfaceView.class)
    public static class GlThread extends ShadowGLSurfaceView {
        static boolean renderRequested;

        @Implementation
        protected void queueEvent(Runnable event) {
            // Runs the event on the calling thread at once, so queued GL work takes effect before
            // the call returns.
            event.run();
        }

        @Implementation
        protected void requestRender() {
            // Only sets a flag: nothing draws until a test calls frame().
            renderRequested = true;
        }
    }

    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        static int programs;
        static int program;
        static int texture;
        static final List<String> locations = new ArrayList<>();
        static final Map<String, float[]> values = new HashMap<>();
        static final List<int[]> draws = new ArrayList<>();
        static final Map<Bitmap, Integer> uploads = new HashMap<>();

        @Implementation
        protected static int glCreateProgram() {
            return ++programs;
        }

        @Implementation
        protected static void glUseProgram(int id) {
            program = id;
        }

        @Implementation
        protected static void glBindTexture(int target, int id) {
            // Only the id is kept: the target and active texture unit are ignored, and the last
            // bind wins.
            texture = id;
        }

        @Implementation
        protected static int glGetUniformLocation(int id, String name) {
            // Every lookup adds a new entry, even for a name seen before, and its index serves as
            // the location. Each location therefore maps back to exactly one program:name key.
            locations.add(id + ":" + name);
            return locations.size() - 1;
        }

        private static void set(int location, float... value) {
            // A negative location, GL's not-found value, is dropped.
            if (location >= 0) {
                values.put(locations.get(location), value);
            }
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            set(location, x);
        }

        @Implementation
        protected static void glUniform2f(int location, float x, float y) {
            set(location, x, y);
        }

        @Implementation
        protected static void glUniform3f(int location, float x, float y, float z) {
            set(location, x, y, z);
        }

        @Implementation
        protected static void glUniform4f(int location, float x, float y, float z, float w) {
            set(location, x, y, z, w);
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            set(location, value.clone());
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Records the bound program, the vertex count and the bound texture; mode and first
            // are not kept.
            draws.add(new int[] {program, count, texture});
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            // Here count is the index count, which drawn() adds up just like vertex counts.
            draws.add(new int[] {program, count, texture});
        }
    }

    @Implements(GLUtils.class)
    public static class Uploads {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // The bitmap maps to whichever texture was bound last, so an upload is recorded
            // against the right texture only if the code binds before it uploads. A second upload
            // of the same bitmap replaces the first entry.
            Gl.uploads.put(bitmap, Gl.texture);
        }
    }
}
