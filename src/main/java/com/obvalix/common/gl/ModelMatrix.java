/*
 * Wraps a 4 x 4 matrix built up from translate, rotate and scale calls.
 */
package com.obvalix.common.gl;

import android.opengl.Matrix;

/** A layer's model matrix; each call applies after the ones before it. Angles are in degrees. */
public class ModelMatrix {
    private final float[] matrix = new float[16];

    public ModelMatrix() {
        setIdentity();
    }

    public void setIdentity() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void translate(float x, float y, float z) {
        // Each call multiplies on the right, so the last one acts on vertices first: translate
        // then scale means scale first, then move.
        Matrix.translateM(matrix, 0, x, y, z);
    }

    public void rotate(float degrees, float x, float y, float z) {
        Matrix.rotateM(matrix, 0, degrees, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(matrix, 0, x, y, z);
    }

    public float[] get() {
        // The live array, not a copy; later calls change what the caller holds.
        return matrix;
    }
}
