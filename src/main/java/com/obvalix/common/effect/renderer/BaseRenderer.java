/*
 * Base for the effect renderers: it turns GLSurfaceView's renderer calls into abstract hooks
 * without GL10, and it maps touch and hover events onto touch down, move and up. The view hands
 * over itself and the host's listener through setView(). Until then, queueEvent and requestRender
 * do nothing and startSolidCircleAnim reaches no one. It also keeps two flags that subclasses can
 * read: whether a surface exists and whether the effect should be visible.
 */
package com.obvalix.common.effect.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.obvalix.common.effect.EffectState;
import com.obvalix.common.gesture.GestureListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer set on a GestureSurfaceView. The view's GL thread calls the three renderer calls, which
 * go on to the abstract ones; touches arrive on the UI thread and reach the GL thread through
 * queueEvent.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    protected Context context;
    /**
     * Null until setView; every call that uses it checks first.
     */
    private GLSurfaceView view = null;
    private GestureListener gestureListener = null;
    private boolean surfaceCreated = false;
    private boolean visible = true;

    public BaseRenderer(Context context) {
        this.context = context;
    }

    /** Called by the view this renderer is set on; the listener is the host's. */
    public void setView(GLSurfaceView view, GestureListener gestureListener) {
        this.view = view;
        this.gestureListener = gestureListener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The subclass builds its GL objects before the flag is set and before initRenderer resets
        // state, so initRenderer can rely on both.
        onSurfaceCreated(config);
        surfaceCreated = true;
        initRenderer();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        onDrawFrame();
    }

    public abstract void onSurfaceCreated(EGLConfig config);

    public abstract void onSurfaceChanged(int width, int height);

    public abstract void onDrawFrame();

    /** Resets the effect's state each time a surface is created. */
    public abstract void initRenderer();

    public abstract boolean onTouchDown(float x, float y, float pressure);

    public abstract boolean onTouchMove(float x, float y, float pressure);

    public abstract void onTouchUp(float x, float y, float pressure);

    /** Takes a touch event before touch down, move and up do; true when it used it. */
    public abstract boolean onMotionEvent(MotionEvent event);

    public boolean isSurfaceCreated() {
        return surfaceCreated;
    }

    public void queueEvent(Runnable event) {
        // Before setView the runnable is dropped, not run.
        if (view != null) {
            view.queueEvent(event);
        }
    }

    public void requestRender() {
        if (view != null) {
            view.requestRender();
        }
    }

    public void hideAll() {
        // Only clears the flag; subclasses decide what hidden means when they read isVisible().
        visible = false;
    }

    public void onDragStarted() {
        visible = true;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The view is gone, and its surface with it. */
    public void onDestroy() {
        // Stays false until the next onSurfaceCreated.
        surfaceCreated = false;
    }

    /** The image is uploaded by the subclass on the GL thread; a frame must follow to do it. */
    public void applyLockScreenImage(Bitmap bitmap) {
        // This base only asks for a frame; the bitmap is for subclasses that override it.
        requestRender();
    }

    public void startSolidCircleAnim(EffectState.AnimationType type) {
        // Dropped when the view gave no listener.
        if (gestureListener != null) {
            gestureListener.startSolidCircleAnim(type);
        }
    }

    /** Touch down, move or up from an event's position; up and cancel both end the drag. */
    public boolean handleTouch(int action, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        // Masked actions only; a second finger's pointer down and up fall to default and report
        // false.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(x, y, pressure);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(x, y, pressure);
            case MotionEvent.ACTION_UP:
            // Cancel ends the drag as up does, so an interrupted gesture still runs the release
            // logic.
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(x, y, pressure);
                return true;
            default:
                // False lets GestureSurfaceView report the event as unhandled.
                return false;
        }
    }

    /** With explore-by-touch, hover enter, move and exit drive the same drag as a touch. */
    public boolean handleHoverEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                // The hover event's own position is used, just as for a touch.
                return handleTouch(MotionEvent.ACTION_DOWN, event);
            case MotionEvent.ACTION_HOVER_MOVE:
                return handleTouch(MotionEvent.ACTION_MOVE, event);
            case MotionEvent.ACTION_HOVER_EXIT:
                return handleTouch(MotionEvent.ACTION_UP, event);
            default:
                return false;
        }
    }

    /** Gesture hooks for effects that scale, rotate or pan. */
    public void scale(float distance, float x1, float y1) {
    }

    public void rotate(float degree, float x1, float y1) {
    }

    public void pan(float dx, float dy, float dt) {
    }
}
