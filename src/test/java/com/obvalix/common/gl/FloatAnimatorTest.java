/*
 * Checks FloatAnimator's timing against Robolectric's clock. It covers a start delay, a duration
 * mapped through an interpolator, a single end callback, and stop() finishing without that
 * callback. It also checks that GlUtils.normalize clamps to the 0 to 1 range.
 */
package com.obvalix.common.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.animation.AccelerateInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatAnimatorTest {
    private final List<Float> values = new ArrayList<>();
    private int ends = 0;
    /**
     * The listener records each reported value and counts end callbacks, which the tests assert
     * on.
     */
    private final FloatAnimator animator = new FloatAnimator(new FloatAnimatorListener() {
        @Override
        public void onAnimationUpdate(AnimationStep step) {
            values.add(step.current);
        }

        @Override
        public void onAnimationEnd() {
            ends++;
        }
    });

    /**
     * Moves Robolectric's system clock, the only time source these tests advance.
     */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void waitsForItsDelayThenRunsItsDurationThroughTheInterpolatorAndEndsOnce() {
        assertTrue(animator.isFinished());
        animator.setTiming(100, 200);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start(10, 20);
        // At 50 ms the 100 ms delay is still running: update() reports the animator active but
        // reports no value.
        advance(50);
        assertTrue(animator.update());
        assertEquals(List.of(), values);
        assertFalse(animator.isFinished());

        // At 200 ms the animation is 100 ms into its 200, a fraction of 0.5.
        // AccelerateInterpolator squares this to 0.25, so the value is 10 + 0.25 × 10 = 12.5.
        advance(150);
        assertTrue(animator.update());
        assertEquals(12.5f, values.get(0), 1e-5f);
        assertEquals(0, ends);

        // At 300 ms the duration is over: the end value 20 is reported exactly and onAnimationEnd
        // fires once. Later updates return false without firing it again.
        advance(100);
        assertTrue(animator.update());
        assertEquals(20.0f, values.get(1), 0.0f);
        assertEquals(1, ends);
        assertTrue(animator.isFinished());
        assertFalse(animator.update());
        assertEquals(1, ends);
    }

    @Test
    public void stopEndsWithoutTheEndCallback() {
        animator.setTiming(0, 100);
        animator.start(0, 1);
        advance(50);
        animator.update();
        animator.stop();
        assertTrue(animator.isFinished());
        advance(100);
        assertFalse(animator.update());
        assertEquals(1, values.size());
        assertEquals(0, ends);
    }

    @Test
    public void normalizeClampsToZeroAndOne() {
        // The arguments are normalize(min, max, value): (150 − 100) / (300 − 100) = 0.25, and 50
        // and 400 clamp to 0 and 1.
        assertEquals(0.0f, GlUtils.normalize(100, 300, 50), 0.0f);
        assertEquals(0.25f, GlUtils.normalize(100, 300, 150), 0.0f);
        assertEquals(1.0f, GlUtils.normalize(100, 300, 400), 0.0f);
    }
}
