/*
 * Draws an OpenGL lock-screen drag effect: a ring opens around the touch point as the finger moves
 * away, then either flies outward to unlock or collapses back. Touch callbacks queue startDrag,
 * moveDrag and finishDrag, which share the drag origin and dragDistance. Three FloatAnimators
 * (intro, unlock, cancel) feed values into the same layer setters each frame through
 * checkAnimators. onDrawFrame first announces the effect start, uploads pending bitmaps and
 * advances the background fade-out, then renders every layer in a fixed order. The EffectListener
 * is told when a drag starts and when a cancel collapse has finished.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.effect.EffectState;
import com.obvalix.common.effect.renderer.BaseRenderer;
import com.obvalix.common.gl.AnimationStep;
import com.obvalix.common.gl.FloatAnimator;
import com.obvalix.common.gl.FloatAnimatorListener;
import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.gl.GlUtils;
import com.obvalix.common.gl.IconLayer;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.vector.R;
import com.xlocker.core.sdk.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;

public class VectorRenderer extends BaseRenderer {
  /**
   * Two states for the post-cancel fade: AS_FADEOUT runs the 350 ms background fade in
   * updateUnlockAnimation, and AS_NO_ANIM leaves it idle.
   */
  private interface AnimState {
    int AS_FADEOUT = 1;
    int AS_NO_ANIM = 0;
  }

  /**
   * Drives a release past the boundary: dragDistance runs from the release distance out to the
   * screen diagonal, pushing the ring layers beyond the screen edge.
   */
  private class UnlockAnimationListener implements FloatAnimatorListener {
    @Override
    public void onAnimationEnd() {
      // Resets all drag values, starts the base class's UNLOCK solid-circle animation and hides
      // every layer.
      ringRadius = 0.0F;
      ringOffset = 0.0F;
      dragDistance = 0.0F;
      setLayerTranslation(ringRadius);
      setLayerOffset(ringOffset);
      startSolidCircleAnim(EffectState.AnimationType.UNLOCK);
      hideAll();
    }

    @Override
    public void onAnimationUpdate(AnimationStep value) {
      dragDistance = value.current;
      setLayerAlpha(dragDistance);
      applyPulse();
      // Past the boundary the inner edge trails at half the extra distance; with boundaryRingSize
      // 100 and dragDistance 300 it sits at 200.
      float layerOffset = (boundaryRingSize + (dragDistance - boundaryRingSize) * 0.5F);
      setLayerTranslation(dragDistance);
      setLayerOffset(layerOffset);
      updateCircleScale();
      // With boundaryRingSize 100 and the intro finished, computeOuterOffset returns 100 here, so
      // updateScale scales the background sprite to 26.
      ringRadius = computeOuterOffset();
      updateScale();
      // The background sprite is hidden once the distance exceeds eight boundary radii.
      if (dragDistance > 8 * boundaryRingSize) {
        backgroundLayer.hide();
      }
    }
  }

  /**
   * Intro played for 680 ms after touch-down. Its progress runs from 0 to 1, growing the mesh
   * circle and the tab lines while the ring layers stay hidden; moveDrag stops it early once the
   * finger has travelled half of minRingSize.
   */
  private class DragAnimationListener implements FloatAnimatorListener {
    @Override
    public void onAnimationEnd() {
      // At the end the intro layers give way to the sweep arc and the trail arc.
      meshLayer.hide();
      tabLineGroup.hide();
      rippleLayer.hide();
      lineLayer.hide();
      shapeLayer.show();
      glowLayer.show();
    }

    @Override
    public void onAnimationUpdate(AnimationStep value) {
      final float progress = value.current;
      // The mesh circle ends at 1.3 times minRingSize, e.g. 26 for a minRingSize of 20.
      meshLayer.setRadius(1.3F * (minRingSize * progress));
      tabLineGroup.setProgress(progress);
      // The ring layers are hidden and both radii are held at zero on every step. This matches
      // computeOuterOffset and computeInnerOffset, which also return zero until this animator
      // finishes.
      shapeLayer.hide();
      glowLayer.hide();
      lineLayer.hide();
      rippleLayer.hide();
      ringRadius = 0.0F;
      ringOffset = 0.0F;
    }
  }

  /**
   * Shrinks the ring back after a short release: dragDistance runs from the release distance to 0,
   * reusing the same radius formulas as a live drag.
   */
  private class CancelAnimationListener implements FloatAnimatorListener {
    @Override
    public void onAnimationEnd() {
      ringRadius = 0.0F;
      ringOffset = 0.0F;
      setLayerTranslation(ringRadius);
      setLayerOffset(ringOffset);
      // The base class's CANCEL and FADEOUT solid-circle animations are started together.
      startSolidCircleAnim(EffectState.AnimationType.CANCEL);
      startSolidCircleAnim(EffectState.AnimationType.FADEOUT);
      // unlocking is true here only if a new touch-down has arrived meanwhile; in that case the
      // cancel hand-off is skipped so the new drag is not hidden. It is checked again inside the
      // callback because the listener may answer later.
      if (!unlocking) {
        effectListener.onEffectCancel(new LockDragLayerEffect.DrawCallback() {
          @Override
          public void onFinishDrawing() {
            if (!unlocking) {
              LogUtil.i("VectorRenderer", "onFinishDrawing, hideAll");
              hideLayers();
              // Starts the 350 ms background fade that updateUnlockAnimation advances; mainLayer
              // stays visible because hideLayers leaves it alone.
              setAnimState(AnimState.AS_FADEOUT);
              animStartTime = System.currentTimeMillis();
              requestRender();
            }
          }
        });
      }
    }

    @Override
    public void onAnimationUpdate(AnimationStep value) {
      dragDistance = value.current;
      setLayerAlpha(dragDistance);
      ringRadius = computeOuterOffset();
      ringOffset = computeInnerOffset();
      setLayerTranslation(ringRadius);
      setLayerOffset(ringOffset);
      applyPulse();
      updateCircleScale();
    }
  }

  /**
   * Every animator here is stepped once per frame by checkAnimators, in the order unlock, cancel,
   * intro.
   */
  private List<FloatAnimator> animators;
  private AccelerateDecelerateInterpolator decelerateInterpolator = new AccelerateDecelerateInterpolator();
  private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
  private int animState;
  /**
   * Wall-clock start of the fade-out, in milliseconds.
   */
  private long animStartTime;
  private Bitmap lockScreenImage = null;
  /**
   * Drag distance that separates unlock from cancel; it is also the full radius of the ring.
   */
  private float boundaryRingSize = 0;
  private FloatAnimator cancelAnimator = null;
  private FloatAnimatorListener cancelListener = new CancelAnimationListener();
  private TextureRingRenderer mainLayer;
  private SweepArc shapeLayer = null;
  private TrailArc glowLayer = null;
  private FloatAnimator dragAnimator = null;
  private FloatAnimatorListener dragListener = new DragAnimationListener();
  private EffectListener effectListener;
  /**
   * Origin of the current drag: either the touch point or the icon position given to setIcon.
   */
  private float touchDownX = 0.0F;
  private float touchDownY = 0.0F;
  /**
   * Set to 0.8 times boundaryRingSize; below this distance the line ring is hidden.
   */
  private float shrinkThreshold = 0.0F;
  private float iconX = 0.0F;
  private float iconY = 0.0F;
  /**
   * Inner radius given to the ring layers while dragging within the boundary.
   */
  private float ringOffset = 0.0F;
  /**
   * Makes the next drag start at the icon position; it is cleared on release and by initRenderer.
   */
  private boolean iconSet = false;
  private boolean lockImagePending = false;
  private boolean hasLockImage = false;
  private float lineHeight = 0.0F;
  private float lineWidth = 0.0F;
  /**
   * Added line-ring scale at which the ring starts fading out.
   */
  private float ringRatioLimit = 0.15F;
  private float ringFadeStart = 0.0F;
  private TouchRipple lineLayer = null;
  /**
   * Base scale of the line ring; updateCircleScale adds up to 0.2145 to it, reaching 0.96.
   */
  private float baseScale = 0.7455F;
  /**
   * Screen diagonal set in onSurfaceChanged; it is the unlock animation's end value and the upper
   * bound of the pulse.
   */
  private float maxDragDistance = 0.0F;
  private float minRingSize = 0.0F;
  /**
   * Outer radius of the ring while dragging within the boundary.
   */
  private float ringRadius = 0.0F;
  /**
   * Set by the listener's onFinishDrawing after onEffectStart; until then onDrawFrame zeroes the
   * ring radii every frame.
   */
  private boolean unlocked;
  /**
   * True from touch-down until updateUnlockDelay has notified the listener.
   */
  private boolean unlocking;
  private Random random = new Random();
  private QuadSprite backgroundLayer = null;
  private ParticleBurst rippleLayer = null;
  private LockSoundPlayer soundPlayer = null;
  private TouchRippleRenderer meshLayer = null;
  private float tabLineHeight = 0.0F;
  private float tabLineWidth = 0.0F;
  private TabLineGroup tabLineGroup = null;
  /**
   * Distance from the drag origin to the finger, or the value an animator is currently running.
   */
  private float dragDistance = 0.0F;
  private FloatAnimator unlockAnimator = null;
  private FloatAnimatorListener unlockListener =  new UnlockAnimationListener();

  /**
   * Frames counted by updateUnlockDelay since touch-down.
   */
  private int unlockFrames;
  /**
   * Set by setIcon and consumed during the next frame by applyPendingUpdates.
   */
  private boolean iconPending;
  private Bitmap iconBitmap;
  private IconLayer iconLayer;

  public VectorRenderer(Context context, float minRingSize, float aRingBoundaryRadius) {
    super(context);

    this.animators = new ArrayList<>();

    this.unlocked = false;
    this.unlocking = false;
    this.iconPending = false;
    this.context = context;
    this.soundPlayer = new LockSoundPlayer(context);
    this.minRingSize = minRingSize;
    this.boundaryRingSize = aRingBoundaryRadius;
    Log.d("quilt VectorRenderer", "VectorRenderer() mMinRinSize=" + this.minRingSize + " mBoundaryRingSize=" + this.boundaryRingSize + " dpi=" + this.context.getResources().getDisplayMetrics().density);
    // With a boundary of 100, the line ring appears from a distance of 80.
    this.shrinkThreshold = (0.8F * this.boundaryRingSize);
    // The layers must exist before setRingRadius and setLayerRadius, which write into them.
    createLayers(context);
    createAnimators();
    setRingRadius(this.boundaryRingSize);
    setLayerRadius(this.minRingSize);
    Log.d("quilt lockscreen VectorRenderer", "VectorRenderer created");
  }

  /**
   * Within the boundary the layers follow the eased radii. Beyond it the outer edge follows the
   * finger and the inner edge lags at half the extra distance: a boundary of 100 and a distance of
   * 140 give 140 and 120.
   */
  private void updateDragOffsets() {
    this.ringRadius = computeOuterOffset();
    this.ringOffset = computeInnerOffset();

    float layerOffset;
    if (this.dragDistance <= this.boundaryRingSize) {
      setLayerTranslation(this.ringRadius);
      setLayerOffset(this.ringOffset);
      return;
    } else {
      layerOffset = this.boundaryRingSize + 0.5F * (this.dragDistance - this.boundaryRingSize);
    }
    setLayerTranslation(this.dragDistance);
    setLayerOffset(layerOffset);
  }

  private void applyDragEffects() {
    applyShrink();
    applyPulse();
  }

  /**
   * Advances only the post-cancel fade. After 175 ms the background alpha is 0.5; past 350 ms the
   * state resets and every layer is hidden. Frames keep being requested until then.
   */
  private void updateUnlockAnimation() {
    long now = System.currentTimeMillis();

    switch (this.animState) {
      default:
        break;
      case AnimState.AS_FADEOUT:
        float progress = (now - this.animStartTime) / 350.0F;
        if (progress <= 1.0F) {
          this.mainLayer.setBackgroundAlpha(1.0F - progress);
        }
        else {
          setAnimState(AnimState.AS_NO_ANIM);
          hideAll();
        }
        requestRender();
        break;
    }
  }

  /**
   * Boundary radius given to the ring, the burst spread and both arcs; it is set once, from the
   * constructor.
   */
  private void setRingRadius(float aRingBoundaryRadius) {
    this.mainLayer.setBoundaryRadius(aRingBoundaryRadius);
    this.rippleLayer.setSpread(aRingBoundaryRadius);
    this.shapeLayer.setRadius(aRingBoundaryRadius);
    this.glowLayer.setRadius(aRingBoundaryRadius);
  }

  /**
   * Runs on touch-down: resets every drag value, sets unlocking so that updateUnlockDelay
   * announces the start three frames later, and starts the 680 ms intro.
   */
  private void startDrag(float x, float y) {
    this.unlocking = true;
    this.meshLayer.show();
    this.tabLineGroup.reset();
    this.mainLayer.show();
    this.shapeLayer.show();
    this.glowLayer.show();
    this.lineLayer.hide();
    this.backgroundLayer.hide();
    this.iconLayer.hide();
    onDragStarted();
    this.soundPlayer.playSound(0);
    setAnimState(AnimState.AS_NO_ANIM);
    this.backgroundLayer.setScale(1.0F, 1.0F, 1.0F);
    // When an icon has been set, the drag is anchored at the icon and its sprites are shown,
    // whatever the touch point.
    if (!this.iconSet) {
      this.touchDownX = x;
      this.touchDownY = y;
    } else {
      this.touchDownX = this.iconX;
      this.touchDownY = this.iconY;
      this.backgroundLayer.show();
      this.iconLayer.show();
    }
    setLayerPosition(this.touchDownX, this.touchDownY);
    this.ringRadius = 0.0F;
    this.ringOffset = 0.0F;
    this.dragDistance = 0.0F;
    setLayerTranslation(0.0F);
    setLayerOffset(0.0F);
    setLayerAlpha(0.0F);
    this.meshLayer.setRadius(0.0F);
    this.mainLayer.setBackgroundAlpha(1.0F);
    this.mainLayer.setScale(1.0F);
    // Stopping the cancel animator keeps an unfinished collapse from overwriting the new drag's
    // values.
    this.cancelAnimator.stop();
    this.dragAnimator.setTiming(0L, 680L);
    this.dragAnimator.setInterpolator(this.decelerateInterpolator);
    this.dragAnimator.start(0.0F, 1.0F);
    // Colours are chosen again for each drag, from one of four palette rows.
    pickRandomColors();
  }

  private void setAnimState(int aAnimState) {
   this.animState = aAnimState;
  }

  private void createLayers(Context context) {
    mainLayer = new TextureRingRenderer(context, true, false, GlLayer.BlendMode.TRANPARENT);
    shapeLayer = new SweepArc(context, false, false, GlLayer.BlendMode.TRANPARENT);
    glowLayer = new TrailArc(context, false, false, GlLayer.BlendMode.TRANPARENT);
    lineLayer = new TouchRipple(context, true, false, GlLayer.BlendMode.TRANPARENT);
    rippleLayer = new ParticleBurst(context, false, false, GlLayer.BlendMode.TRANPARENT);
    backgroundLayer = new QuadSprite(context, true, false, GlLayer.BlendMode.TRANPARENT);
    meshLayer = new TouchRippleRenderer(context, false, false, GlLayer.BlendMode.TRANPARENT);
    tabLineGroup = new TabLineGroup();

    // Twelve masks make up the tab-line group shown during the intro.
    for (int i = 0; i < 12; i++) {
      tabLineGroup.add(new MaskRenderer(context, true, false, GlLayer.BlendMode.TRANPARENT));
    }

    iconLayer = new IconLayer(context, true, false, GlLayer.BlendMode.TRANPARENT);
  }

  /**
   * Passes the raw distance as the progress of both arcs; no alpha is set here.
   */
  private void setLayerAlpha(float dragDistance) {
    this.shapeLayer.setProgress(dragDistance);
    this.glowLayer.setProgress(dragDistance);
  }

  private void moveDrag(float x, float y) {
    // Euclidean distance from the drag origin; a move of (30, 40) gives 50.
    this.dragDistance = (float)Math.hypot(x - this.touchDownX, y - this.touchDownY);
    setLayerAlpha(this.dragDistance);
    // The background sprite scales by 1 plus 0.1 times the distance, e.g. 6 at a distance of 50.
    float scaleFactor = 1.0F + 0.1F * this.dragDistance;
    this.backgroundLayer.setScale(scaleFactor, scaleFactor, 1.0F);
    // Past half of minRingSize the intro is cut short and the ring layers appear.
    if (this.dragDistance > 0.5 * this.minRingSize) {
      this.dragAnimator.stop();
      this.rippleLayer.show();
      this.shapeLayer.show();
      this.glowLayer.show();
    }
    applyDragEffects();
    updateCircleScale();
    updateDragOffsets();
  }

  /**
   * lineLayer and tabLineGroup use the bitmap sizes read in loadTextures, so onSurfaceCreated must
   * have run first; the background and icon sprites are fixed 64-unit quads.
   */
  private void layoutLayers(int aWidth, int aHeight) {
    this.mainLayer.setupMesh(GlLayer.MeshType.PLANE_MESH, 0.0F, 0.0F, aWidth, aHeight, 100);
    this.shapeLayer.setupMesh(GlLayer.MeshType.CUSTOM_MESH, 0.0F, 0.0F, aWidth, aHeight, 200);
    this.glowLayer.setupMesh(GlLayer.MeshType.CUSTOM_MESH, 0.0F, 0.0F, aWidth, aHeight, 200);
    this.lineLayer.setupMesh(GlLayer.MeshType.PLANE, 0.0F, 0.0F, this.lineWidth, this.lineHeight, 0);
    this.rippleLayer.setupMesh(GlLayer.MeshType.CUSTOM_MESH, 0.0F, 0.0F, aWidth, aHeight, 0);
    this.backgroundLayer.setupMesh(GlLayer.MeshType.PLANE, 0.0F, 0.0F, 64.0F, 64.0F, -1);
    this.backgroundLayer.setDepthLevel(GlLayer.DepthLevel.LOW_LEVEL_DEPTH);
    this.meshLayer.setupMesh(GlLayer.MeshType.PLANE_MESH, 0.0F, 0.0F, aWidth, aHeight, 100);
    this.tabLineGroup.setupMesh(GlLayer.MeshType.PLANE, 0.0F, 0.0F, this.tabLineWidth, this.tabLineHeight, 0);
    this.iconLayer.setupMesh(GlLayer.MeshType.PLANE, 0.0F, 0.0F, 64.0F, 64.0F, -1);
  }

  /**
   * Drives the inner edge of the ring, the burst progress and both arcs' inner radii.
   */
  private void setLayerOffset(float offset) {
    this.mainLayer.setInnerRadius(offset);
    this.rippleLayer.setProgress(offset);
    this.shapeLayer.setInnerRadius(offset);
    this.glowLayer.setInnerRadius(offset);
  }

  private void setLayerPosition(float x, float y) {
    this.mainLayer.setTouchPosition(x, y);
    this.shapeLayer.setPosition(x, y);
    this.glowLayer.setPosition(x, y);
    this.lineLayer.setTouchPosition(x, y);
    this.rippleLayer.setTouchPosition(x, y);
    this.meshLayer.setTouchPosition(x, y);
    this.tabLineGroup.setTouchPosition(x, y);
  }

  private void setProjection(int width, int height) {
    this.mainLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.shapeLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.glowLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.lineLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.rippleLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.backgroundLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.meshLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.tabLineGroup.setProjection(GlLayer.Projection.ORTHO, width, height);
    this.iconLayer.setProjection(GlLayer.Projection.ORTHO, width, height);
  }

  /**
   * Caps both arcs at the screen diagonal.
   */
  private void setLayerOuterLimit(float outerLimit) {
    this.shapeLayer.setOuterLimit(outerLimit);
    this.glowLayer.setOuterLimit(outerLimit);
  }

  private void finishDrag(float upX, float upY) {
    this.iconSet = false;
    // A release strictly farther than boundaryRingSize unlocks; a release exactly on the boundary
    // cancels. Clearing iconSet means the next touch uses its own point unless setIcon is called
    // again.
    this.dragDistance = ((float)Math.hypot(upX - this.touchDownX, upY - this.touchDownY));
    if (this.dragDistance > this.boundaryRingSize) {
      Log.d("quilt lockscreen VectorRenderer", "up() : UNLOCK, drag distance = " + this.dragDistance);
      startUnlockAnimation();
      return;
    }

    Log.d("quilt lockscreen VectorRenderer", "up() : CANCEL, drag distance = " + this.dragDistance);
    startCancelAnimation();
  }

  /**
   * minRingSize becomes the arcs' fade limit and the minimum radius of the mesh circle and the tab
   * lines.
   */
  private void setLayerRadius(float radius) {
    this.shapeLayer.setFadeLimit(radius);
    this.glowLayer.setFadeLimit(radius);
    this.meshLayer.setMinRadius(radius);
    this.tabLineGroup.setMinRadius(radius);
  }

  /**
   * Drives the outer radius of the ring, the burst scale and both arcs' outer radii.
   */
  private void setLayerTranslation(float translation) {
    this.mainLayer.setRadius(translation);
    this.rippleLayer.setScale(translation);
    this.shapeLayer.setOuterRadius(translation);
    this.glowLayer.setOuterRadius(translation);
  }

  /**
   * Fades mainLayer as the finger nears the boundary: alpha is 1 minus 0.7 times the normalized
   * distance, so a normalized 0.5 gives 0.65.
   */
  private void applyShrink() {
    float progress = 0.0F;
    float f = GlUtils.normalize(0.0F, this.boundaryRingSize, this.dragDistance);
    float shrinkSize = -0.7F;
    progress = 1.0F + shrinkSize * f;
    this.mainLayer.setAlpha(progress);
  }

  /**
   * Scales mainLayer from 1 toward 1.5 as the distance moves from a quarter of the boundary to the
   * screen diagonal; a normalized 0.4 gives 1.2.
   */
  private void applyPulse() {
    float progress = 0.5F * GlUtils.normalize(this.boundaryRingSize / 4.0F, this.maxDragDistance, this.dragDistance) + 1.0F;
    this.mainLayer.setScale(progress);
  }

  /**
   * Inner radius in three bands, and zero while the intro runs. With a boundary of 100 and a
   * minRingSize of 20, a distance of 25 gives 10, 75 gives 60, and 100 or more gives 100.
   */
  private float computeInnerOffset() {
    if (!this.dragAnimator.isFinished()) {
      return 0.0F;
    }
    else if (this.dragDistance >= this.boundaryRingSize * 0.5F) {
      if (this.dragDistance >= this.boundaryRingSize) {
        return this.boundaryRingSize;
      }
      else {
        float f = (this.dragDistance - this.boundaryRingSize * 0.5F) / (this.boundaryRingSize * 0.5F);
        return this.minRingSize + f * (this.boundaryRingSize - this.minRingSize);
      }
    }
    return this.dragDistance / (this.boundaryRingSize * 0.5F) * this.minRingSize;
  }

  /**
   * Outer radius in three bands, and zero while the intro runs. It starts at minRingSize, reaches
   * 92.66% of the boundary at half the boundary, then reaches the full boundary. With 100 and 20,
   * a distance of 25 gives 56.33 and 75 gives 96.33.
   */
  private float computeOuterOffset() {
    if (!this.dragAnimator.isFinished()) {
      return 0.0F;
    }
    else if (this.dragDistance >= this.boundaryRingSize * 0.5F) {
      if (this.dragDistance >= this.boundaryRingSize) {
        return this.boundaryRingSize;
      }
      else {
        float f = (this.dragDistance - this.boundaryRingSize * 0.5F) / (this.boundaryRingSize * 0.5F);
        return this.boundaryRingSize * 0.9266F + f * (this.boundaryRingSize - this.boundaryRingSize * 0.9266F);
      }
    }
    else {
      float f = this.dragDistance / (this.boundaryRingSize * 0.5F);
      return this.minRingSize + f * (-this.minRingSize + this.boundaryRingSize * 0.9266F);
    }
  }

  /**
   * Collapses from the release distance to zero in 300 ms with an accelerating ease;
   * CancelAnimationListener applies the values.
   */
  private void startCancelAnimation() {
    this.cancelAnimator.setTiming(0L, 300L);
    this.cancelAnimator.setInterpolator(this.accelerateInterpolator);
    this.cancelAnimator.start(this.dragDistance, 0.0F);
  }

  // Notifies the listener once three frames have been drawn after touch down.
  private void updateUnlockDelay() {
    if (this.unlocking) {
      this.unlockFrames += 1;
      if (this.unlockFrames >= 3) {
        // unlocked is cleared first and set again only when the listener calls back, so
        // onDrawFrame keeps the radii at zero until then. effectListener must be set before the
        // third frame after a touch-down.
        this.unlocked = false;
        this.effectListener.onEffectStart(new LockDragLayerEffect.DrawCallback() {
          public void onFinishDrawing() {
            VectorRenderer.this.unlocked = true;
          }
        });
        this.unlockFrames = 0;
        this.unlocking = false;
      }
    }
  }

  /**
   * Bitmaps handed over by setLockScreenImage and setIcon are uploaded here, during a frame. Each
   * flag is cleared before its upload, so each hand-over is applied once.
   */
  private void applyPendingUpdates() {
    if (this.lockImagePending) {
      this.lockImagePending = false;
      this.mainLayer.updateTexture(this.lockScreenImage, false, false);
    }

    if (this.iconPending) {
      this.iconPending = false;
      this.iconLayer.setIcon(this.iconBitmap);
    }
  }

  /**
   * Registering each animator in animators lets checkAnimators step it; the listeners are fields
   * created with the object.
   */
  private void createAnimators() {
    this.unlockAnimator = new FloatAnimator(this.unlockListener);
    this.animators.add(this.unlockAnimator);

    this.cancelAnimator = new FloatAnimator(this.cancelListener);
    this.animators.add(this.cancelAnimator);

    this.dragAnimator = new FloatAnimator(this.dragListener);
    this.animators.add(this.dragAnimator);
  }

  /**
   * Creates nine programs, one per layer. The circle vertex shader serves both arc programs, and
   * the overlay vertex shader serves both the background and the icon programs. This runs from
   * onSurfaceCreated.
   */
  private void loadShaders() {
    ShaderProgram p1 = new ShaderProgram(this.context);
    p1.load(R.raw.vector_main_vs, R.raw.vector_main_fs);

    ShaderProgram p2 = new ShaderProgram(this.context);
    p2.load(R.raw.vector_circle_vs, R.raw.vector_orange_circle_fs);

    ShaderProgram p3 = new ShaderProgram(this.context);
    p3.load(R.raw.vector_circle_vs, R.raw.vector_white_circle_fs);

    ShaderProgram p4 = new ShaderProgram(this.context);
    p4.load(R.raw.vector_line_vs, R.raw.vector_line_fs);

    ShaderProgram p5 = new ShaderProgram(this.context);
    p5.load(R.raw.vector_smallcircle_vs, R.raw.vector_smallcircle_fs);

    ShaderProgram p6 = new ShaderProgram(this.context);
    p6.load(R.raw.vector_tab_circle_vs, R.raw.vector_tab_circle_fs);

    ShaderProgram p7 = new ShaderProgram(this.context);
    p7.load(R.raw.overlay_vs, R.raw.solid_fs);

    ShaderProgram p8 = new ShaderProgram(this.context);
    p8.load(R.raw.vector_tab_line_vs, R.raw.vector_tab_line_fs);

    ShaderProgram p9 = new ShaderProgram(this.context);
    p9.load(R.raw.overlay_vs, R.raw.particle_transparent_fs);

    this.mainLayer.setProgram(p1);
    this.shapeLayer.setProgram(p2);
    this.glowLayer.setProgram(p3);
    this.lineLayer.setProgram(p4);
    this.rippleLayer.setProgram(p5);
    this.backgroundLayer.setProgram(p7);
    this.meshLayer.setProgram(p6);
    this.tabLineGroup.setProgram(p8);
    this.iconLayer.setProgram(p9);
  }

  /**
   * The background grows with the outer ring radius: its scale is 1 plus 0.25 times ringRadius,
   * e.g. 26 at a radius of 100.
   */
  private void updateScale() {
    float circleScale = 0.25F * this.ringRadius;
    this.backgroundLayer.setScale(1.0F + circleScale, 1.0F + circleScale, 1.0F);
  }

  /**
   * Creates blank 16×16 textures for the ring and the icon and a palette-coloured one for the
   * background, and records the line bitmaps' sizes for layoutLayers. A null bitmap is logged and
   * that upload is skipped.
   */
  private void loadTextures() {
    Bitmap background = GlUtils.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
    if (background == null) {
        Log.e("quilt VectorRenderer", "onSurfaceCreated() vectorBitmap is null");
    }
    else {
        this.mainLayer.loadTexture(background, true, true);
    }

    Bitmap shortcutBg = GlUtils.createBitmap(16, 16, Bitmap.Config.ARGB_8888, Color.argb(Palette.defaultColor[3], Palette.defaultColor[0], Palette.defaultColor[1], Palette.defaultColor[2]));
    if (shortcutBg == null) {
        Log.e("quilt VectorRenderer", "onSurfaceCreated() shortcutBGBitmap is null");
    }
    else {
        this.backgroundLayer.loadTexture(shortcutBg, true, true);
    }

    Bitmap lineBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.vector_line);
    if (lineBitmap == null) {
        Log.e("quilt VectorRenderer", "onSurfaceCreated() lineBitmap is null");
    } else {
        this.lineLayer.loadTexture(lineBitmap, true, false);
        this.lineWidth = lineBitmap.getWidth();
        this.lineHeight = lineBitmap.getHeight();
    }

    Bitmap tabLine = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.vector_tab_line);
    if (tabLine == null) {
        Log.e("quilt VectorRenderer", "onSurfaceCreated() lineBitmap is null");
    } else {
        this.tabLineGroup.loadTexture(tabLine, false, false);
        this.tabLineWidth = tabLine.getWidth();
        this.tabLineHeight = tabLine.getHeight();
        // Only this bitmap's width and height are used from here on, in layoutLayers.
        tabLine.recycle();
    }

    Bitmap iconPlaceholder = GlUtils.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
    if (iconPlaceholder != null) {
        this.iconLayer.loadTexture(iconPlaceholder, true);
    }
  }

  private void pickRandomColors() {
    // nextInt(4) yields 0 to 3, so Palette.palette needs at least four rows of at least four
    // colours.
    int index = this.random.nextInt(4);
    this.mainLayer.setColor(Palette.palette[index][0]);
    this.meshLayer.setColor(Palette.palette[index][0]);
    this.shapeLayer.setColor(Palette.palette[index][1]);
    this.rippleLayer.setColors(Palette.palette[index][2], Palette.palette[index][3]);
  }

  /**
   * Runs from the release distance to the screen diagonal over 400 ms; the unlock sound starts
   * together with it.
   */
  private void startUnlockAnimation() {
    this.unlockAnimator.setTiming(0L, 400L);
    this.unlockAnimator.setInterpolator(this.accelerateInterpolator);
    this.unlockAnimator.start(this.dragDistance, this.maxDragDistance);
    this.soundPlayer.playSound(1);
  }

  /**
   * update() on each animator drives its listener. Another frame is requested while any animator
   * still reports active, so animations keep advancing without touch input.
   */
  private void checkAnimators() {
    int activeCount = 0;
    for (FloatAnimator animator : this.animators) {
      if(animator.update()) {
        activeCount += 1;
      }
    }

    if (activeCount > 0) {
      requestRender();
    }
  }

  /**
   * The line ring is shown only between 0.8 and 1.15 boundary radii, at scale 0.7455 plus 0.2145t.
   * Up to t = 0.3 it fades in as t/0.3; beyond that it fades out only once the added scale passes
   * 0.15, over the range 0.15 to 0.25, and otherwise keeps its last alpha. With a boundary of 100,
   * a distance of 90 gives t ≈ 0.286, scale ≈ 0.807 and alpha ≈ 0.95.
   */
  private void updateCircleScale() {
    if (this.dragDistance < this.shrinkThreshold) {
      this.lineLayer.hide();
    }
    else if (this.dragDistance < this.boundaryRingSize * 1.15F) {
      this.lineLayer.show();

      float t = GlUtils.normalize(this.shrinkThreshold, this.boundaryRingSize * 1.15F, this.dragDistance);
      float addedScale = 0.2145F * t;
      lineLayer.setScale(this.baseScale + addedScale, this.baseScale + addedScale, 1.0F);
      if (t > 0.3f) {
        if (addedScale > this.ringRatioLimit) {
          float fadeEnd = 0.25f;
          float fade = GlUtils.normalize(this.ringRatioLimit, fadeEnd, addedScale);
          this.lineLayer.setAlpha(1.0F - fade);
        }
      }
      else {
        this.lineLayer.setAlpha(t / 0.3f);
      }
    }
    else {
      this.lineLayer.hide();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.soundPlayer.release();
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
    // The screen diagonal, e.g. about 2203 for 1080×1920.
    this.maxDragDistance = ((float)Math.hypot(width, height));
    setLayerOuterLimit(this.maxDragDistance);
    GLES20.glViewport(0, 0, width, height);
    setProjection(width, height);
    layoutLayers(width, height);
    // Sound playback is resumed and the drag layers start hidden whenever the surface size
    // changes.
    this.soundPlayer.resume();
    hideLayers();
  }

  /**
   * Ignored until the surface exists. The sprites are positioned at once, but the bitmap is only
   * stored and is uploaded by applyPendingUpdates on the next frame.
   */
  public void setIcon(final Bitmap bitmap, float x, float y) {
    if (isSurfaceCreated()) {
      if (bitmap == null) {
        Log.e("quilt VectorRenderer", "setIcon() Bitmap is null");
      }
      else {
        this.iconX = x;
        this.iconY = y;
        this.iconLayer.setPosition(x, y);
        this.backgroundLayer.setPosition(this.iconX, this.iconY);

        this.iconBitmap = bitmap;
        this.iconPending = true;
        this.iconSet = true;
      }
    }
  }

  public void setEffectListener(EffectListener aEffectListener) {
    this.effectListener = aEffectListener;
  }

  @Override
  public void onSurfaceCreated(EGLConfig config) {
    // Depth testing with LEQUAL plus back-face culling; layers of equal depth are stacked by draw
    // order.
    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    GLES20.glCullFace(GLES20.GL_BACK);
    loadShaders();
    loadTextures();
    // ringFadeStart is half the line width at the scale where fading begins; a width of 200 gives
    // 89.55.
    this.ringFadeStart = (0.5F * this.lineWidth * (this.baseScale + this.ringRatioLimit));
    this.lineLayer.setMaxRadius(this.ringFadeStart);
    this.tabLineGroup.prepare();
  }

  @Override
  public boolean onTouchDown(final float touchX, final float touchY, float pressure) {
    // Touch work is queued and followed by a render request, so drag state changes together with
    // drawing.
    queueEvent(new Runnable() {
      @Override
      public void run() {
        startDrag(touchX, touchY);
      }
    });
    requestRender();
    return true;
  }

  @Override
  public boolean onMotionEvent(MotionEvent motionEvent) {
    return false;
  }

  public void setLockScreenImage(final Bitmap bitmap) {
    // Unlike setIcon, there is no surface check here. The texture upload waits for the next frame
    // through lockImagePending, while applyLockScreenImage receives the bitmap immediately.
    if (bitmap == null) {
      Log.e("quilt VectorRenderer", "setLockScreenImage() Bitmap is null");
    }
    else {
      this.lockScreenImage = bitmap;
      this.lockImagePending = true;
      this.hasLockImage = true;
      applyLockScreenImage(bitmap);
    }
  }

  @Override
  public boolean onTouchMove(final float touchX, final float touchY, float pressure) {
    queueEvent(new Runnable() {
      @Override
      public void run() {
        moveDrag(touchX, touchY);
      }
    });
    requestRender();
    return true;
  }

  @Override
  public void hideAll() {
    super.hideAll();
    Log.d("quilt VectorRenderer", "hideAll()");

    // Each layer is null-checked, so the call is harmless before createLayers has run.
    if (this.mainLayer != null) {
      this.mainLayer.hide();
    }
    if (this.shapeLayer != null) {
      this.shapeLayer.hide();
    }
    if (this.glowLayer != null) {
      this.glowLayer.hide();
    }
    if (this.lineLayer != null) {
      this.lineLayer.hide();
    }
    if (this.rippleLayer != null) {
      this.rippleLayer.hide();
    }
    if (this.backgroundLayer != null) {
      this.backgroundLayer.hide();
    }
    if (this.meshLayer != null) {
      this.meshLayer.hide();
    }
    if (this.tabLineGroup != null) {
      this.tabLineGroup.hide();
    }
    if (this.iconLayer != null) {
      this.iconLayer.hide();
    }
  }

  @Override
  public void onTouchUp(final float upX, final float upY, float pressure) {
    queueEvent(new Runnable() {
      @Override
      public void run() {
        finishDrag(upX, upY);
      }
    });
    requestRender();
  }

  @Override
  public void onDrawFrame() {
    // Start notification, pending uploads and the fade are handled before the buffers are cleared.
    updateUnlockDelay();
    applyPendingUpdates();
    updateUnlockAnimation();
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // The outer and inner radii are zeroed while the start is unannounced and while the listener
    // has not confirmed it. Animators run afterwards and may set them again in the same frame.
    if (this.unlocking) {
      setLayerTranslation(0.0F);
      setLayerOffset(0.0F);
    } else if (!this.unlocked) {
      setLayerTranslation(0.0F);
      setLayerOffset(0.0F);
    }

    checkAnimators();
    // Layers are drawn in a fixed order from the background sprite to the tab lines.
    this.backgroundLayer.render();
    this.mainLayer.render();
    this.iconLayer.render();
    this.glowLayer.render();
    this.shapeLayer.render();
    this.rippleLayer.render();
    this.lineLayer.render();
    this.meshLayer.render();
    this.tabLineGroup.render();
  }

  @Override
  public void initRenderer() {
    // Resets the drag values and sprite positions, and drops any icon anchor.
    this.ringRadius = 0.0F;
    this.iconSet = false;
    this.backgroundLayer.setPosition(0.0F, 0.0F);
    this.iconLayer.setPosition(0.0F, 0.0F);
    setLayerTranslation(0.0F);
    setLayerOffset(0.0F);
    setLayerAlpha(0.0F);
    mainLayer.setScale(1.0F);
    this.dragDistance = 0.0F;
    Log.d("quilt lockscreen VectorRenderer", "initRenderer()");
  }

  /**
   * Leaves mainLayer, meshLayer and tabLineGroup visible, which lets the post-cancel background
   * fade stay on screen.
   */
  public void hideLayers() {
    if (this.shapeLayer != null) {
      this.shapeLayer.hide();
    }
    if (this.glowLayer != null) {
      this.glowLayer.hide();
    }
    if (this.lineLayer != null) {
      this.lineLayer.hide();
    }
    if (this.rippleLayer != null) {
      this.rippleLayer.hide();
    }
    if (this.backgroundLayer != null) {
      this.backgroundLayer.hide();
    }
    if (this.iconLayer != null) {
      this.iconLayer.hide();
    }
  }

  public boolean isReady() {
    return isSurfaceCreated();
  }

  public void onPause() {
  }

  /**
   * Each call passes a DrawCallback that the listener invokes once its own drawing is done.
   */
  public static interface EffectListener {
    public abstract void onEffectStart(LockDragLayerEffect.DrawCallback callback);

    public abstract void onEffectCancel(LockDragLayerEffect.DrawCallback callback);
  }
}
