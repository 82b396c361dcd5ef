/*
 * Groups the AnimationType values an effect reports to its host.
 */
package com.obvalix.common.effect;

public class EffectState {
    /** What the effect tells the host when an animation ends. */
    public enum AnimationType { UNLOCK, CANCEL, FADEOUT }
}
