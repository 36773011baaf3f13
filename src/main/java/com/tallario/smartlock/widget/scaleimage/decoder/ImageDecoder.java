package com.tallario.smartlock.widget.scaleimage.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Interface for image decoding classes, allowing the default {@link android.graphics.BitmapFactory}
 * decoder to be replaced with a custom decoder.
 */
public interface ImageDecoder {

    /**
     * Decode an image.
     *
     * @param context context for getting resources.
     * @param uri     URI of the image.
     * @return the decoded bitmap
     */
    Bitmap decode(Context context, Uri uri) throws Exception;

}
