/*
 * Records a JPEG live stream as a folder of frame files plus an info file, then encodes them into
 * an MP4. The recording constructor creates the folder, putData adds frames, and startEncode
 * closes the job and encodes it on a new thread. encode feeds the frames through an H.264
 * MediaCodec encoder into Mp4Coder, appends the cached AAC audio, and deletes the folder whatever
 * the outcome. ACTIVE, shared across instances, keeps getEncodeInfoToSdCard from picking up
 * folders this process is still writing or encoding. Folders it does pick up go to the list
 * constructor and continueEncode.
 */
package com.tallario.smartlock.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallario.smartlock.model.MediaVo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Records a JPEG live stream to MP4. Each recording gets a folder under
 * FileManager.getJpeg2Mp4RootFile() holding its frames ("<index>_<millis>.jpg") and an info file;
 * startEncode turns the frames into H.264 with MediaCodec and hands them, with the cached AAC
 * audio, to Mp4Coder, which muxes, rotates and announces the MP4 like a normal recording. Folders
 * left by a killed process are found by getEncodeInfoToSdCard and finished by continueEncode.
 */
public class JpegToMp4Manager {
    /**
     * Written into every recording folder; a folder without it is never treated as a recording by
     * the scan.
     */
    private static final String INFO = "info.json";
    /**
     * Keys of a job map, which is stored as JSON in the info file and read back as a map of the
     * same shape.
     */
    private static final String KEY_DIR = "dir", KEY_UID = "uid", KEY_ORIENTATION = "orientation", KEY_NAME = "name", KEY_AAC = "aac";
    /** Folders that this process is still recording or encoding. */
    private static final Set<String> ACTIVE = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set only by the list constructor and read only by continueEncode.
     */
    private List<Map<String, Object>> jobs;
    /**
     * The recording in progress; null once startEncode has run, and always null in the list
     * constructor, so putData then stores nothing.
     */
    private Map<String, Object> job;
    private StartEncodeCallBack callBack;
    /**
     * Running frame number that goes into each file name; its zero padding makes name order equal
     * frame order.
     */
    private int index;
    private String lastPath;

    public interface StartEncodeCallBack {
        void onStartEncode();
    }

    /** Folder of the cached audio of JPEG recordings; ends with a separator. */
    public static String getAACCachePath(Context context) {
        // The audio folder sits beside the recording folders but holds no info file, so
        // getEncodeInfoToSdCard skips it.
        return FileManager.getJpeg2Mp4RootFile() + File.separator + "aac" + File.separator;
    }

    /** Starts a recording of the device's stream; the MP4 is named by the device and this moment. */
    public JpegToMp4Manager(Context context, String uid, int orientation, StartEncodeCallBack callBack) {
        this.callBack = callBack;
        // The folder is named by the current time in milliseconds, so two recordings started in
        // the same millisecond would share a folder.
        File dir = new File(FileManager.getJpeg2Mp4RootFile(), String.valueOf(System.currentTimeMillis()));
        dir.mkdirs();
        // Marked active before the info file exists, so a scan running now cannot claim the
        // folder.
        ACTIVE.add(dir.getAbsolutePath());
        job = new HashMap<>();
        job.put(KEY_DIR, dir.getAbsolutePath());
        job.put(KEY_UID, uid);
        job.put(KEY_ORIENTATION, orientation);
        job.put(KEY_NAME, MediaVo.formatFileName(uid, ".mp4"));
        // Written at once, so a process killed mid-recording leaves a folder the next scan can
        // finish.
        writeInfo(job);
    }

    /** Finishes recordings found by getEncodeInfoToSdCard. */
    public JpegToMp4Manager(List<Map<String, Object>> jobs, Context context) {
        this.jobs = jobs;
    }

    /** Recordings on storage that have frames and are not in use by this process. */
    public static List<Map<String, Object>> getEncodeInfoToSdCard(Context context) {
        List<Map<String, Object>> list = new ArrayList<>();
        File[] dirs = new File(FileManager.getJpeg2Mp4RootFile()).listFiles();
        if (dirs == null) return list;
        for (File dir : dirs) {
            File info = new File(dir, INFO);
            if (!info.exists() || ACTIVE.contains(dir.getAbsolutePath())) continue;
            try {
                // Gson reads JSON numbers in an Object map as Double, which is why encode accepts
                // any Number for the orientation.
                Map<String, Object> job = new Gson().fromJson(new String(readAll(info), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {}.getType());
                // A folder with unreadable info, a null map or no frames is deleted instead of
                // listed.
                if (job != null && frames(dir).length > 0) {
                    // The stored path is replaced by the folder's real path, in case the root
                    // folder has moved.
                    job.put(KEY_DIR, dir.getAbsolutePath());
                    list.add(job);
                } else {
                    Utils.deleteDir(dir);
                }
            } catch (Exception e) {
                Utils.deleteDir(dir);
            }
        }
        return list;
    }

    /** Stores one frame of the running recording. */
    public void putData(byte[] jpeg) {
        if (job == null || jpeg == null) return;
        // Example name: frame 7 at 1700000000123 ms is "000007_1700000000123.jpg". frameMillis
        // later reads the time back from the name.
        File file = new File((String) job.get(KEY_DIR), String.format(Locale.US, "%06d_%d.jpg", index++, System.currentTimeMillis()));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            // Only set after a successful write, so the thumbnail path always names a complete
            // file.
            lastPath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Path of the newest frame, for the thumbnail. */
    public String getLastPath() {
        return lastPath;
    }

    /** Ends the recording and encodes it on a new thread; the callback is told on the main thread. */
    public void startEncode(String aacPath) {
        final Map<String, Object> done = job;
        // Cleared first, so putData calls that arrive during or after encoding are ignored.
        job = null;
        if (done != null) {
            if (aacPath != null) done.put(KEY_AAC, aacPath);
            // Rewritten with the audio path, so a folder left by a killed process is resumed with
            // its sound.
            writeInfo(done);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    encode(done);
                }
            }).start();
        }
        // The callback is posted even when there was no recording left to encode.
        if (callBack != null) {
            final StartEncodeCallBack cb = callBack;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onStartEncode();
                }
            });
        }
    }

    /** Encodes the recordings given to the constructor, one after another, on the calling thread. */
    public void continueEncode() {
        if (jobs == null) return;
        for (Map<String, Object> j : jobs) encode(j);
    }

    private static void writeInfo(Map<String, Object> job) {
        try (OutputStream out = new FileOutputStream(new File((String) job.get(KEY_DIR), INFO))) {
            out.write(new Gson().toJson(job).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File[] frames(File dir) {
        // Only .jpg files count as frames; the info file is left out.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        if (files == null) return new File[0];
        // File order sorts by name, so by the padded index.
        Arrays.sort(files);
        return files;
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Encodes one recording, then deletes its frames and audio cache whatever the outcome. */
    private void encode(Map<String, Object> job) {
        File dir = new File((String) job.get(KEY_DIR));
        // Marked active for the length of the encode, so a concurrent scan cannot encode the same
        // folder twice.
        ACTIVE.add(dir.getAbsolutePath());
        Object aac = job.get(KEY_AAC);
        try {
            File[] frames = frames(dir);
            if (frames.length > 0) {
                Object orientation = job.get(KEY_ORIENTATION);
                encodeFrames(frames, aac == null ? null : new File((String) aac), (String) job.get(KEY_NAME),
                        orientation instanceof Number ? ((Number) orientation).intValue() : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when encoding threw, so a broken recording is not retried forever.
            if (aac != null) new File((String) aac).delete();
            Utils.deleteDir(dir);
            ACTIVE.remove(dir.getAbsolutePath());
        }
    }

    private static long frameMillis(File frame) {
        String name = frame.getName();
        try {
            // Takes the text between the first underscore and the four-character ".jpg" suffix; a
            // malformed name gives 0.
            return Long.parseLong(name.substring(name.indexOf('_') + 1, name.length() - 4));
        } catch (Exception e) {
            return 0;
        }
    }

    private void encodeFrames(File[] frames, File aacFile, String name, int orientation) throws IOException {
        Bitmap first = BitmapFactory.decodeFile(frames[0].getAbsolutePath());
        // An undecodable first frame yields no MP4, but encode still deletes the folder.
        if (first == null) return;
        // Sizes in whole macroblocks suit every hardware encoder.
        int w = Math.max(16, first.getWidth() / 16 * 16), h = Math.max(16, first.getHeight() / 16 * 16);
        int n = frames.length;
        long span = frameMillis(frames[n - 1]) - frameMillis(frames[0]);
        // The frame rate comes from the first and last frame times, clamped to 1..30. Example: 61
        // frames over 4000 ms give round(60 × 1000 / 4000) = 15. A single frame or a zero span
        // falls back to 15.
        int fps = n > 1 && span > 0 ? (int) Math.max(1, Math.min(30, Math.round((n - 1) * 1000.0 / span))) : 15;

        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        Mp4Coder coder = new Mp4Coder(fps * 1000L, 1000);
        // If the muxer cannot start, the encoder is released unused.
        if (!coder.start(MediaVo.folder(), name)) {
            codec.release();
            return;
        }
        try {
            // Semi-planar wins as soon as the encoder lists it; planar is used only when planar is
            // listed and semi-planar is not, and semi-planar is also the fallback when neither is
            // listed.
            int[] formats = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats;
            boolean planar = false;
            for (int f : formats) {
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    planar = false;
                    break;
                }
                if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) planar = true;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel per second; for 640 x 480 that is 1,228,800 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] config = null;
            int next = 0, idle = 0;
            boolean inputDone = false;
            // Stops after 300 output polls in a row come back empty, each waiting up to 10 ms, if
            // the end-of-stream buffer never arrives.
            while (idle < 300) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        // Timestamps are in microseconds and evenly spaced; at 15 fps, frame 3
                        // gets 200000.
                        long pts = next * 1000000L / fps;
                        // After the last real frame, an empty buffer flagged end-of-stream tells
                        // the encoder to flush.
                        if (next == n) {
                            codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // A frame that fails to decode is replaced by the first frame, so the
                            // frame count and timing stay intact.
                            Bitmap bitmap = next == 0 ? first : BitmapFactory.decodeFile(frames[next].getAbsolutePath());
                            byte[] yuv = toYuv(bitmap == null ? first : bitmap, w, h, planar);
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            // The buffer is cleared before writing, so the frame starts at
                            // position 0.
                            buffer.clear();
                            buffer.put(yuv);
                            codec.queueInputBuffer(in, 0, yuv.length, pts, 0);
                            next++;
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out < 0) {
                    idle++;
                    continue;
                }
                idle = 0;
                ByteBuffer buffer = codec.getOutputBuffer(out);
                // The bytes are copied out before the buffer is released back to the codec, which
                // may reuse it.
                byte[] data = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(data);
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec-config buffer (SPS/PPS) is kept, not muxed, and prefixed to each
                    // later key frame.
                    config = data;
                } else if (data.length > 0) {
                    // Mp4Coder starts at the first I-frame and needs SPS/PPS in front of it.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && config != null) {
                        byte[] joined = Arrays.copyOf(config, config.length + data.length);
                        System.arraycopy(data, 0, joined, config.length, data.length);
                        data = joined;
                    }
                    coder.cacheH264(data);
                }
                // End-of-stream on output means every queued frame has been emitted.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            codec.stop();
        } finally {
            codec.release();
            // The audio is handed over after the video, just before the muxer is stopped with the
            // rotation.
            if (aacFile != null && aacFile.exists()) {
                byte[] audio = readAll(aacFile);
                coder.cacheAAC(audio, audio.length);
            }
            coder.stop(orientation);
        }
    }

    /** The bitmap scaled to w x h as YUV 4:2:0, I420 (planar) or NV12 (semi-planar). */
    private static byte[] toYuv(Bitmap bitmap, int w, int h, boolean planar) {
        if (bitmap.getWidth() != w || bitmap.getHeight() != h) bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        int frame = w * h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // The luma uses the BT.601 integer formula, giving the 16..235 range for in-range
                // input.
                yuv[j * w + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, so each U and V value
                // covers four pixels.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    byte u = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (planar) {
                        // For w = 4, h = 2 (frame 8), pixel (2, 0) gives k = 1, with U at 9 and V
                        // at 8 + 2 + 1 = 11.
                        int k = (j / 2) * (w / 2) + i / 2;
                        yuv[frame + k] = u;
                        yuv[frame + frame / 4 + k] = v;
                    } else {
                        // In the same example, semi-planar gives k = 8 + 0 + 2 = 10, with U at 10
                        // and V at 11 interleaved; i is even, so pairs never overlap.
                        int k = frame + (j / 2) * w + i;
                        yuv[k] = u;
                        yuv[k + 1] = v;
                    }
                }
            }
        }
        return yuv;
    }

    private static int clamp(int v) {
        // Keeps a computed component within 0..255 before it is cast to a byte.
        return v < 0 ? 0 : Math.min(255, v);
    }
}
