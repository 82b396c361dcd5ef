/*
 * Contract the lock screen drives an effect through: bind a view and renderer, release them, check
 * readiness, pass an icon with the screen size, and forward scale, rotate and pan gestures.
 */
package com.obvalix.common.widget;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

/** The lock screen's handle on an effect's view and renderer. */
public interface SurfaceController {
    void attach(View view, GLSurfaceView.Renderer renderer);

    void release();

    boolean isReady();

    void setIcon(Bitmap bitmap, float screenWidth, float screenHeight);

    void scale(float distance, float x1, float y1);

    void rotate(float degree, float x1, float y1);

    void pan(float dx, float dy, float dt);
}
