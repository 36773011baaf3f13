/*
 * Rotates each bitmap by a fixed angle given at construction. It identifies itself to Glide's
 * memory and disk caches by its class id plus that angle, so instances with equal degrees share
 * cached results and different angles do not.
 */
package com.tallario.smartlock.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that turns the image clockwise by the device's mounting angle.
 */
public class RotateTransformation extends BitmapTransformation {
    private static final String ID = "com.tallario.smartlock.glide.RotateTransformation";
    private final int degrees;

    public RotateTransformation(int degrees) {
        this.degrees = degrees;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.rotateImage(toTransform, degrees);
    }

    @Override
    public boolean equals(Object o) {
        // Must agree with hashCode and updateDiskCacheKey, because Glide compares transformations
        // when it builds cache keys.
        return o instanceof RotateTransformation && ((RotateTransformation) o).degrees == degrees;
    }

    @Override
    public int hashCode() {
        // For example, degrees 90 gives ID.hashCode() * 31 + 90.
        return ID.hashCode() * 31 + degrees;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // The angle is appended as 4 big-endian bytes after the id, so each angle yields its own
        // disk cache key.
        messageDigest.update(ByteBuffer.allocate(4).putInt(degrees).array());
    }
}
