/*
 * Carries the animated value; FloatAnimator reuses one instance per animator.
 */
package com.obvalix.common.gl;

/** What a FloatAnimator reports on each update. */
public class AnimationStep {
    public float current;
}
