/*
 * Opens the camera once the preview surface exists, asks for one preview frame at a time and
 * decodes each frame with ZXing on one background thread. A miss asks for the next frame; a hit
 * closes the camera and finishes with the text. The album button instead picks a picture, reads it
 * twice (bounds, then a subsampled bitmap) and runs the same decoder over its RGB pixels. Decode
 * results are posted back to the UI thread before they touch the camera field, which is null
 * whenever the camera is closed.
 */
package com.tallario.libscan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tallario.libscan.R;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a code from the camera preview or from a picture picked in the album and returns its
 * text as RESULT_OK with the extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {

    public static final String EXTRA_RESULT = "result";
    /**
     * Request code that ties the album pick to its answer in onActivityResult.
     */
    private static final int REQUEST_ALBUM = 1;
    private static final int MAX_PICTURE_SIDE = 1024;

    private Camera camera;
    /**
     * A single thread, so frames are decoded one at a time and in order; it is shut down in
     * onDestroy.
     */
    private ExecutorService decoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Created before the surface callback is added, because onPreviewFrame hands its work to
        // this executor.
        decoder = Executors.newSingleThreadExecutor();
        ((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_choose_from_album).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running decode and drops any queued one.
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.tv_choose_from_album) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), REQUEST_ALBUM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick is ignored, and the camera scan keeps running.
        if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String text = decodePicture(data.getData());
            if (text != null) {
                finishWithResult(text);
            } else {
                Toast.makeText(this, R.string.tv_scan_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // Continuous-picture focus is set only when the camera lists it; otherwise the default
            // focus mode stays.
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
            // Turns only the on-screen preview for portrait; the bytes handed to onPreviewFrame
            // are not rotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // One frame per request, so frames never pile up in the executor; onPreviewFrame asks
            // again after each miss.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // A failure anywhere in opening or setting up releases the camera and shows a toast;
            // picking from the album still works.
            closeCamera();
            Toast.makeText(this, R.string.tv_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released whenever the surface goes away, and surfaceCreated opens it again
        // when the surface returns.
        closeCamera();
    }

    /** Decodes one preview frame (NV21, its luminance plane first) off the main thread, then asks for the next one. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        final Camera.Size s = cam.getParameters().getPreviewSize();
        decoder.execute(() -> {
            // The whole frame is the crop; PlanarYUVLuminanceSource reads only the first
            // width*height bytes, the luminance plane.
            final String text = decode(new PlanarYUVLuminanceSource(data, s.width, s.height, 0, 0, s.width, s.height, false));
            runOnUiThread(() -> {
                if (text != null) {
                    finishWithResult(text);
                } else if (camera != null) {
                    camera.setOneShotPreviewCallback(this);
                }
            });
        });
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void finishWithResult(String text) {
        // Releases the camera before the screen finishes, so it is free for whatever opens next.
        closeCamera();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        finish();
    }

    /** Reads the picked picture, scaled down to at most about MAX_PICTURE_SIDE, and decodes it; null when it holds no code. */
    private String decodePicture(Uri uri) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight; no pixels are decoded.
            readBitmap(uri, o);
            // Example: a 4000x3000 picture gives 4000/1024 = 3, which BitmapFactory rounds down to
            // a power of two, 2, so the bitmap is 2000x1500; a picture under 1024 on its long side
            // gives 0, raised to 1.
            o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / MAX_PICTURE_SIDE);
            o.inJustDecodeBounds = false;
            // A stream that is no image yields null here, and the exception from using it is
            // caught below, so the method returns null.
            Bitmap b = readBitmap(uri, o);
            int w = b.getWidth(), h = b.getHeight();
            int[] pixels = new int[w * h];
            b.getPixels(pixels, 0, w, 0, 0, w, h);
            return decode(new RGBLuminanceSource(w, h, pixels));
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap readBitmap(Uri uri, BitmapFactory.Options o) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }

    private static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time per image to find harder codes; CHARACTER_SET sets how byte
        // segments are read as text.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
