/*
 * Receives each value of a FloatAnimator and, once, its end.
 */
package com.obvalix.common.gl;

public interface FloatAnimatorListener {
    void onAnimationUpdate(AnimationStep step);

    /** Called once, after the update that reached the end value. */
    void onAnimationEnd();
}
