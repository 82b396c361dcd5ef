/*
 * Forwards scale, rotate, pan and icon calls to an attached VectorView and reports readiness from
 * an attached VectorRenderer. attach must run before any call has an effect; until then, and after
 * release, the view calls do nothing.
 */
package com.obvalix.vector.control;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.widget.SurfaceController;
import com.obvalix.vector.render.VectorRenderer;
import com.obvalix.vector.render.VectorView;

public class VectorController implements SurfaceController {
	private VectorRenderer renderer = null;
	private VectorView view = null;

	@Override
	public void release() {
		// Clearing both fields makes later gesture calls no-ops and makes isReady report true.
		renderer = null;
		view = null;
	}

	@Override
	public void scale(float distance, float x1, float y1) {
		if(view != null)
			view.scale(distance, x1, y1);
	}

	@Override
	public void setIcon(Bitmap bitmap, float screenWidth, float screenHeight) {
		if(view != null)
			view.setIcon(bitmap, screenWidth, screenHeight);
	}

	@Override
	public void attach(View view, GLSurfaceView.Renderer renderer) {
		// Both casts throw ClassCastException if the arguments are not a VectorView and a
		// VectorRenderer.
		this.view = (VectorView) view;
		this.renderer = (VectorRenderer)renderer;
	}

	@Override
	public void rotate(float degree, float x1, float y1) {
		if(view != null)
			view.rotate(degree, x1, y1);
	}

	// Without an attached renderer this reports true.
	@Override
	public boolean isReady() {
		return renderer != null ? renderer.isVisible() : true;
	}

	@Override
	public void pan(float dx, float dy, float dt) {
		if(view != null)
			view.pan(dx, dy, dt);
	}
}
