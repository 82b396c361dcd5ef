/*
 * Fans one set of settings out to every tab line, so the renderer can drive the group as one
 * layer. Tabs keep the order they were added in, and that order fixes both each tab's angle and
 * its draw order. prepare reads the tab count, so every tab must be added before it is called.
 */
package com.obvalix.vector.render;

import android.graphics.Bitmap;

import com.obvalix.common.gl.GlLayer;
import com.obvalix.common.gl.ShaderProgram;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab lines around the touch point, one every 30 degrees. Each tab's progress starts a little
 * after the one before, so the tabs sweep in one after another as the touch-down intro runs.
 */
class TabLineGroup {
    private final List<MaskRenderer> tabs = new ArrayList<>();

    void add(MaskRenderer tab) {
        tabs.add(tab);
    }

    /** Turns each tab to its angle and staggers the progress bases over the first half of the intro. */
    void prepare() {
        for (int i = 0; i < tabs.size(); i++) {
            // With 12 tabs, tab 3 turns to 90 degrees with progress base 0.5 × 3 / 12 = 0.125, and
            // tab 11 gets 330 degrees and about 0.458. The 30-degree step does not depend on the
            // count, so only 12 tabs close the circle.
            tabs.get(i).setRotation(30.0f * i);
            tabs.get(i).setProgressBase(0.5f * i / tabs.size());
        }
    }

    /** Shows the tabs again for the next touch, each at progress 0, where it draws nothing. */
    void reset() {
        for (MaskRenderer tab : tabs) {
            // Showing before zeroing undoes a hide() from the previous touch.
            tab.show();
            tab.setProgress(0.0f);
        }
    }

    void setProgress(float progress) {
        for (MaskRenderer tab : tabs) {
            tab.setProgress(progress);
        }
    }

    void setTouchPosition(float x, float y) {
        for (MaskRenderer tab : tabs) {
            tab.setTouchPosition(x, y);
        }
    }

    void setMinRadius(float radius) {
        for (MaskRenderer tab : tabs) {
            tab.setBaseRadius(radius);
        }
    }

    void setupMesh(GlLayer.MeshType meshType, float x1, float y1, float x2, float y2, int param) {
        for (MaskRenderer tab : tabs) {
            tab.setupMesh(meshType, x1, y1, x2, y2, param);
        }
    }

    void setProjection(GlLayer.Projection projMode, int width, int height) {
        for (MaskRenderer tab : tabs) {
            tab.setProjection(projMode, width, height);
        }
    }

    void setProgram(ShaderProgram program) {
        for (MaskRenderer tab : tabs) {
            tab.setProgram(program);
        }
    }

    void loadTexture(Bitmap bitmap, boolean smooth, boolean recycle) {
        for (MaskRenderer tab : tabs) {
            tab.loadTexture(bitmap, smooth, recycle);
        }
    }

    void render() {
        for (MaskRenderer tab : tabs) {
            tab.render();
        }
    }

    void hide() {
        for (MaskRenderer tab : tabs) {
            tab.hide();
        }
    }
}
