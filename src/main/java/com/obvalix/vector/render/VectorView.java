/*
 * A gesture surface view that passes icon, scale, rotate, pan and hover input to its inherited
 * renderer, requesting a redraw after each change except hover. Each method does nothing when no
 * renderer is set, and scale and rotate return whether the call reached the renderer.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.common.gesture.GestureListener;
import com.obvalix.common.gesture.GestureSurfaceView;
import com.xlocker.core.sdk.LogUtil;

public class VectorView extends GestureSurfaceView {
	public VectorView(Context context, GestureListener gestureListener) {
		super(context, gestureListener);
	}

	public void setIcon(Bitmap bitmap, float screenWidth, float screenHeight) {
		if(renderer != null) {
			((VectorRenderer)renderer).setIcon(bitmap, screenWidth, screenHeight);
			requestRender();
		} else {
			LogUtil.e("quilt VectorView", "setIcon() mRenderer is null");
		}
	}

	@Override
	public boolean scale(float distance, float x1, float y1) {
		boolean result = false;
		if(renderer != null) {
			renderer.scale(distance, x1, y1);
			requestRender();
			// True only when the scale was passed on; false when no renderer is set.
			result = true;
		}
		return result;
	}

	@Override
	public boolean rotate(float degree, float x1, float y1) {
		boolean result = false;
		if(renderer != null) {
			renderer.rotate(degree, x1, y1);
			requestRender();
			result = true;
		}
		return result;
	}

	@Override
	public void pan(float dx, float dy, float dt) {
		if(renderer != null) {
			renderer.pan(dx, dy, dt);
			requestRender();
		}
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		if(renderer != null) {
			// The renderer's result is returned directly, and no redraw is requested for hover
			// input.
			return renderer.handleHoverEvent(event);
		}
		return false;
	}
}
