/*
 * Draws one planar YUV frame per call: buildProgram must run first, on the GL thread, to create
 * the program and the three textures. buildTextures then fills the Y, U and V textures, and
 * drawFrame binds them to units chosen by position and draws a four-vertex strip. createBuffers
 * may swap the quad at any time; drawFrame reads it once so a single draw uses one set of corners.
 */
package com.tallario.smartlock.utils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2 program that draws one YUV420P frame (three luminance textures) on a quad and turns
 * it into RGB in the fragment shader. The quad's corners come from createBuffers in the order
 * bottom-left, bottom-right, top-left, top-right of the picture.
 */
public class GLProgram {
    /**
     * Passes the clip-space corner through and hands the texture coordinate to the fragment stage
     * unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            "  tc = a_texCoord;\n" +
            "}\n";
    /**
     * Limited-range BT.601 conversion: Y loses its 0.0625 offset and is stretched by 1.164, and U
     * and V are centred on 0.5; a Y of 235/255 with neutral chroma gives about 1.0 in each
     * channel, white.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_y;\n" +
            "uniform sampler2D tex_u;\n" +
            "uniform sampler2D tex_v;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n" +
            "  float u = texture2D(tex_u, tc).r - 0.5;\n" +
            "  float v = texture2D(tex_v, tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";
    /** Texture corners matching the vertex order; the frame's first row is at t = 0. */
    private static final float[] TEXTURE = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /** Index of the picture when several are drawn; it picks the texture units. */
    private final int position;
    private int program;
    private int positionHandle, coordHandle, yHandle, uHandle, vHandle;
    private final int[] textures = new int[3];
    /**
     * -1 matches no real size, so the first buildTextures always allocates the textures with
     * glTexImage2D.
     */
    private int videoWidth = -1, videoHeight = -1;
    /**
     * Volatile so a buffer set by createBuffers on another thread is seen by drawFrame on the GL
     * thread.
     */
    private volatile FloatBuffer vertexBuffer;
    private final FloatBuffer coordBuffer;
    private boolean built;

    public GLProgram(int position) {
        this.position = position;
        coordBuffer = floatBuffer(TEXTURE);
        // Default quad fills the viewport, corners in the same order as TEXTURE.
        vertexBuffer = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    }

    public boolean isProgramBuilt() {
        return built;
    }

    /** Compiles and links the shaders; needs the GL thread. */
    public void buildProgram() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        yHandle = GLES20.glGetUniformLocation(program, "tex_y");
        uHandle = GLES20.glGetUniformLocation(program, "tex_u");
        vHandle = GLES20.glGetUniformLocation(program, "tex_v");
        // One texture per plane in Y, U, V order; buildTextures and drawFrame index the array the
        // same way.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering smooths scaling, and clamping keeps edge samples from wrapping to
            // the opposite side.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        built = true;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, in native order and in direct memory so GL can read the buffer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put, since GL reads from the buffer's current position.
        buffer.put(values).position(0);
        return buffer;
    }

    /** Sets the quad: four (x, y) clip-space pairs. */
    public void createBuffers(float[] vertices) {
        // Fewer than eight floats cannot give four (x, y) corners, so the previous quad stays.
        if (vertices == null || vertices.length < 8) return;
        vertexBuffer = floatBuffer(vertices);
    }

    /** Uploads the three planes (Y: width x height, U and V: a quarter each). */
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // A new size reallocates each texture with glTexImage2D; an unchanged size only overwrites
        // pixels with glTexSubImage2D, which needs storage already allocated at that size.
        boolean resized = width != videoWidth || height != videoHeight;
        videoWidth = width;
        videoHeight = height;
        // Rows are read byte-packed: a 90-pixel-wide frame has 45-byte chroma rows, which the
        // default 4-byte alignment would misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        ByteBuffer[] planes = {y, u, v};
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half size in each direction, so 640x480 gives 320x240; integer
            // division drops the odd column or row of an odd size.
            int w = i == 0 ? width : width / 2, h = i == 0 ? height : height / 2;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            if (resized) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
            } else {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
            }
        }
    }

    /** Draws the last uploaded frame on the quad. */
    public void drawFrame() {
        GLES20.glUseProgram(program);
        // The volatile field is read once so a concurrent createBuffers cannot swap the buffer
        // between rewinding it and handing it to GL.
        FloatBuffer vertices = vertexBuffer;
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        coordBuffer.position(0);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(coordHandle);
        // Each picture takes three consecutive units, position 0 units 0 to 2 and position 1 units
        // 3 to 5, so programs with different positions keep separate bindings.
        int unit = position * 3;
        int[] handles = {yHandle, uHandle, vHandle};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(handles[i], unit + i);
        }
        // Four vertices in bottom-left, bottom-right, top-left, top-right order make two triangles
        // covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
    }
}
