/*
 * Base for the GL layers: it owns a shader program, geometry in direct buffers or buffer objects,
 * a texture and a model matrix, and it turns pixel rectangles into world-unit meshes centred on
 * the surface. A layer is set up in order: setProgram, then setProjection with the surface size,
 * then setupMesh and loadTexture. After that, render() makes the program current and calls
 * update() each frame. Subclasses place themselves through modelMatrix in update() and end it with
 * applyTransform(), which combines the projection and model matrices, uploads both and calls their
 * draw().
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.obvalix.common.graphics.GlMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Base of every layer: a shader program, a mesh, a texture and a model matrix, drawn in world units
 * (GlMath.toWorld) centred on the surface with y up. render() runs update(), which ends in
 * applyTransform(); that uploads the matrices and calls draw().
 */
public abstract class GlLayer {
    /** draw() switches on the ordinal: the first two draw without blending, TRANPARENT blends. */
    public enum BlendMode { OPAQUE, MASKED, TRANPARENT }

    public enum MeshType { PLANE, PLANE_MESH, CUSTOM_MESH }

    public enum DepthLevel {
        LOW_LEVEL_DEPTH(1.0f);

        final float distance;

        DepthLevel(float distance) {
            this.distance = distance;
        }
    }

    public enum Projection { ORTHO, FRUSTUM }

    /** Half the depth that the projections keep, in world units. */
    private static final float DEPTH_RANGE = 10.0f;

    protected Context context;
    protected ShaderProgram shader;
    protected Texture texture;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected ShortBuffer indexBuffer;
    /**
     * Vertex and index buffer object names; 0 until createPlaneMesh first generates them, then
     * reused.
     */
    protected int[] bufferIds = new int[2];
    protected boolean hasTexCoords;
    protected boolean hasNormals;
    /**
     * Floats per vertex in the PLANE_MESH array: position first, then texture coordinates at
     * offsets 3 and 4 when present.
     */
    protected int vertexStride = 3;
    /**
     * Surface size in pixels, set by setProjection and read by subclasses to place themselves.
     */
    protected float surfaceWidth;
    protected float surfaceHeight;
    protected float baseSize;
    protected float cameraDistance;
    protected Projection projection = Projection.ORTHO;
    protected BlendMode renderMode;
    protected ModelMatrix modelMatrix = new ModelMatrix();

    private final float[] projectionMatrix = new float[16];
    /**
     * Scratch space for projection times model, rebuilt on every applyTransform.
     */
    private final float[] mvpMatrix = new float[16];
    /**
     * -1 until setProgram; GL ignores uploads to location -1, so a program without these uniforms
     * does not fail the upload.
     */
    private int mvpLocation = -1;
    private int modelLocation = -1;
    private boolean visible = true;

    public GlLayer(Context context, boolean hasTexCoords, boolean hasNormals, BlendMode blendMode) {
        this.context = context;
        this.hasTexCoords = hasTexCoords;
        this.hasNormals = hasNormals;
        this.renderMode = blendMode;
    }

    /** The raw GL draw, called by applyTransform(). */
    protected abstract void draw();

    /** Sets this frame's uniforms and model matrix, then calls applyTransform(). */
    protected abstract void update();

    /** Called with the program in use once it is set: look up uniforms and set start values. */
    protected void onShaderReady() {
    }

    /** Called with the program in use after the projection changed. */
    public void onSurfaceChanged(Projection projMode, int width, int height) {
    }

    public void setProgram(ShaderProgram program) {
        shader = program;
        // The program must be current before onShaderReady sets uniforms on it; setProgram must
        // also come before setProjection and render, which use shader without a null check.
        shader.use();
        mvpLocation = shader.getUniform("uMVPMatrix");
        modelLocation = shader.getUniform("uModelMatrix");
        onShaderReady();
    }

    /** ORTHO spans the surface at any z; FRUSTUM spans it on the z = 0 plane, one unit from the eye. */
    public void setProjection(Projection projMode, int width, int height) {
        projection = projMode;
        surfaceWidth = width;
        surfaceHeight = height;
        float halfWidth = GlMath.toWorld(width * 0.5f);
        float halfHeight = GlMath.toWorld(height * 0.5f);
        if (projMode == Projection.ORTHO) {
            // Near and far at -10 and 10, so layers anywhere in that z band are kept, with no
            // perspective.
            Matrix.orthoM(projectionMatrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, -DEPTH_RANGE, DEPTH_RANGE);
        } else {
            Matrix.frustumM(projectionMatrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, 1.0f, DEPTH_RANGE);
            // Moving the scene one unit away puts z = 0 on the near plane, where the frustum is
            // exactly halfWidth by halfHeight; layers behind it shrink with distance.
            Matrix.translateM(projectionMatrix, 0, 0.0f, 0.0f, -1.0f);
        }
        // Made current so onSurfaceChanged overrides can set projection uniforms.
        shader.use();
        onSurfaceChanged(projMode, width, height);
    }

    /** The rectangle is in pixels; baseSize becomes its smaller side. */
    public void setupMesh(MeshType meshType, float x1, float y1, float x2, float y2, int param) {
        // Example: (0, 0) to (300, 200) gives a baseSize of 200 pixels.
        baseSize = Math.min(Math.abs(x2 - x1), Math.abs(y2 - y1));
        createGeometry(meshType, x1, y1, x2, y2, param);
    }

    /**
     * PLANE: a quad of the rectangle's size centred on 0, four vertices for a triangle strip.
     * PLANE_MESH: the rectangle as a grid of param x param cells in buffer objects, indexed
     * triangles. Front faces wind counter-clockwise. Layers with their own shape override this.
     */
    public void createGeometry(MeshType meshType, float x1, float y1, float x2, float y2, int param) {
        if (meshType == MeshType.PLANE) {
            // Only the size is used; the quad sits on the origin and the model matrix places it.
            // Vertices go bottom-left, bottom-right, top-left, top-right, the order a two-triangle
            // strip needs.
            float w = GlMath.toWorld(x2 - x1) * 0.5f;
            float h = GlMath.toWorld(y2 - y1) * 0.5f;
            vertexBuffer = toBuffer(new float[] {-w, -h, 0.0f, w, -h, 0.0f, -w, h, 0.0f, w, h, 0.0f});
            if (hasTexCoords) {
                // Bitmaps are uploaded top row first, so v = 0 is the top edge.
                texCoordBuffer = toBuffer(new float[] {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f});
            }
        } else if (meshType == MeshType.PLANE_MESH) {
            createPlaneMesh(x1, y1, x2, y2, param);
        }
    }

    private void createPlaneMesh(float x1, float y1, float x2, float y2, int cells) {
        // One more vertex than cells per side: 2 cells give 3 x 3 = 9 vertices and 2 x 2 x 6 = 24
        // indices.
        int side = cells + 1;
        float[] vertices = new float[side * side * vertexStride];
        for (int row = 0; row < side; row++) {
            for (int col = 0; col < side; col++) {
                float u = (float) col / cells;
                float v = (float) row / cells;
                int i = (row * side + col) * vertexStride;
                // Offsets from the rectangle's centre, so the mesh is centred on 0 like PLANE.
                vertices[i] = GlMath.toWorld(x1 + u * (x2 - x1) - (x1 + x2) * 0.5f);
                // Flipped so a larger pixel y goes lower in world space; row 0 is y1, the top when
                // y1 < y2, and gets v = 0.
                vertices[i + 1] = GlMath.toWorld((y1 + y2) * 0.5f - (y1 + v * (y2 - y1)));
                if (hasTexCoords) {
                    vertices[i + 3] = u;
                    vertices[i + 4] = v;
                }
            }
        }
        short[] indices = new short[cells * cells * 6];
        int n = 0;
        for (int row = 0; row < cells; row++) {
            for (int col = 0; col < cells; col++) {
                int topLeft = row * side + col;
                int bottomLeft = topLeft + side;
                // Each cell is two triangles: top-left, bottom-left, bottom-right, then top-left,
                // bottom-right, top-right.
                indices[n++] = (short) topLeft;
                indices[n++] = (short) bottomLeft;
                indices[n++] = (short) (bottomLeft + 1);
                indices[n++] = (short) topLeft;
                indices[n++] = (short) (bottomLeft + 1);
                indices[n++] = (short) (topLeft + 1);
            }
        }
        vertexBuffer = toBuffer(vertices);
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices).position(0);
        // Names are made once; later calls refill the same buffers.
        if (bufferIds[0] == 0) {
            GLES20.glGenBuffers(2, bufferIds, 0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
        // Left unbound so layers that pass client arrays to glVertexAttribPointer are not read as
        // offsets into these buffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Direct and in native order so GL can read it; position 0 so reads start at the first
        // value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * smooth: linear filtering, for textures drawn scaled; otherwise nearest, for pixel for pixel.
     * recycle: the bitmap is recycled once uploaded.
     */
    public void loadTexture(Bitmap bitmap, boolean smooth, boolean recycle) {
        // A new Texture on each call; updateTexture reuses the current one and needs this to have
        // run first.
        texture = new Texture();
        updateTexture(bitmap, smooth, recycle);
    }

    public void loadTexture(Bitmap bitmap, boolean smooth) {
        loadTexture(bitmap, smooth, false);
    }

    /** Replaces the pixels of the loaded texture, with the flags of loadTexture. */
    public void updateTexture(Bitmap bitmap, boolean smooth, boolean recycle) {
        texture.setBitmap(bitmap, smooth);
        if (recycle) {
            // After this the caller must not use the bitmap.
            bitmap.recycle();
        }
    }

    public void setDepthLevel(DepthLevel level) {
        cameraDistance = level.distance;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public void render() {
        if (visible) {
            // Hidden layers skip update() too, so their uniforms and matrix stay as last set.
            shader.use();
            update();
        }
    }

    protected void applyTransform() {
        // Projection times model: vertices are placed first, then projected.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix.get(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        // The model matrix is also sent alone, under uModelMatrix.
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, modelMatrix.get(), 0);
        draw();
    }
}
