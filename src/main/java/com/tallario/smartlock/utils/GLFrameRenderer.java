/*
 * Pulls planar YUV 4:2:0 frames from a native source on each GL draw, splits them into Y, U and V
 * planes and draws them as a textured rectangle. The rectangle's position and size provide pinch
 * zoom, panning, double-tap zoom and a zoom that fills the screen. The rectangle is kept as a
 * top-left corner (leftScaleX, topScaleY) plus a scale in normalized device coordinates.
 * scaleVideo and moveVideo change these values, clamp them and rebuild the vertex quad through
 * update(w, h). The synchronized blocks guard the plane buffers, which onDrawFrame shares with the
 * size changes that reallocate them. Drawing continues only while isAlwaysRefresh holds, because
 * each frame requests the next one.
 */
package com.tallario.smartlock.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.renvovio.Lancensapp.JNIInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer, GLInterface.IRenderer {

    /**
     * Every use is null-checked because release() clears it; after that, drawing and quad updates
     * are skipped.
     */
    private GLProgram prog = null;

    /**
     * Hold the last uploaded Y, U and V planes; they are reallocated only when the frame size
     * changes and are accessed under this object's lock.
     */
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;

    /**
     * Size of the current frame; zero until the first sized frame arrives, and moveVideo, reset,
     * resetNormal and adaptScreen2 return early or skip while either is zero.
     */
    private int mVideoWidth = 0, mVideoHeight = 0;

    private GLInterface.OnVideoPlayListener mListener;

    private GLSurfaceView mTargetSurface;

    private boolean isAlwaysRefresh = false;

    /**
     * Rotation in degrees; 0, 180, 90 and any other value each get their own vertex order in
     * updateVideo, and 0 or 180 also select the letterboxing math in update(w, h).
     */
    private int orientation = 0;

    /**
     * Viewport size in pixels, seeded from the display metrics and replaced in onSurfaceChanged.
     */
    private int mSurfaceWidth, mSurfaceHeight;

    private boolean videoFullScreen = false;

    /**
     * When false, no new frame is read, so mWH stays zero and the previous planes are drawn again.
     */
    private boolean getFrameAble = false;

    /**
     * Passed unchanged to JNIInterface.getFrameMore on each read.
     */
    private int position;

    /**
     * Reused frame buffer sized for MAX pixels: a Y plane plus two quarter-size chroma planes.
     */
    private byte[] yuv420pBuf = null;

    /**
     * Zoom factor, clamped to MIN_SCALE..MAX_SCALE by scaleVideo; before letterbox factors the
     * quad is 2 * scale units wide and tall.
     */
    private float scale = 1.0f;
    /**
     * Top-left corner of the quad in normalized device coordinates; -1 and 1 at scale 1 cover the
     * full viewport.
     */
    private float leftScaleX = -1;
    private float topScaleY = 1;
    private static final int MIN_SCALE = 1;
    private static final int MAX_SCALE = 10;
    private GLInterface.OnDoubleClickCallback doubleClickCallback;
    /**
     * Set while a double-tap animation runs so that further double-taps are ignored until it ends.
     */
    private boolean doingAnimator = false;

    /**
     * Largest accepted frame area in pixels; frames with w * h above this are dropped without
     * drawing.
     */
    private static final int MAX = 1920 * 1080;

    private static final float DOUBLE_CLICK_SCALE = 3f;

    public GLFrameRenderer(GLInterface.OnVideoPlayListener listener, GLSurfaceView surface, DisplayMetrics dm, int position) {
        mListener = listener;
        mTargetSurface = surface;
        mSurfaceWidth = dm.widthPixels;
        mSurfaceHeight = dm.heightPixels;
        this.position = position;
        // Both flags start true so onDrawFrame reads frames and requests the next render from the
        // start.
        isAlwaysRefresh = true;
        prog = new GLProgram(0);
        getFrameAble = true;
    }

    public void setVideoFullScreen(boolean videoFullScreen) {
        this.videoFullScreen = videoFullScreen;
        // Entering full screen applies the fill zoom at once without first resetting scale;
        // leaving full screen changes only the flag, which update(w, h) reads on the next rebuild.
        if (videoFullScreen) {
            adaptScreen2(false);
        }
    }

    private final int TAG_ADAPTSCREEN = 0;

    /**
     * Created in a field initializer, so it runs on the Looper of the thread that constructs the
     * renderer; it handles only the delayed fill zoom.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_ADAPTSCREEN:
                    adaptScreen();
                    break;
            }
            return false;
        }
    });

    private void adaptScreen() {
        adaptScreen(500);
    }

    public void adaptScreenAtDuration(int duration) {
        // Removing first keeps a single pending fill zoom, so repeated calls restart the delay
        // instead of stacking.
        handler.removeMessages(TAG_ADAPTSCREEN);
        handler.sendEmptyMessageDelayed(TAG_ADAPTSCREEN, duration);
    }

    public void removeAdaptScreen() {
        handler.removeMessages(TAG_ADAPTSCREEN);
    }

    /**
     * Schedules an immediate fill zoom when the current scale is below the target adaptScreen
     * would pick from the same ratio comparison.
     */
    public void checkIsAdaptScreen() {
        float heightWidthScale = mSurfaceHeight * 1.0f / mSurfaceWidth;
        float whScale = mVideoWidth * 1.0f / mVideoHeight;
        if (heightWidthScale == whScale) {
            if (scale < 1f) {
                adaptScreenAtDuration(0);
            }
        } else if (heightWidthScale < whScale) {
            final float widScale = whScale / heightWidthScale;
            if (scale < widScale) {
                adaptScreenAtDuration(0);
            }
        } else {
            final float heightScale = heightWidthScale / whScale;
            if (scale < heightScale) {
                adaptScreenAtDuration(0);
            }
        }
    }

    /**
     * Scale produced by the last adaptScreen2 run; onDoubleClick zooms back to it in full screen.
     */
    private float adaptScale = 1.0f;

    /**
     * Each animator step passes the aspect-ratio quotient as fixRate, so scaleVideo sets that
     * scale directly around the surface centre.
     */
    private void adaptScreen(int duration) {
        handler.removeMessages(TAG_ADAPTSCREEN);
        float heightWidthScale = mSurfaceHeight * 1.0f / mSurfaceWidth;
        float whScale = mVideoWidth * 1.0f / mVideoHeight;
        if (heightWidthScale == whScale) {
            resetNormal();
        } else if (heightWidthScale < whScale) {
            final float widScale = whScale / heightWidthScale;
            ValueAnimator animator = ValueAnimator.ofFloat(scale, widScale);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    scaleVideo(value, mSurfaceWidth / 2, mSurfaceHeight / 2, widScale);
                }
            });
            animator.setDuration(500);
            animator.start();
        } else {
            final float heightScale = heightWidthScale / whScale;
            ValueAnimator animator = ValueAnimator.ofFloat(scale, heightScale);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    scaleVideo(value, mSurfaceWidth / 2, mSurfaceHeight / 2, heightScale);
                }
            });
            animator.setDuration(duration);
            animator.start();
        }
    }

    /**
     * Jumps straight to the fill scale. With animator true it first returns to scale 1 and the
     * full-viewport corner, so the corner math in scaleVideo starts from a known state. Example: a
     * 1000x2000 surface (ratio 2) with 1000x1000 video (ratio 1) takes the last branch with
     * heightScale 2, so scale becomes 2.
     */
    private void adaptScreen2(boolean animator) {
        if (animator) {
            initScale();
        }
        handler.removeMessages(TAG_ADAPTSCREEN);
        // Without a frame size the ratios would divide by zero, so nothing changes, adaptScale
        // included.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        int width = mSurfaceWidth;
        int height = mSurfaceHeight;
        float heightWidthScale = mSurfaceHeight * 1.0f / mSurfaceWidth;
        float whScale = mVideoWidth * 1.0f / mVideoHeight;
        if (heightWidthScale == whScale) {
            resetNormal();
        } else if (heightWidthScale < whScale) {
            final float widScale = whScale / heightWidthScale;
            scaleVideo(widScale, width / 2, height / 2, widScale);
        } else {
            final float heightScale = heightWidthScale / whScale;
            scaleVideo(heightScale, width / 2, height / 2, heightScale);
        }
        adaptScale = scale;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (prog != null && !prog.isProgramBuilt()) {
            prog.buildProgram();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport spans the whole surface; zoom and letterboxing are done purely through
        // vertex positions.
        GLES20.glViewport(0, 0, width, height);
        updateWidthHeight(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A full Y plane of MAX bytes plus U and V planes of MAX / 4 each gives 3,110,400 bytes.
        int mLen = MAX * 3 / 2;
        // The native call writes width and height here; they stay 0 when no frame is read.
        int[] mWH = {0, 0};
        if (yuv420pBuf == null) {
            yuv420pBuf = new byte[mLen];
        }
        if (getFrameAble) {
            // 获取新接口一帧原始数据
            JNIInterface.getFrameMore(yuv420pBuf, mWH, position);
        }
        int mWidth = mWH[0];
        int mHeight = mWH[1];
        int mLenYuv = mWidth * mHeight;
        // Oversized frames would not fit the split below, so the frame is skipped but the next
        // render is still requested to keep the loop alive.
        if (mLenYuv > MAX) {
            if (mTargetSurface != null && isAlwaysRefresh) {
                mTargetSurface.requestRender();
            }
            return;
        }
        byte[] yData, uData, vData;
        // Planar 4:2:0 layout: Y is w * h bytes, then U and V are w * h / 4 each. For 640x480, Y
        // takes bytes 0..307200, U the next 76800 bytes and V the 76800 after that.
        yData = Arrays.copyOfRange(yuv420pBuf, 0, mLenYuv);
        uData = Arrays.copyOfRange(yuv420pBuf, mLenYuv, mLenYuv + mLenYuv / 4);
        vData = Arrays.copyOfRange(yuv420pBuf, mLenYuv + mLenYuv / 4, mLenYuv + mLenYuv / 2);
        // A sized frame rebuilds the quad and, if the size changed, the plane buffers before they
        // are filled; onPlayStart fires on every sized frame, not only the first.
        if (mWidth > 0 && mHeight > 0) {
            update(mWidth, mHeight);
            if (mListener != null) {
                mListener.onPlayStart();
            }
        }
        // With zero size the copies are empty, and because clear() only resets position, the last
        // frame's bytes remain and are drawn again.
        update(yData, uData, vData);
        synchronized (this) {
            if (yBuffer != null && isAlwaysRefresh) {
                // Rewinds so the texture upload reads each plane from its start after put()
                // advanced the position.
                yBuffer.position(0);
                uBuffer.position(0);
                vBuffer.position(0);
                if (prog != null) {
                    prog.buildTextures(yBuffer, uBuffer, vBuffer, mVideoWidth, mVideoHeight);
                    // Clearing to transparent black stops earlier frames from showing outside the
                    // letterboxed or panned quad.
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    prog.drawFrame();
                }
            }
        }
        // Each frame requests the next, which keeps drawing going; setAlwaysRefresh(false) breaks
        // the chain.
        if (mTargetSurface != null && isAlwaysRefresh) {
            mTargetSurface.requestRender();
        }
    }

    /**
     * Picks per-axis shrink factors so the video keeps its aspect ratio inside the surface, then
     * rebuilds the quad. For 0 or 180 the video ratio is h / w. In other orientations it is w / h
     * and applies only in full screen; otherwise both factors are 1. Example: a 1080x1920 surface
     * (ratio 1.778) with 1920x1080 video (ratio 0.5625) shrinks Y to 0.316, a centred band about
     * 607 pixels tall.
     */
    private void update(int w, int h) {
        if (w > 0 && h > 0) {
            if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                float heightWidth = mSurfaceHeight * 1.0f / mSurfaceWidth;
                if (orientation != 0 && orientation != 180) {
                    if (videoFullScreen) {
                        float widHeight = w * 1.0f / h;
                        if (heightWidth == widHeight) {
                            updateVideo(1f, 1f);
                        } else if (heightWidth < widHeight) {
                            float scaleX = heightWidth / widHeight;
                            updateVideo(scaleX, 1f);
                        } else {
                            float scaleY = widHeight / heightWidth;
                            updateVideo(1f, scaleY);
                        }
                    } else {
                        updateVideo(1f, 1f);
                    }
                } else {
                    float widHeight = h * 1.0f / w;
                    if (heightWidth == widHeight) {
                        updateVideo(1f, 1f);
                    } else if (heightWidth < widHeight) {
                        float scaleX = heightWidth / widHeight;
                        updateVideo(scaleX, 1f);
                    } else {
                        float scaleY = widHeight / heightWidth;
                        updateVideo(1f, scaleY);
                    }
                }
            }
            // Buffers are replaced only on a size change, and the three references are swapped
            // together under the lock that onDrawFrame also takes.
            if (w != mVideoWidth || h != mVideoHeight) {
                this.mVideoWidth = w;
                this.mVideoHeight = h;
                int yarraySize = w * h;
                int uvarraySize = yarraySize / 4;
                synchronized (this) {
                    if (yBuffer != null) {
                        yBuffer = null;
                    }
                    if (uBuffer != null) {
                        uBuffer = null;
                    }
                    if (vBuffer != null) {
                        vBuffer = null;
                    }
                    yBuffer = ByteBuffer.allocate(yarraySize);
                    uBuffer = ByteBuffer.allocate(uvarraySize);
                    vBuffer = ByteBuffer.allocate(uvarraySize);
                }
            }
        }
    }

    /**
     * Builds the corners from the corner point, scale and shrink factors: the right edge is
     * leftScaleX + 2 * scale and the bottom is topScaleY - 2 * scale. Each orientation passes the
     * same four corners to createBuffers in a different order.
     */
    private void updateVideo(float widScale, float heightScale) {
        float left, bottom, right, top;
        if (orientation == 0 || orientation == 180) {
            if (orientation == 0) {
                left = leftScaleX * widScale;
                right = (leftScaleX + scale * 2) * widScale;
                top = topScaleY * heightScale;
                bottom = (topScaleY - scale * 2) * heightScale;
                if (prog != null) {
                    prog.createBuffers(new float[]{left, bottom, right, bottom, left, top, right, top});
                }
            } else {
                float[] verticesCoord = new float[8];
                verticesCoord[0] = (leftScaleX + scale * 2) * widScale;
                verticesCoord[1] = topScaleY * heightScale;
                verticesCoord[2] = leftScaleX * widScale;
                verticesCoord[3] = topScaleY * heightScale;
                verticesCoord[4] = (leftScaleX + scale * 2) * widScale;
                verticesCoord[5] = (topScaleY - scale * 2) * heightScale;
                verticesCoord[6] = leftScaleX * widScale;
                verticesCoord[7] = (topScaleY - scale * 2) * heightScale;
                if (prog != null) {
                    prog.createBuffers(verticesCoord);
                }
            }
        } else {
            float[] verticesCoord = new float[8];
            if (orientation == 90) {
                verticesCoord[0] = leftScaleX * widScale;
                verticesCoord[1] = topScaleY * heightScale;
                verticesCoord[2] = leftScaleX * widScale;
                verticesCoord[3] = (topScaleY - scale * 2) * heightScale;
                verticesCoord[4] = (leftScaleX + scale * 2) * widScale;
                verticesCoord[5] = topScaleY * heightScale;
                verticesCoord[6] = (leftScaleX + scale * 2) * widScale;
                verticesCoord[7] = (topScaleY - scale * 2) * heightScale;
            } else {
                verticesCoord[0] = (leftScaleX + scale * 2) * widScale;
                verticesCoord[1] = (topScaleY - scale * 2) * heightScale;
                verticesCoord[2] = (leftScaleX + scale * 2) * widScale;
                verticesCoord[3] = topScaleY * heightScale;
                verticesCoord[4] = leftScaleX * widScale;
                verticesCoord[5] = (topScaleY - scale * 2) * heightScale;
                verticesCoord[6] = leftScaleX * widScale;
                verticesCoord[7] = topScaleY * heightScale;
            }
            if (prog != null) {
                prog.createBuffers(verticesCoord);
            }
        }
    }

    private void update(byte[] ydata, byte[] udata, byte[] vdata) {
        synchronized (this) {
            // The slices from onDrawFrame match the capacities that update(w, h) allocated for the
            // same size.
            if (yBuffer != null && uBuffer != null && vBuffer != null) {
                yBuffer.clear();
                uBuffer.clear();
                vBuffer.clear();
                yBuffer.put(ydata, 0, ydata.length);
                uBuffer.put(udata, 0, udata.length);
                vBuffer.put(vdata, 0, vdata.length);
            }
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * 视频缩放
     *
     * @param rate    新手势缩放比
     * @param focusX  手势焦位置
     * @param focusY  手势焦位置
     * @param fixRate 目标缩放比例, 不大于0时使用scale * rate
     */
    public void scaleVideo(float rate, float focusX, float focusY, float fixRate) {
        // A fixRate above 0 overrides the relative rate, so the animations pass their absolute
        // target there.
        float checkRate = fixRate > 0 ? fixRate : scale * rate;
        if (checkRate <= MIN_SCALE) {
            checkRate = MIN_SCALE;
        } else if (checkRate >= MAX_SCALE) {
            checkRate = MAX_SCALE;
        }
        // Converts the focus point from pixels to normalized coordinates, with Y flipped so that
        // up is positive.
        float horizontalScale = (focusX - mSurfaceWidth / 2f) / (mSurfaceWidth / 2f);
        float verticalScale = (mSurfaceHeight / 2f - focusY) / (mSurfaceHeight / 2f);
        //根据放大比例更新新的左上角坐标
        leftScaleX = horizontalScale + (leftScaleX - horizontalScale) * (checkRate / scale);
        // Scaling about the focus keeps the point under it fixed. Example: going from scale 1 to 2
        // at the centre moves leftScaleX from -1 to 0 + (-1 - 0) * 2 = -2, so the quad spans
        // -2..2.
        topScaleY = verticalScale + (topScaleY - verticalScale) * (checkRate / scale);
        scale = checkRate;
        // A zero move reuses the clamping in moveVideo and rebuilds the quad through update(w, h).
        moveVideo(0, 0, true);
    }

    /**
     * 视频平移
     *
     * @param moveX    平移x轴距离
     * @param moveY    平移y轴距离
     */
    public void moveVideo(float moveX, float moveY, boolean sideMove) {
        // Pixel deltas become normalized units through 2 / surface size; the clamping rules then
        // depend on orientation and full screen.
        if (orientation != 0 && orientation != 180) {
            if (videoFullScreen) {
                if (mVideoWidth != 0 && mVideoHeight != 0) {
                    leftScaleX += moveX * 2 / mSurfaceWidth / 1;
                    topScaleY += moveY * 2 / mSurfaceHeight / 1;
                    float heightWidthScale = mSurfaceHeight * 1.0f / mSurfaceWidth;
                    float whScale = mVideoWidth * 1.0f / mVideoHeight;
                    if (heightWidthScale == whScale) {
                        checkLimit();
                    } else if (heightWidthScale < whScale) {
                        // Here the X shrink factor from update(w, h) is 1 / widScale, so bounding
                        // leftScaleX to [widScale - 2 * scale, -widScale] keeps the on-screen left
                        // edge at or beyond -1 and the right edge at or beyond 1.
                        float widScale = whScale / heightWidthScale;
                        if (scale < widScale) {
                            if (leftScaleX > -1) {
                                leftScaleX = -1;
                            }
                        } else {
                            if (leftScaleX > -widScale) {
                                leftScaleX = -widScale;
                            }
                            if (leftScaleX < widScale - scale * 2) {
                                leftScaleX = 1 * widScale - scale * 2;
                            }
                        }
                        if (topScaleY < 1) {
                            topScaleY = 1;
                        }
                        if (topScaleY > scale * 2 - 1) {
                            topScaleY = scale * 2 - 1;
                        }
                    } else {
                        // The Y shrink factor is 1 / heightScale here, so topScaleY in
                        // [heightScale, 2 * scale - heightScale] keeps both on-screen vertical
                        // edges outside the viewport.
                        float heightScale = heightWidthScale / whScale;
                        if (leftScaleX > -1) {
                            leftScaleX = -1;
                        }
                        if (leftScaleX < 1 - scale * 2) {
                            leftScaleX = 1 - scale * 2;
                        }
                        if (scale < heightScale) {
                            if (topScaleY < 1) {
                                topScaleY = 1;
                            }
                            if (topScaleY > scale * 2 - 1) {
                                topScaleY = scale * 2 - 1;
                            }
                        } else {
                            if (topScaleY < heightScale) {
                                topScaleY = heightScale;
                            }
                            if (topScaleY > scale * 2 - heightScale) {
                                topScaleY = scale * 2 - heightScale;
                            }
                        }
                    }
                }
            } else {
                if (mVideoWidth != 0 && mVideoHeight != 0) {
                    leftScaleX += moveX * 2 / mSurfaceWidth / 1;
                    topScaleY += moveY * 2 / mSurfaceHeight / 1;
                    checkLimit();
                }
            }
        } else {
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                if (orientation == 0) {
                    leftScaleX += moveX / (mSurfaceWidth / 2f);
                    topScaleY += moveY / (mSurfaceHeight / 2f);
                } else {
                    leftScaleX += moveX * 2 / mSurfaceWidth / 1;
                    topScaleY += moveY * 2 / mSurfaceHeight / 1;
                }
                checkLimit();
            }
        }
        update(mVideoWidth, mVideoHeight);
    }

    /**
     * Keeps the quad covering the whole viewport: the left edge stays at most -1, the right edge
     * (left + 2 * scale) at least 1, and likewise vertically. At scale 1 this pins the corner to
     * (-1, 1); at scale 2, leftScaleX may range over -3..-1.
     */
    private void checkLimit() {
        if (leftScaleX > -1) {
            leftScaleX = -1;
        }
        if (topScaleY < 1) {
            topScaleY = 1;
        }
        if (leftScaleX < 1 - scale * 2) {
            leftScaleX = 1 - scale * 2;
        }
        if (topScaleY > scale * 2 - 1) {
            topScaleY = scale * 2 - 1;
        }
    }

    public void reset() {
        reset(1000);
    }

    /**
     * 重置放大图片  归位
     */
    public void reset(int duration) {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        // Returns to scale 1 and the full-viewport corner, then rebuilds the quad; resetNormal
        // does the same.
        initScale();
        update(mVideoWidth, mVideoHeight);
    }

    public void resetNormal() {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        initScale();
        update(mVideoWidth, mVideoHeight);
    }

    public void setDoubleClickCallback(GLInterface.OnDoubleClickCallback callback) {
        doubleClickCallback = callback;
    }

    /**
     * 双击放大
     *
     * @param moveX 双击x坐标
     * @param moveY 双击y坐标
     */
    public void onDoubleClick(float moveX, float moveY) {
        if (doingAnimator) {
            return;
        }
        doingAnimator = true;
        ValueAnimator an;
        GLFrameRenderer glFrameRenderer = this;
        // Toggles between two scales: in full screen between adaptScale and DOUBLE_CLICK_SCALE,
        // otherwise between 1 and DOUBLE_CLICK_SCALE, zooming out whenever scale is already above
        // the base. Example: outside full screen at scale 1 it animates 1 to 3, and a second
        // double-tap animates 3 to 1.
        if (videoFullScreen) {
            if (scale > adaptScale) {
                an = ValueAnimator.ofFloat(scale, adaptScale);
            } else {
                an = ValueAnimator.ofFloat(scale, DOUBLE_CLICK_SCALE);
            }
        } else {
            if (scale > 1) {
                an = ValueAnimator.ofFloat(scale, 1);
            } else {
                an = ValueAnimator.ofFloat(scale, DOUBLE_CLICK_SCALE);
            }
        }
        an.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The animated value is passed as fixRate, so scale follows it exactly while
                // zooming about the tapped point; the first argument has no effect here.
                scaleVideo(scale, moveX, moveY, value);
                if (glFrameRenderer.doubleClickCallback != null) {
                    glFrameRenderer.doubleClickCallback.doubleClickCallback(value, false);
                }
            }
        });
        an.setDuration(300);
        an.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag re-enables double-tap, and the final callback reports the
                // scale after clamping.
                doingAnimator = false;
                if (glFrameRenderer.doubleClickCallback != null) {
                    glFrameRenderer.doubleClickCallback.doubleClickCallback(scale, true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        an.start();
    }

    public void release() {
        mListener = null;
        doubleClickCallback = null;
        prog = null;
        // Drops pending fill zooms; with prog null, onDrawFrame and updateVideo skip all GL work.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public float getScale() {
        return this.scale;
    }

    @Override
    public float getAdaptScale() {
        return adaptScale;
    }

    private void initScale() {
        scale = 1.0f;
        leftScaleX = -1;
        topScaleY = 1;
    }

    public void setOnVideoPlayListener(GLInterface.OnVideoPlayListener listener) {
        this.mListener = listener;
    }

    /**
     * Called from onSurfaceChanged. Orientation 0 drops any zoom, while other orientations in full
     * screen recompute the fill zoom from scale 1. In both cases the quad is rebuilt for the new
     * surface ratio.
     */
    public void updateWidthHeight(int surfaceWidth, int surfaceHeight) {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        if (orientation == 0) {
            initScale();
        } else {
            if (videoFullScreen) {
                adaptScreen2(true);
            }
        }
        update(mVideoWidth, mVideoHeight);
    }

    public boolean isAlwaysRefresh() {
        return isAlwaysRefresh;
    }

    public void setAlwaysRefresh(boolean alwaysRefresh) {
        this.isAlwaysRefresh = alwaysRefresh;
        // Turning refresh on requests a render, which restarts the chain that onDrawFrame keeps
        // going.
        if (mTargetSurface != null && isAlwaysRefresh) {
            mTargetSurface.requestRender();
        }
    }

    public boolean getSlidingDirection() {
        // Returns true unless in full screen with video w / h above surface h / w, the case that
        // moveVideo clamps with widScale.
        if (videoFullScreen) {
            float heightWidthScale = mSurfaceHeight * 1.0f / mSurfaceWidth;
            float whScale = mVideoWidth * 1.0f / mVideoHeight;
            return heightWidthScale >= whScale;
        } else {
            return true;
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public boolean isGetFrameAble() {
        return getFrameAble;
    }

    public void setGetFrameAble(boolean getFrameAble) {
        this.getFrameAble = getFrameAble;
        // Stopping frame reads also stops the render loop, and resuming them restarts it.
        setAlwaysRefresh(getFrameAble);
    }


}
