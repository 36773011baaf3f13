/*
 * Callbacks a renderer reports through, plus the zoom and pan operations a view can drive on it;
 * GLFrameRenderer implements IRenderer and calls both listener types.
 */
package com.tallario.smartlock.utils;

public interface GLInterface {

    public interface OnDoubleClickCallback {
        /**
         * GLFrameRenderer calls this on every double-tap animation step with isFinal false, then
         * once at the end with true.
         */
        void doubleClickCallback(float scale, boolean isFinal);
    }

    public interface OnVideoPlayListener {
        void onPlayStart();
    }

    public interface IRenderer {
        void checkIsAdaptScreen();

        void setDoubleClickCallback(GLInterface.OnDoubleClickCallback callback);

        void removeAdaptScreen();

        void scaleVideo(float rate, float focusX, float focusY, float fixRate);

        void moveVideo(float moveX, float moveY, boolean sideMove);

        void onDoubleClick(float moveX, float moveY);

        float getScale();

        float getAdaptScale();

        boolean getSlidingDirection();
    }

}
