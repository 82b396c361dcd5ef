/*
 * Drives VectorRenderer, VectorView and VectorController together. Each test sets up the surface,
 * sends touch or hover events through the view, and draws frames one by one with Device,
 * confirming the host's drawing through the pending DrawCallback. Assertions read the uniforms and
 * draws Device recorded for each program id, and read sounds through Robolectric's SoundPool
 * shadow. Times follow from the frame count: each Device.frame adds 16 ms, so 6 frames make 96 ms.
 */
package com.obvalix.vector.render;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_HOVER_ENTER;
import static android.view.MotionEvent.ACTION_HOVER_EXIT;
import static android.view.MotionEvent.ACTION_HOVER_MOVE;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.obvalix.common.graphics.GlMath.toWorld;
import static com.obvalix.vector.render.Device.BACKGROUND;
import static com.obvalix.vector.render.Device.ICON;
import static com.obvalix.vector.render.Device.LINE;
import static com.obvalix.vector.render.Device.MAIN;
import static com.obvalix.vector.render.Device.PARTICLES;
import static com.obvalix.vector.render.Device.SWEEP_ARC;
import static com.obvalix.vector.render.Device.TAB_CIRCLE;
import static com.obvalix.vector.render.Device.TAB_LINES;
import static com.obvalix.vector.render.Device.TRAIL_ARC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obvalix.common.effect.EffectState.AnimationType;
import com.obvalix.common.widget.LockDragLayerEffect.DrawCallback;
import com.obvalix.vector.R;
import com.obvalix.vector.control.VectorController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The effect as the lock screen joins it: view, renderer and controller, driven by touches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.GlThread.class, Device.Gl.class, Device.Uploads.class})
public class VectorEffectTest {
    // Both are passed to the VectorRenderer constructor. The tests treat BOUNDARY as the drag
    // distance that separates a cancel from an unlock.
    private static final float MIN = 100.0f;
    private static final float BOUNDARY = 300.0f;
    // The surface's diagonal, about 2202.9 px, which the unlock expansion grows towards.
    private static final float DIAGONAL = (float) Math.hypot(1080, 1920);

    private final Context context = RuntimeEnvironment.getApplication();
    // Collects, in order, the listener's start and cancel strings and whatever the view reports,
    // such as AnimationType values.
    private final List<Object> heard = new ArrayList<>();
    // The callback from the latest start or cancel; calling onFinishDrawing on it plays the host's
    // part.
    private DrawCallback pending;
    private VectorRenderer renderer;
    private VectorView view;

    @Before
    public void setUp() {
        // Runs before the renderer is built, so its programs get ids from 1 in load order.
        Device.reset();
        renderer = new VectorRenderer(context, MIN, BOUNDARY);
        view = new VectorView(context, heard::add);
        view.setRenderer(renderer);
        renderer.setEffectListener(new VectorRenderer.EffectListener() {
            @Override
            public void onEffectStart(DrawCallback callback) {
                heard.add("start");
                pending = callback;
            }

            @Override
            public void onEffectCancel(DrawCallback callback) {
                heard.add("cancel");
                pending = callback;
            }
        });
    }

    private void surface() {
        // Null GL and config are passed because the shadows take the GL calls. The size is the
        // 1080 × 1920 that the expected values assume.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
    }

    private void touch(int action, float y) {
        // x is always 540, the surface's horizontal centre, so every drag is vertical; touch down
        // is at y 960.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 540, y, 0));
    }

    /** Drags to a distance straight down from the touch point and draws the frame. */
    private void dragTo(float distance) {
        touch(ACTION_MOVE, 960 + distance);
        Device.frame(renderer);
    }

    /** Touch down at the centre; the host has drawn once the effect started. */
    private void startEffect() {
        surface();
        touch(ACTION_DOWN, 960);
        // The effect reports its start on the third frame after touch down, and onFinishDrawing
        // then answers it.
        Device.frames(renderer, 3);
        pending.onFinishDrawing();
    }

    private float uniform(int program, String name) {
        return Device.uniform(program, name)[0];
    }

    @Test
    public void touchDownPlaysSoundStartsEffectAfterThreeFramesAndRunsTheIntro() {
        surface();
        touch(ACTION_DOWN, 960);
        // The touch-down sound plays at once, before any frame.
        assertTrue(shadowOf(Device.soundPool(renderer)).wasResourcePlayed(R.raw.vector_touchdown));
        Device.frames(renderer, 2);
        assertEquals(List.of(), heard);
        Device.frame(renderer);
        assertEquals(List.of("start"), heard);

        // The 680 ms intro: the mesh ring grows to 1.3 x MIN while the tabs sweep in one by one.
        Device.frames(renderer, 3);
        // The intro clock counts from touch down: 6 frames make 96 ms, and 96 / 680 ≈ 0.141. The
        // interpolator eases this to about 0.048, so the radius is about 130 × 0.048 ≈ 6.3 px.
        float progress = new AccelerateDecelerateInterpolator().getInterpolation(96 / 680.0f);
        assertEquals(toWorld(1.3f * MIN * progress), uniform(TAB_CIRCLE, "uRadius"), 1e-5f);
        // At 96 ms only two of the twelve tab lines have begun; by 480 ms, 24 frames later, all
        // twelve draw.
        assertEquals(2, Device.draws(TAB_LINES));
        Device.frames(renderer, 24);
        assertEquals(12, Device.draws(TAB_LINES));
        Device.frames(renderer, 12);
        // At 672 ms the ring is within tolerance of its full 130 px. The frame at 688 ms is past
        // the 680 ms intro and draws neither layer.
        assertEquals(toWorld(1.3f * MIN), uniform(TAB_CIRCLE, "uRadius"), 1e-3f);
        assertEquals(0, Device.drawn(SWEEP_ARC));
        Device.frame(renderer);
        assertEquals(0, Device.draws(TAB_CIRCLE) + Device.draws(TAB_LINES));

        // Until the host has drawn, every frame collapses the rings; then they follow the drag.
        dragTo(225);
        assertEquals(0.0f, uniform(SWEEP_ARC, "uRadius"), 0.0f);
        pending.onFinishDrawing();
        dragTo(225);
        assertEquals(toWorld(288.99f), uniform(SWEEP_ARC, "uRadius"), 1e-4f);
    }

    @Test
    public void ringOffsetsFollowEachStretchOfTheDrag() {
        startEffect();
        dragTo(75);
        // The inner edge sits 25 px behind the finger at both distances: 50 px at 75 and 200 px at
        // 225.
        assertEquals(toWorld(188.99f), uniform(SWEEP_ARC, "uRadius"), 1e-4f);
        assertEquals(toWorld(50.0f), uniform(SWEEP_ARC, "uInnerRadius"), 1e-4f);
        dragTo(225);
        assertEquals(toWorld(288.99f), uniform(SWEEP_ARC, "uRadius"), 1e-4f);
        assertEquals(toWorld(200.0f), uniform(SWEEP_ARC, "uInnerRadius"), 1e-4f);
        // Past the boundary the outer edge is the finger and the inner one trails halfway behind.
        dragTo(400);
        assertEquals(toWorld(400.0f), uniform(SWEEP_ARC, "uRadius"), 1e-4f);
        assertEquals(toWorld(350.0f), uniform(SWEEP_ARC, "uInnerRadius"), 1e-4f);
    }

    @Test
    public void surfaceSizeReachesTheRingShadersWithItsAspect() {
        surface();
        for (int program : new int[] {MAIN, SWEEP_ARC, TRAIL_ARC, TAB_CIRCLE}) {
            // Index 2 of uSpaceInfo is width over height, 1080 / 1920 = 0.5625, for all four ring
            // programs.
            assertEquals(1080 / 1920.0f, Device.uniform(program, "uSpaceInfo")[2], 1e-6f);
        }
    }

    @Test
    public void dragFadesAndGrowsTheMainLayerFadesTheLineInAndOutAndDrawsArcsAndParticles() {
        startEffect();
        dragTo(225);
        // Growth starts a quarter of the boundary, 75 px, into the drag and reaches 1.5 at the
        // diagonal. At 225 px it is 1 + 0.5 × 150 / 2127.9 ≈ 1.035.
        float scale = 1.0f + 0.5f * (225 - BOUNDARY / 4) / (DIAGONAL - BOUNDARY / 4);
        // Alpha drops by 0.7 over the boundary, so 1 − 0.7 × 225 / 300 = 0.475. The main layer's
        // radius is the sweep radius divided by that scale.
        assertEquals(1.0f - 0.7f * 225 / BOUNDARY, uniform(MAIN, "uAlpha"), 1e-5f);
        assertEquals(toWorld(288.99f) / scale, uniform(MAIN, "uRadius"), 1e-4f);
        assertTrue(Device.drawn(SWEEP_ARC) > 0 && Device.drawn(TRAIL_ARC) > 0);
        // Eleven particle vertices are drawn, and the line layer has no draw yet at 225 px.
        assertEquals(11, Device.drawn(PARTICLES));
        assertEquals(0, Device.draws(LINE));

        dragTo(270);
        // The test's 30 and 90 are the drag less 240. At 270 px the line alpha is (30 / 105) / 0.3
        // ≈ 0.95 while it fades in, and at 330 px it is fading out.
        assertEquals((30 / 105.0f) / 0.3f, uniform(LINE, "uAlpha"), 1e-4f);
        dragTo(330);
        assertEquals(1.0f - (0.2145f * 90 / 105 - 0.15f) / 0.1f, uniform(LINE, "uAlpha"), 1e-4f);
        dragTo(350);
        assertEquals(0, Device.draws(LINE));
        // Past the boundary the main alpha holds at 1 − 0.7 = 0.3 instead of 1 − 0.7 × 350 / 300 ≈
        // 0.18.
        assertEquals(0.3f, uniform(MAIN, "uAlpha"), 1e-5f);
    }

    @Test
    public void releaseBeyondBoundaryPlaysUnlockSoundExpandsToTheDiagonalAndHidesAll() {
        startEffect();
        SoundPool pool = Device.soundPool(renderer);
        // The unlock sound plays only once the pool reports it loaded, so the load is signalled
        // before the release.
        shadowOf(pool).notifyResourceLoaded(R.raw.vector_unlock, true);
        // 1360 is 400 px below the touch point, past the 300 px boundary.
        touch(ACTION_MOVE, 1360);
        touch(ACTION_UP, 1360);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.vector_unlock));

        Device.frames(renderer, 12);
        // The expansion runs 400 ms from the release with a squared ease. After 12 frames, 192 ms,
        // (192 / 400)² = 0.2304, so the radius is 400 + 0.2304 × 1802.9 ≈ 815 px.
        float progress = (192 / 400.0f) * (192 / 400.0f);
        assertEquals(toWorld(400 + progress * (DIAGONAL - 400)), uniform(SWEEP_ARC, "uRadius"), 1e-3f);
        Device.frames(renderer, 12);
        // At 384 ms the expansion is still running; the frame at 400 ms reports UNLOCK and then
        // draws nothing.
        assertFalse(heard.contains(AnimationType.UNLOCK));
        Device.frame(renderer);
        assertEquals(List.of("start", AnimationType.UNLOCK), heard);
        assertTrue(Device.Gl.draws.isEmpty());
        assertFalse(renderer.isVisible());
    }

    @Test
    public void releaseOnTheBoundaryCollapsesRingsThenFadesOnceTheHostHasDrawn() throws InterruptedException {
        startEffect();
        touch(ACTION_MOVE, 1260);
        touch(ACTION_UP, 1260);
        Device.frames(renderer, 10);
        // The release is at exactly 300 px, the boundary, and cancels. The drag eases back to 0
        // over 300 ms, and after 160 ms it is 300 × (1 − (160 / 300)²) ≈ 214.7 px.
        float drag = BOUNDARY * (1 - (160 / 300.0f) * (160 / 300.0f));
        assertEquals(toWorld(277.98f + (drag - 150) / 150 * 22.02f), uniform(SWEEP_ARC, "uRadius"), 1e-4f);
        Device.frames(renderer, 9);
        // By 304 ms the view has reported CANCEL and FADEOUT, and the listener's cancel follows.
        // The rings keep drawing until the host answers.
        assertEquals(List.of("start", AnimationType.CANCEL, AnimationType.FADEOUT, "cancel"), heard);
        assertTrue(Device.draws(SWEEP_ARC) > 0);

        // After the host has drawn, the lock screen image fades over 350 ms and everything hides.
        pending.onFinishDrawing();
        // The fade is waited for in real time here, not in Device.frame's clock steps.
        Thread.sleep(100);
        // Returns true because the fade asks for the next frame while it runs.
        assertTrue(Device.frame(renderer));
        assertEquals(0, Device.draws(SWEEP_ARC));
        assertTrue(uniform(MAIN, "uAlphaBG") < 0.8f);
        Thread.sleep(300);
        Device.frame(renderer);
        // Well over 350 ms after the host answered, the frame draws nothing at all.
        assertTrue(Device.Gl.draws.isEmpty());
    }

    @Test
    public void iconFromTheControllerAnchorsTheNextDragAndIsDrawnScaled() {
        VectorController controller = new VectorController();
        controller.attach(view, renderer);
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // This first icon, set before surface(), is not uploaded and leaves the x of uTouchPosInVS
        // at 0 for the drag that follows.
        controller.setIcon(icon, 200, 400);
        surface();
        touch(ACTION_DOWN, 960);
        Device.frame(renderer);
        assertEquals(-1, Device.uploadedTo(icon));
        assertEquals(0.0f, Device.uniform(MAIN, "uTouchPosInVS")[0], 0.0f);
        touch(ACTION_UP, 960);

        // Set again once the surface exists, the icon takes effect on the next touch down.
        controller.setIcon(icon, 200, 400);
        touch(ACTION_DOWN, 960);
        Device.frame(renderer);
        assertEquals(Device.boundTexture(ICON), Device.uploadedTo(icon));
        // The expected value is the icon at (200, 400) taken from (540, 960) with y flipped. That
        // is (200 − 540, 960 − 400) px, or (−3.4, 5.6) world units.
        assertEquals(toWorld(200 - 540), Device.uniform(MAIN, "uTouchPosInVS")[0], 1e-5f);
        assertEquals(toWorld(960 - 400), Device.uniform(MAIN, "uTouchPosInVS")[1], 1e-5f);
        // The drag is measured from the icon, and the icon's background grows with it.
        float unscaled = Device.uniform(BACKGROUND, "uMVPMatrix")[0];
        dragTo(10);
        // The finger ends at (540, 970), hypot(340, 570) ≈ 663.7 px from the icon, so the
        // background scales by 1 + 0.1 × 663.7 ≈ 67.4.
        float scale = 1 + 0.1f * (float) Math.hypot(540 - 200, 970 - 400);
        assertEquals(scale * unscaled, Device.uniform(BACKGROUND, "uMVPMatrix")[0], 1e-4f);
    }

    @Test
    public void lockScreenImageIsUploadedIntoTheMainLayerOnTheNextFrame() {
        surface();
        Bitmap image = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888);
        renderer.setLockScreenImage(image);
        // The upload waits for the next frame; setting the image only requests that frame.
        assertEquals(-1, Device.uploadedTo(image));
        assertTrue(Device.renderRequested());
        Device.frame(renderer);
        assertEquals(Device.boundTexture(MAIN), Device.uploadedTo(image));
    }

    @Test
    public void hoverDrivesTheSameDragAsTouch() {
        surface();
        // Hover enter, move and exit play the parts of down, move and up.
        view.onHoverEvent(MotionEvent.obtain(0, 0, ACTION_HOVER_ENTER, 540, 960, 0));
        assertTrue(shadowOf(Device.soundPool(renderer)).wasResourcePlayed(R.raw.vector_touchdown));
        Device.frames(renderer, 3);
        pending.onFinishDrawing();
        view.onHoverEvent(MotionEvent.obtain(0, 0, ACTION_HOVER_MOVE, 540, 1360, 0));
        view.onHoverEvent(MotionEvent.obtain(0, 0, ACTION_HOVER_EXIT, 540, 1360, 0));
        // 25 frames, 400 ms, is the length of the unlock expansion seen in the release test.
        Device.frames(renderer, 25);
        assertEquals(List.of("start", AnimationType.UNLOCK), heard);
    }

    @Test
    public void lockScreenSoundsOffPlayNothing() {
        // With this system setting at 0, neither the touch-down nor the unlock sound is played.
        Settings.System.putInt(context.getContentResolver(), "lockscreen_sounds_enabled", 0);
        startEffect();
        SoundPool pool = Device.soundPool(renderer);
        shadowOf(pool).notifyResourceLoaded(R.raw.vector_unlock, true);
        touch(ACTION_UP, 1360);
        assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.vector_touchdown).isEmpty());
        assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.vector_unlock).isEmpty());
    }

    @Test
    public void unlockSoundWaitsForItsLoad() {
        LockSoundPlayer player = new LockSoundPlayer(context);
        SoundPool pool = ReflectionHelpers.getField(player, "soundPool");
        // Sound 1 is the unlock sound; before its load is reported, the call plays nothing.
        player.playSound(1);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.vector_unlock));
        shadowOf(pool).notifyResourceLoaded(R.raw.vector_unlock, true);
        player.playSound(1);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.vector_unlock));
    }

    @Test
    public void detachingTheViewReleasesSoundsAndTheNextSurfaceLoadsThemAgain() {
        surface();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
        assertNull(Device.soundPool(renderer));
        renderer.onSurfaceChanged(null, 1080, 1920);
        touch(ACTION_DOWN, 960);
        assertTrue(shadowOf(Device.soundPool(renderer)).wasResourcePlayed(R.raw.vector_touchdown));
    }

    @Test
    public void controllerForwardsToTheViewUntilReleasedAndReportsReadiness() {
        VectorController controller = new VectorController();
        // With nothing attached, the controller reports ready.
        assertTrue(controller.isReady());
        controller.attach(view, renderer);
        controller.scale(2, 0, 0);
        assertTrue(Device.renderRequested());
        // hideAll makes the attached controller report not ready.
        renderer.hideAll();
        assertFalse(controller.isReady());

        controller.release();
        // Cleared so that the next check sees only requests made after release.
        Device.GlThread.renderRequested = false;
        controller.rotate(90, 0, 0);
        controller.pan(1, 1, 1);
        assertFalse(Device.renderRequested());
        assertTrue(controller.isReady());
    }

    @Test
    public void controllerTakesOnlyTheVectorViewAndRenderer() {
        VectorController controller = new VectorController();
        // attach casts its arguments, so anything but VectorView and VectorRenderer throws
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> controller.attach(new View(context), renderer));
        GLSurfaceView.Renderer other = new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        };
        assertThrows(ClassCastException.class, () -> controller.attach(view, other));
    }
}
