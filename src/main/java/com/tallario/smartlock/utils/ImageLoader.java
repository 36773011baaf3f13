package com.tallario.smartlock.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Loads local image files (snapshots, recording thumbnails) into image views.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Loads the file at path into the view; the file may be rewritten under the same name, so it is not cached. */
    public void loadImage(String path, ImageView imageView) {
        if (path == null || imageView == null) return;
        Glide.with(imageView).load(path).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
    }
}
