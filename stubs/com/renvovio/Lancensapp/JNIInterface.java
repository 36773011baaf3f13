// Stand-in for the native media codec: H.264 through Android's MediaCodec (Robolectric's stand-in codec yields no pictures, so getFrameMore then reports none), G.711 A-law in plain Java.
package com.renvovio.Lancensapp;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.tallario.standin.device.Wire;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class JNIInterface {
    private static final Object LOCK = new Object();
    private static MediaCodec codec;
    private static boolean noDecoder;
    private static byte[] yuv; // last picture, I420
    private static int width, height;
    private static boolean fresh;
    private static long pts;

    /** Drops the decoder and the last picture. */
    public static int initVideo(int channel) {
        synchronized (LOCK) {
            if (codec != null) {
                try {
                    codec.release();
                } catch (Exception ignored) {
                }
            }
            codec = null;
            yuv = null;
            fresh = false;
            return 0;
        }
    }

    /** Feeds one Annex-B access unit; returns len when the decoder took it, 0 when it could not. */
    public static int decodeVideoMore(byte[] frame, int len, int channel) {
        synchronized (LOCK) {
            if (noDecoder || frame == null || len <= 0) return 0;
            try {
                if (codec == null) {
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                    f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    codec.configure(f, null, null, 0);
                    codec.start();
                }
                int in = codec.dequeueInputBuffer(20000);
                if (in < 0) return 0;
                ByteBuffer b = codec.getInputBuffer(in);
                b.clear();
                b.put(frame, 0, Math.min(len, b.remaining()));
                codec.queueInputBuffer(in, 0, b.position(), pts += 66000, 0);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (int out = codec.dequeueOutputBuffer(info, 20000); out >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
                     out = codec.dequeueOutputBuffer(info, 0)) {
                    if (out < 0) continue;
                    Image img = codec.getOutputImage(out);
                    if (img != null) {
                        keep(img);
                        img.close();
                    }
                    codec.releaseOutputBuffer(out, false);
                }
                return len;
            } catch (Throwable e) {
                Log.w("JNIInterface", "no H.264 decoder on this platform, video frames are not decoded: " + e);
                noDecoder = true;
                codec = null;
                return 0;
            }
        }
    }

    private static void keep(Image img) {
        int w = img.getWidth(), h = img.getHeight(), p = 0;
        byte[] o = new byte[w * h * 3 / 2];
        Image.Plane[] pl = img.getPlanes();
        for (int k = 0; k < 3; k++) {
            ByteBuffer b = pl[k].getBuffer();
            int rs = pl[k].getRowStride(), ps = pl[k].getPixelStride(), cw = k == 0 ? w : w / 2, ch = k == 0 ? h : h / 2;
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) o[p++] = b.get(y * rs + x * ps);
            }
        }
        yuv = o;
        width = w;
        height = h;
        fresh = true;
    }

    /** Copies a picture decoded since the last call (I420) and its size; wh = {0, 0} when there is none. */
    public static int getFrameMore(byte[] yuv420p, int[] wh, int channel) {
        synchronized (LOCK) {
            wh[0] = 0;
            wh[1] = 0;
            if (!fresh || yuv == null || yuv420p.length < yuv.length) return 0;
            System.arraycopy(yuv, 0, yuv420p, 0, yuv.length);
            wh[0] = width;
            wh[1] = height;
            fresh = false;
            return yuv.length;
        }
    }

    /** Writes the last picture as a JPEG into buffer; returns its length (larger than buffer: not written), 0 without a picture. */
    public static int getBitmapBufferP(byte[] buffer, int channel) {
        synchronized (LOCK) {
            if (yuv == null) return 0;
            int n = width * height;
            byte[] nv21 = new byte[n * 3 / 2];
            System.arraycopy(yuv, 0, nv21, 0, n);
            for (int i = 0; i < n / 4; i++) {
                nv21[n + 2 * i] = yuv[n + n / 4 + i];
                nv21[n + 2 * i + 1] = yuv[n + i];
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, jpeg)) return 0;
            if (jpeg.size() <= buffer.length) System.arraycopy(jpeg.toByteArray(), 0, buffer, 0, jpeg.size());
            return jpeg.size();
        }
    }

    /** G.711 A-law to 16-bit PCM (LE); returns the PCM byte count. */
    public static int decodeG711Audio(byte[] g711, byte[] pcm, int len) {
        int n = Math.min(Math.min(len, g711.length), pcm.length / 2);
        for (int i = 0; i < n; i++) {
            short s = Wire.unalaw(g711[i]);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return 2 * n;
    }

    /** 16-bit PCM (LE) to G.711 A-law; returns the encoded byte count (half of pcmLen). */
    public static int encodeG711Audio(byte[] g711, byte[] pcm, int pcmLen) {
        return Wire.encodeAlaw(pcm, pcmLen, g711);
    }
}
