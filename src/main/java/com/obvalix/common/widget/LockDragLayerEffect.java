/*
 * Declares the callback an effect hands its host to learn the host has drawn.
 */
package com.obvalix.common.widget;

public interface LockDragLayerEffect {
    /** Handed to the host with an effect's start or cancel; the host calls it once it has drawn. */
    interface DrawCallback {
        void onFinishDrawing();
    }
}
