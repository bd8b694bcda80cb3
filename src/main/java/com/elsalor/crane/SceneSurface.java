/*
 * A GLES 2 view that renders on demand. show() stores a SharedScene in a volatile field and
 * requests a render, and the GL thread reads it in onDrawFrame. onSurfaceCreated compiles and
 * links one lit shader and caches its attribute and uniform locations. If that fails, program
 * stays 0, drawing is skipped and the failed callback is posted to the UI thread. Each frame draws
 * a ground grid of lines, rebuilt only when the ground size or grid step changes. It then draws
 * every instance's triangles, tinted by its colour, followed by dark edge lines when the mesh has
 * any.
 */
package com.elsalor.crane;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class SceneSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Brightness is 0.70 plus 0.30 times the absolute cosine between the transformed normal and a
     * fixed light direction. Faces are therefore never below 70% brightness, and back faces light
     * the same as front faces.
     */
    static final String VERTEX = "attribute vec3 aPosition;attribute vec3 aNormal;attribute vec3 aColor;uniform mat4 uMvp;uniform mat3 uNormal;uniform vec3 uTint;varying vec3 vColor;void main(){gl_Position=uMvp*vec4(aPosition,1.0);float lit=.70+.30*abs(dot(normalize(uNormal*aNormal),normalize(vec3(.35,-.45,.82))));vColor=aColor*uTint*lit;}";
    static final String FRAGMENT = "precision mediump float;varying vec3 vColor;void main(){gl_FragColor=vec4(vColor,1.0);}";

    /**
     * Volatile because show() writes it on the UI thread while onDrawFrame reads it on the render
     * thread.
     */
    volatile SharedScene frame;
    int program, position, normal, color, mvp, normalUniform, tint;
    FloatBuffer grid;
    int gridCount;
    /**
     * The -1 values never match a scene, so the first frame with a scene always builds the grid.
     */
    double gridSize = -1, gridStep = -1;
    /**
     * Posted to the UI thread when shader setup fails; it only takes effect if set before the
     * surface is created.
     */
    Runnable failed;

    SceneSurface(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        // 8-bit RGB with no alpha, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setFocusable(false);
    }

    void show(SharedScene value) {
        frame = value;
        requestRender();
    }

    /**
     * Compiles one shader stage. On failure it throws with the info log, which the catch in
     * onSurfaceCreated turns into program = 0.
     */
    int shader(int type, String source) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(id));
        return id;
    }

    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        try {
            int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX);
            int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
            // Once linked, the program keeps the shaders, so they can be flagged for deletion
            // here.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            position = GLES20.glGetAttribLocation(program, "aPosition");
            normal = GLES20.glGetAttribLocation(program, "aNormal");
            color = GLES20.glGetAttribLocation(program, "aColor");
            mvp = GLES20.glGetUniformLocation(program, "uMvp");
            normalUniform = GLES20.glGetUniformLocation(program, "uNormal");
            tint = GLES20.glGetUniformLocation(program, "uTint");
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            // Culling is off so single-sided meshes show from both sides; the abs() in the vertex
            // shader lights both sides alike.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        } catch (Exception e) {
            // A program of 0 is the marker that onDrawFrame checks in order to skip drawing.
            program = 0;
            if (failed != null) post(failed);
        }
    }

    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0.953f, 0.973f, 0.976f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        SharedScene s = frame;
        // The clear above still runs with no scene or a failed program, so the background colour
        // always shows.
        if (s == null || program == 0) return;
        GLES20.glUseProgram(program);
        float[] projection = s.clipMatrix();
        GLES20.glEnableVertexAttribArray(position);
        // Example: with ground 10 and step 3, n starts at -ceil(10/3)*3 = -12 and takes -12, -9,
        // …, 9, stopping before 12. Each n adds one line along y at x = n and one along x at y =
        // n, both spanning ±ground at z = -0.025, just under the plane. That gives 32 vertices.
        if (gridSize != s.ground || gridStep != s.gridStep) {
            ArrayList<Float> lines = new ArrayList<>();
            double step = s.gridStep;
            for (double n = -Math.ceil(s.ground / step) * step; n <= s.ground; n += step) {
                double[] vertices = {n, -s.ground, -0.025, n, s.ground, -0.025, -s.ground, n, -0.025, s.ground, n, -0.025};
                for (double v : vertices) lines.add((float) v);
            }
            float[] values = new float[lines.size()];
            for (int i = 0; i < values.length; i++) values[i] = lines.get(i);
            grid = SharedModels.Mesh.direct(values);
            // Three floats per vertex.
            gridCount = values.length / 3;
            gridSize = s.ground;
            gridStep = s.gridStep;
        }
        GLES20.glUniformMatrix4fv(mvp, 1, false, projection, 0);
        // The grid is in world space, so the clip matrix alone is its MVP and the normal matrix is
        // the identity.
        GLES20.glUniformMatrix3fv(normalUniform, 1, false, new float[]{1,0,0,0,1,0,0,0,1}, 0);
        GLES20.glUniform3f(tint, 1f, 1f, 1f);
        // With their arrays disabled, the constant values set by glVertexAttrib3f apply to every
        // grid vertex.
        GLES20.glDisableVertexAttribArray(normal);
        GLES20.glDisableVertexAttribArray(color);
        GLES20.glVertexAttrib3f(normal, 0f, 0f, 1f);
        GLES20.glVertexAttrib3f(color, 0.92f, 0.96f, 0.96f);
        ((Buffer) grid).position(0);
        // Grid vertices are tightly packed xyz, 12 bytes apart.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, grid);
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, gridCount);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glEnableVertexAttribArray(color);
        for (SharedModels.Instance instance : s.instances) {
            float[] combined = new float[16], inverse = new float[16], normalMatrix = new float[9];
            // The per-instance MVP is the clip matrix times the instance's model matrix.
            Matrix.multiplyMM(combined, 0, projection, 0, instance.matrix, 0);
            Matrix.invertM(inverse, 0, instance.matrix, 0);
            // Builds the normal matrix as the transpose of the inverse of the model matrix's
            // upper-left 3×3. In column-major order, result(row, col) reads inverse(col, row).
            for (int col = 0; col < 3; col++)
                for (int row = 0; row < 3; row++) normalMatrix[col * 3 + row] = inverse[row * 4 + col];
            GLES20.glUniformMatrix4fv(mvp, 1, false, combined, 0);
            GLES20.glUniformMatrix3fv(normalUniform, 1, false, normalMatrix, 0);
            int c = instance.color;
            // Colour channels are scaled to 0–1 and multiply the per-vertex colour in the shader;
            // alpha is ignored.
            GLES20.glUniform3f(tint, Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
            FloatBuffer b = instance.mesh.buffer;
            ((Buffer) b).position(0);
            // Vertices are interleaved as 9 floats (36 bytes): position at float 0, normal at 3
            // and colour at 6. Setting the buffer position chooses where each pointer starts.
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 36, b);
            ((Buffer) b).position(3);
            GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 36, b);
            ((Buffer) b).position(6);
            GLES20.glVertexAttribPointer(color, 3, GLES20.GL_FLOAT, false, 36, b);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, instance.mesh.count);
            // Edges are drawn as lines with a constant normal and a dark grey colour. The tint is
            // reset to white so the instance colour does not apply, and the arrays are re-enabled
            // for the next instance.
            if (instance.mesh.edges.length > 0) {
                GLES20.glDisableVertexAttribArray(normal);
                GLES20.glDisableVertexAttribArray(color);
                GLES20.glVertexAttrib3f(normal, 0f, 0f, 1f);
                GLES20.glVertexAttrib3f(color, 0.2f, 0.26f, 0.3f);
                GLES20.glUniform3f(tint, 1f, 1f, 1f);
                ((Buffer) instance.mesh.edgeBuffer).position(0);
                GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, instance.mesh.edgeBuffer);
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, instance.mesh.edges.length / 3);
                GLES20.glEnableVertexAttribArray(normal);
                GLES20.glEnableVertexAttribArray(color);
            }
        }
        // Everything is left disabled; the next frame enables the arrays it needs.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(normal);
        GLES20.glDisableVertexAttribArray(color);
    }
}
