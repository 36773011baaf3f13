/*
 * Shows a media player's video: onSurfaceCreated gives the player a Surface on an external
 * texture, onFrameAvailable flags each new frame, and onDrawFrame on the GL thread takes the frame
 * and draws the quad. Gesture and size calls change scale, leftX and topY under the object's lock
 * and rebuild the vertex buffer, which the draw reads through a volatile field. updateVertices
 * multiplies every corner by a letterbox factor so the picture keeps the video's aspect while the
 * pan limits work in the unscaled square.
 */
package com.tallario.smartlock.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays a media player's video through an OpenGL texture, letterboxed to the video's aspect, and
 * lets gestures zoom (1x to 10x) and pan it. The quad's top-left corner sits at (leftX, topY) in
 * clip space and each side is 2 * scale long, the same model as GLFrameRenderer.
 */
public class GLVideoRenderer implements GLSurfaceView.Renderer, GLInterface.IRenderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Texture coordinates are run through the SurfaceTexture's transform matrix, which can flip or
     * crop the frame.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * SurfaceTexture frames live in an external OES texture, which needs this extension and
     * sampler instead of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * DOUBLE_CLICK_SCALE is the zoom a double tap goes to from 1x.
     */
    private static final float MIN_SCALE = 1f, MAX_SCALE = 10f, DOUBLE_CLICK_SCALE = 3f;

    private final IMediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final float[] texMatrix = new float[16];
    /**
     * Same corner order as vertices; texMatrix maps these unit coordinates into the frame.
     */
    private final FloatBuffer texCoords = floatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    private volatile FloatBuffer vertices = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Set on the thread that delivers frames and cleared on the GL thread, hence volatile.
     */
    private volatile boolean frameAvailable;
    private int program, texture, positionHandle, texCoordHandle, texMatrixHandle;

    /**
     * Surface sizes are kept at least 1 so the ratio divisions never divide by zero; a video size
     * of 0 means unknown, which turns the letterbox off.
     */
    private int surfaceWidth = 1, surfaceHeight = 1, videoWidth, videoHeight;
    private float scale = 1f, leftX = -1f, topY = 1f;
    private boolean animating;
    private GLInterface.OnDoubleClickCallback doubleClickCallback;

    public GLVideoRenderer(Context context, IMediaPlayer player) {
        this.player = player;
        // The display size serves until onSurfaceChanged reports the real one.
        surfaceWidth = Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
        surfaceHeight = Math.max(1, context.getResources().getDisplayMetrics().heightPixels);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Builds the program and the texture, and hands the player a new surface on it. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A recreated GL surface brings a new texture, so the old Surface and SurfaceTexture bound
        // to the old one are released before being replaced.
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        player.setSurface(surface);
        // Identity until the first frame supplies its own transform.
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        synchronized (this) {
            surfaceWidth = Math.max(1, width);
            surfaceHeight = Math.max(1, height);
            // Any surface size change resets zoom and pan to 1x.
            initScale();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (frameAvailable && surfaceTexture != null) {
            // The flag is cleared before updateTexImage, so a frame that arrives during the update
            // sets it again and is taken next draw.
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            // The transform can change from frame to frame, so it is read right after each frame
            // is latched.
            surfaceTexture.getTransformMatrix(texMatrix);
        }
        // The black clear fills the letterbox bars left outside the quad.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // The volatile buffer is read once so a gesture thread cannot swap it mid-setup.
        FloatBuffer quad = vertices;
        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        frameAvailable = true;
    }

    /** The player's video size; the picture is letterboxed to it. */
    public synchronized void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateVertices();
    }

    private void initScale() {
        scale = 1f;
        leftX = -1f;
        topY = 1f;
        updateVertices();
    }

    /** Keeps the zoomed quad covering the letterboxed area. */
    private void checkLimit() {
        // The quad must always cover the square from -1 to 1: at scale 2 it is 4 wide, so leftX is
        // held within -3 to -1; at scale 1 leftX is pinned to -1 and topY to 1.
        leftX = Math.max(1 - scale * 2, Math.min(-1f, leftX));
        topY = Math.min(scale * 2 - 1, Math.max(1f, topY));
    }

    private void updateVertices() {
        float fx = 1f, fy = 1f;
        if (videoWidth > 0 && videoHeight > 0) {
            // Example: a 1080x1920 surface (ratio 1.778) and 1920x1080 video (0.5625) give fy =
            // 0.5625 / 1.778 = 0.316, so the picture spans y -0.316 to 0.316 with bars above and
            // below.
            float surfaceRatio = surfaceHeight * 1f / surfaceWidth, videoRatio = videoHeight * 1f / videoWidth;
            if (surfaceRatio < videoRatio) fx = surfaceRatio / videoRatio;
            else fy = videoRatio / surfaceRatio;
        }
        float left = leftX * fx, right = (leftX + scale * 2) * fx, top = topY * fy, bottom = (topY - scale * 2) * fy;
        vertices = floatBuffer(new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    /** Re-applies the pan limits; there is no fill-screen zoom for a letterboxed video. */
    @Override
    public synchronized void checkIsAdaptScreen() {
        checkLimit();
        updateVertices();
    }

    @Override
    public void setDoubleClickCallback(GLInterface.OnDoubleClickCallback callback) {
        doubleClickCallback = callback;
    }

    /** Nothing is scheduled here: the video never re-fits itself. */
    @Override
    public void removeAdaptScreen() {
    }

    /** Zooms about the focus point (pixels); fixRate > 0 sets the zoom, else it is multiplied by rate. */
    @Override
    public synchronized void scaleVideo(float rate, float focusX, float focusY, float fixRate) {
        // fixRate is used as the zoom itself, as onDoubleClick does; otherwise the current zoom is
        // multiplied by rate, and either is clamped to 1 to 10.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, fixRate > 0 ? fixRate : scale * rate));
        boolean sized = videoWidth > 0 && videoHeight > 0;
        float surfaceRatio = surfaceHeight * 1f / surfaceWidth, videoRatio = sized ? videoHeight * 1f / videoWidth : surfaceRatio;
        // Turns the focus pixel into clip space (-1 to 1) and divides by the same letterbox factor
        // updateVertices applies, giving a point in the unscaled square.
        float fx = (focusX - surfaceWidth / 2f) / (surfaceWidth / 2f) / Math.min(1f, surfaceRatio / videoRatio);
        float fy = (surfaceHeight / 2f - focusY) / (surfaceHeight / 2f) / Math.min(1f, videoRatio / surfaceRatio);
        // Distances from the focus grow by target / scale, so the point under the finger stays
        // put: going from 1x to 2x about 0 moves leftX from -1 to -2.
        leftX = fx + (leftX - fx) * (target / scale);
        topY = fy + (topY - fy) * (target / scale);
        scale = target;
        checkLimit();
        updateVertices();
    }

    /** Pans by pixels (y grows upwards). */
    @Override
    public synchronized void moveVideo(float moveX, float moveY, boolean sideMove) {
        // Pixels become clip units: dragging across half the surface width moves the quad by 1.
        leftX += moveX / (surfaceWidth / 2f);
        topY += moveY / (surfaceHeight / 2f);
        checkLimit();
        updateVertices();
    }

    /** Zooms to 3x about the tap, or back to 1x when zoomed in, animated. */
    @Override
    public void onDoubleClick(final float x, final float y) {
        // Double taps during a running animation are ignored.
        if (animating) return;
        animating = true;
        // Animates from the current zoom back to 1x when zoomed in, otherwise to 3x.
        ValueAnimator animator = ValueAnimator.ofFloat(scale, scale > MIN_SCALE ? MIN_SCALE : DOUBLE_CLICK_SCALE);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Each animated value is passed as fixRate, so rate 1 is unused and the zoom
                // tracks the animation about the tap point.
                scaleVideo(1f, x, y, value);
                if (doubleClickCallback != null) doubleClickCallback.doubleClickCallback(value, false);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // The final callback, flagged true, reports the zoom the animation ended at.
                if (doubleClickCallback != null) doubleClickCallback.doubleClickCallback(scale, true);
            }
        });
        animator.start();
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public float getAdaptScale() {
        return MIN_SCALE;
    }

    @Override
    public boolean getSlidingDirection() {
        return true;
    }
}
