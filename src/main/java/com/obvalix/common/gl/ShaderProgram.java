/*
 * Compiles a vertex and a fragment shader read from raw resources, links them and caches the
 * aPosition and aTexCoord locations for drawing code. Until load succeeds, use() binds program 0
 * and lookups return -1.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/** A vertex and a fragment shader from raw resources, linked into one program. */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";

    private final Context context;
    private int programId = 0;
    private int positionAttrib = -1;
    private int texCoordAttrib = -1;

    public ShaderProgram(Context context) {
        this.context = context;
    }

    /** Failures are logged and leave the program 0, which draws nothing. */
    public void load(int vertexShaderRes, int fragmentShaderRes) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexShaderRes);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderRes);
        // If either compile fails, the load stops before a program is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Zero is GL_FALSE: the link failed.
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return;
        }
        programId = program;
        // Looked up only after a successful link; -1 when the shader has no such attribute.
        positionAttrib = getAttrib("aPosition");
        texCoordAttrib = getAttrib("aTexCoord");
    }

    private int compile(int type, int rawRes) {
        String source;
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            source = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            Log.e(TAG, "cannot read shader " + rawRes, e);
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The info log is read before the shader is deleted, since the log belongs to the
            // shader.
            Log.e(TAG, "compile failed for " + rawRes + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public int getUniform(String name) {
        // Looked up on each call; setProgram keeps the results it needs.
        return GLES20.glGetUniformLocation(programId, name);
    }

    public int getAttrib(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }

    public int getPositionAttrib() {
        return positionAttrib;
    }

    public int getTexCoordAttrib() {
        return texCoordAttrib;
    }
}
