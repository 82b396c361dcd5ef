/*
 * Interpolates one float over SystemClock uptime, after an optional delay, and pushes each value
 * to its listener.
 */
package com.obvalix.common.gl;

import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/** Animates one float, advanced by update() once a frame. */
public class FloatAnimator {
    private final FloatAnimatorListener listener;
    /**
     * Reused on every update, so listeners should copy current rather than keep the object.
     */
    private final AnimationStep step = new AnimationStep();
    private Interpolator interpolator = new LinearInterpolator();
    private long delay = 0;
    private long duration = 0;
    private long startTime = 0;
    private float from = 0.0f;
    private float to = 0.0f;
    private boolean running = false;

    public FloatAnimator(FloatAnimatorListener listener) {
        this.listener = listener;
    }

    public void setTiming(long delay, long duration) {
        this.delay = delay;
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start(float from, float to) {
        this.from = from;
        this.to = to;
        // Restarting while running just resets the clock and the end points.
        startTime = SystemClock.uptimeMillis();
        running = true;
    }

    /** Stops without calling onAnimationEnd. */
    public void stop() {
        running = false;
    }

    public boolean isFinished() {
        return !running;
    }

    /** Reports the current value; returns true while running, the frame that ends it included. */
    public boolean update() {
        if (!running) {
            return false;
        }
        // Example: with delay 100 and duration 200, 200 ms after start gives elapsed 100 and
        // fraction 0.5, so a linear run from 0 to 100 reports 50.
        long elapsed = SystemClock.uptimeMillis() - startTime - delay;
        if (elapsed < 0) {
            // Still inside the delay: no value yet, but the animation counts as running.
            return true;
        }
        // A zero duration jumps straight to the end value on the first update after the delay.
        float fraction = duration > 0 ? Math.min(1.0f, (float) elapsed / duration) : 1.0f;
        step.current = from + (to - from) * interpolator.getInterpolation(fraction);
        listener.onAnimationUpdate(step);
        if (fraction >= 1.0f) {
            // Cleared before the end callback, so onAnimationEnd may start it again.
            running = false;
            listener.onAnimationEnd();
        }
        return true;
    }
}
