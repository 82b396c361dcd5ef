/*
 * Sets up a translucent GLES 2 surface whose frames are drawn only on request, and routes its
 * touches to a BaseRenderer.
 */
package com.obvalix.common.gesture;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.obvalix.common.effect.renderer.BaseRenderer;

/**
 * A translucent OpenGL ES 2 surface over the lock screen, drawn when its renderer asks. Touches go
 * to the renderer.
 */
public class GestureSurfaceView extends GLSurfaceView {
    protected BaseRenderer renderer = null;
    private final GestureListener gestureListener;

    public GestureSurfaceView(Context context, GestureListener gestureListener) {
        super(context);
        this.gestureListener = gestureListener;
        setEGLContextClientVersion(2);
        // RGBA at 8 bits each, a 16-bit depth buffer and no stencil; the alpha channel and the
        // translucent holder let the lock screen show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /** Takes a BaseRenderer. */
    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        // Any other Renderer throws ClassCastException here, after super has already taken it.
        this.renderer = (BaseRenderer) renderer;
        this.renderer.setView(this, gestureListener);
        // GLSurfaceView accepts a render mode only once a renderer is set, so this must follow
        // super.setRenderer.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (renderer == null) {
            return false;
        }
        // handleTouch runs only when onMotionEvent declined the event.
        return renderer.onMotionEvent(event) || renderer.handleTouch(event.getActionMasked(), event);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (renderer != null) {
            // The renderer learns the surface is gone before super stops the GL thread.
            renderer.onDestroy();
        }
        super.onDetachedFromWindow();
    }

    /** Gestures for subclasses; each returns whether it was handled. */
    public boolean scale(float distance, float x1, float y1) {
        return false;
    }

    public boolean rotate(float degree, float x1, float y1) {
        return false;
    }

    public void pan(float dx, float dy, float dt) {
    }
}
