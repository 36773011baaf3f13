package com.tallario.libscan.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes (UTF-8 text) as black-on-white bitmaps with ZXing.
 */
public class EncodingUtils {

    /**
     * A width x height QR code with a quiet zone of margin modules; a logo, when given, covers the
     * middle fifth (high error correction keeps the code readable).
     */
    public static Bitmap createQRCode(String content, int width, int height, int margin, Bitmap logo) {
        Bitmap bitmap = encode(content, width, height, margin, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
        if (bitmap != null && logo != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight(), side = Math.min(w, h) / 5;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2), null);
        }
        return bitmap;
    }

    /**
     * A size x size QR code with a quiet zone of margin modules and the error correction level
     * of the given index (0 L, 1 M, 2 Q, 3 H).
     */
    public static Bitmap createQRCode2(String content, int size, int margin, int level) {
        return encode(content, size, size, margin, ErrorCorrectionLevel.values()[level]);
    }

    private static Bitmap encode(String content, int width, int height, int margin, ErrorCorrectionLevel level) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        hints.put(EncodeHintType.MARGIN, margin);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
