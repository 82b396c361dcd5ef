/*
 * Declares the host callback through which the effect reports animation ends.
 */
package com.obvalix.common.gesture;

import com.obvalix.common.effect.EffectState;

/** The host's listener, handed to the view; it hears how the effect's animations end. */
public interface GestureListener {
    void startSolidCircleAnim(EffectState.AnimationType type);
}
