package com.tallario.smartlock.widget.scaleimage.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Interface for image decoding classes, allowing the default {@link android.graphics.BitmapRegionDecoder}
 * decoder to be replaced with a custom decoder.
 */
public interface ImageRegionDecoder {

    /**
     * Initialise the decoder. Must return the original dimensions of the image.
     *
     * @param context context for getting resources.
     * @param uri     URI of the image.
     * @return the original dimensions of the image
     */
    Point init(Context context, Uri uri) throws Exception;

    /**
     * Decode a region of the image with the given sample size.
     *
     * @param sRect      the region to decode
     * @param sampleSize the sample size to load the region
     * @return the decoded bitmap
     */
    Bitmap decodeRegion(Rect sRect, int sampleSize);

    /**
     * @return true if this decoder is ready to decode regions.
     */
    boolean isReady();

    /**
     * Releases the decoder's resources.
     */
    void recycle();

}
