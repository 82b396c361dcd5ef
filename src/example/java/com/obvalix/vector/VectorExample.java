/*
 * Drives the vector unlock effect end to end under Robolectric's test runner and prints what
 * happens at each step. run() wires the renderer, the view and the controller, answers the effect
 * listener at once, brings up a 1080 x 1920 surface and reports both sounds loaded, then performs
 * three drags. Each drag goes through touch(), which sends one MotionEvent to the view and then
 * draws frames through Device until the renderer stops asking for one. Readiness and sound
 * playback counts are printed between the steps, so the output shows the state after each gesture.
 */
package com.obvalix.vector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.obvalix.common.graphics.GlMath;
import com.obvalix.common.widget.LockDragLayerEffect.DrawCallback;
import com.obvalix.vector.control.VectorController;
import com.obvalix.vector.render.Device;
import com.obvalix.vector.render.VectorRenderer;
import com.obvalix.vector.render.VectorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lock screen's part, played under Robolectric: it creates the effect's renderer, view and
 * controller, answers the effect's listener, and drags across the screen. The GL thread and the
 * sound loader are played by Device; GL calls go to Robolectric's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.GlThread.class, Device.Gl.class, Device.Uploads.class})
public class VectorExample {
    // Kept as fields so drag() and touch() reach the same renderer, view and pool that run() set
    // up.
    private VectorRenderer renderer;
    private VectorView view;
    private SoundPool sounds;

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        say("create the renderer: min ring 100 px, boundary 300 px; the view and the controller");
        renderer = new VectorRenderer(context, 100, 300);
        view = new VectorView(context, type -> say("  gesture listener heard " + type));
        view.setRenderer(renderer);
        VectorController controller = new VectorController();
        controller.attach(view, renderer);
        // Both callbacks call onFinishDrawing() before returning, as if the lock screen had
        // already redrawn.
        renderer.setEffectListener(new VectorRenderer.EffectListener() {
            @Override
            public void onEffectStart(DrawCallback callback) {
                say("  effect listener: onEffectStart; the lock screen has drawn");
                callback.onFinishDrawing();
            }

            @Override
            public void onEffectCancel(DrawCallback callback) {
                say("  effect listener: onEffectCancel; the lock screen has drawn");
                callback.onFinishDrawing();
            }
        });

        say("surface created, 1080 x 1920; the sound pool reports both sounds loaded");
        // GL10 and EGLConfig are null here; BaseRenderer drops the GL10 and hands the null config
        // to the subclass.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        sounds = Device.soundPool(renderer);
        // Robolectric's SoundPool shadow completes a load only when told to; both ids report
        // success.
        shadowOf(sounds).notifyResourceLoaded(R.raw.vector_touchdown, true);
        shadowOf(sounds).notifyResourceLoaded(R.raw.vector_unlock, true);
        say("  isReady: " + controller.isReady());

        say("drag from (540, 960) down 440 px, past the boundary, and release: unlock");
        // 440 px down from y 960 ends at y 1400.
        drag(440);
        say("  isReady: " + controller.isReady());

        say("drag from (540, 960) down 120 px and release: cancel");
        drag(120);

        say("controller.setIcon at (200, 400), then a drag from (540, 960) down 120 px: measured from the icon, it passes the boundary");
        // A blank 64 x 64 ARGB_8888 bitmap is enough for this drag.
        controller.setIcon(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 200, 400);
        drag(120);
        say("  isReady: " + controller.isReady());
    }

    // Presses at (540, 960), prints where the rings' uniform puts the touch, moves down in four
    // equal steps and lifts at the last position; with 120 px the moves land at y 990, 1020, 1050
    // and 1080.
    private void drag(float distance) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 960);
        float[] centre = Device.uniform(Device.MAIN, "uTouchPosInVS");
        // World units per pixel; dividing the uniform by it turns the position back into pixels.
        float pixel = GlMath.toWorld(1);
        say("  the rings are centred at (" + centre[0] / pixel + ", " + centre[1] / pixel + ") px from the screen's centre, y up");
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, 960 + distance * step / 4);
        }
        // Up lands where the fourth move ended, so the release adds no further distance.
        touch(MotionEvent.ACTION_UP, 960 + distance);
    }

    /** Sends a touch to the view, then draws frames as the GL thread would until none is asked for. */
    private void touch(int action, float y) throws InterruptedException {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 540, y, 0));
        int frames = 0;
        // Frames are drawn while the renderer keeps asking; the 16 ms wait is about one frame at
        // 60 Hz, and the 1000-frame cap stops a renderer that keeps asking from hanging the run.
        while (Device.renderRequested() && frames < 1000) {
            Thread.sleep(16);
            Device.frame(renderer);
            frames++;
        }
        // The counts are totals since the pool was made, not for this touch alone.
        say("  " + MotionEvent.actionToString(action) + " at y " + y + ": frames drawn " + frames + "; sounds played so far: touch down "
                + shadowOf(sounds).getResourcePlaybacks(R.raw.vector_touchdown).size() + ", unlock "
                + shadowOf(sounds).getResourcePlaybacks(R.raw.vector_unlock).size());
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
