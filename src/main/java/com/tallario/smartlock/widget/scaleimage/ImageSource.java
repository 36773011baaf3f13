/*
 * Holds one non-null Bitmap. The factory bitmap() rejects null with a NullPointerException, and
 * other classes in this package read the field directly.
 */
package com.tallario.smartlock.widget.scaleimage;

import android.graphics.Bitmap;

/**
 * 要在 RxScaleImageView 里显示的图片
 */
public final class ImageSource {

    final Bitmap bitmap;

    private ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageSource bitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(bitmap);
    }
}
