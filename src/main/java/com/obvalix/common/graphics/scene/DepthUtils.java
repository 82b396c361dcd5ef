/*
 * Turns a camera distance into a z coordinate by negating it, so 2.5 becomes -2.5.
 */
package com.obvalix.common.graphics.scene;

public final class DepthUtils {
    private DepthUtils() {
    }

    /** A layer's camera distance as its z: farther from the eye, behind the z = 0 layers. */
    public static float toDepth(float cameraDistance) {
        return -cameraDistance;
    }
}
