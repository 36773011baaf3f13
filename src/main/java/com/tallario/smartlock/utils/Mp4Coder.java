/*
 * Records a session's H.264 video and audio into two raw files, then muxes them into an MP4 with
 * mp4parser. A caller runs start, feeds frames through cacheH264 and cachePCM or cacheAAC, then
 * calls stop. stop closes both streams and builds the MP4 on a background thread. It then
 * optionally rotates the MP4, deletes the raw files and broadcasts the finished path. cacheH264
 * returns false until start has opened the video stream, and the audio cache calls write only
 * while aacFos is open. startCachePCM and stopCachePCM form a separate audio-only session that
 * leaves just the raw audio file.
 */
package com.tallario.smartlock.utils;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tallario.smartlock.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

/**
 * 视频编码实例
 */
public class Mp4Coder {
    private String TAG = "Mp4Coder>>";

    /**
     * Movie time units per second, passed with frametick to H264TrackImpl; the frame rate is
     * timescale / frametick, e.g. 90000 / 3000 gives 30 fps.
     */
    private long timescale;
    /**
     * Duration of one video frame in timescale units, used for every sample of the video track.
     */
    private int frametick;


    /**
     * H264 外，h264 关键帧的信息头;
     */
    public static final byte H264_HEAD_IFRAME = 5;
    /**
     * H264 外，h264 sps 的信息头;
     */
    public static final byte H264_HEAD_SPS = 7;
    /**
     * H264 外，h264 pps 的信息头;
     */
    public static final byte H264_HEAD_PPS = 8;

    // 第一个H264的Iframe 头
    private boolean hasIFrameHead = false;

    /**
     * Only stores the timing values; no files are opened until start or startCachePCM.
     */
    public Mp4Coder(long timescale, int frametick) {
        this.timescale = timescale;
        this.frametick = frametick;
    }

    /**
     * 缓存 h264 数据
     *
     * @param h264_nale_Data 1 帧 , H264 NALU 数据   存出在NALU头之后
     *                       NALU 头是 00000001 或 000001
     */
    public boolean cacheH264(byte[] h264_nale_Data) {
        if (h264_nale_Data == null) return false;
        // Frames shorter than 5 bytes are refused, and checkIFrame needs more than 5 bytes to ever
        // report an I-frame.
        if (h264_nale_Data.length < 5) return false;
        if (h264Fos == null) return false;
        // Everything before the first detected I-frame is discarded, so the raw file starts with
        // an I-frame. Once set, the flag stays until stop resets it, and later frames are written
        // whatever their type.
        int cameraHeadType = checkIFrame(h264_nale_Data);
        if (cameraHeadType > 0 && !hasIFrameHead) {
            Log.d(TAG, "cacheH264: ");
            hasIFrameHead = true;
        }
        try {
            if (hasIFrameHead && h264Fos != null) {
                // Type 2 means the I-frame was found only behind a 3-byte start code, so one zero
                // byte is written first; a frame beginning 00 00 01 thus lands in the file as 00
                // 00 00 01.
                if (cameraHeadType == 2) {
                    byte[] bytHead = new byte[1];
                    bytHead[0] = 0;
                    h264Fos.write(bytHead);
                }
                h264Fos.write(h264_nale_Data);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true whenever the three checks pass, including frames dropped before the first
        // I-frame and writes that threw IOException.
        return true;
    }


    /**
     * 判断是否是 I 帧
     *
     * @param cameraBuffer H264 数据
     * @return 1：I帧：完整的H264头  2:非H264头的Iframe  -1：不是Iframe
     */
    private int checkIFrame(byte[] cameraBuffer) {
        if (cameraBuffer == null) return -1;
        if (cameraBuffer.length <= 5) return -1;
        // Scans the frame as a lowercase hex string, two characters per byte, so the start code 00
        // 00 00 01 appears as 00000001.
        String s = bytesToHexString(cameraBuffer);

        Pattern pattern = Pattern.compile("00000001[0-9a-f]{2}");//H264 头
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            String mGroup = matcher.group();
            String tmp = mGroup.substring(mGroup.length() - 2, mGroup.length());
            int bt = Integer.parseInt(tmp, 16);
            // Example: 00000001 65 gives 0x65 & 0x0f = 5, equal to H264_HEAD_IFRAME, so the first
            // such match returns 1.
            bt = bt & 0x0f;//取低4位
            if (bt == H264_HEAD_IFRAME) {
                return 1;
            }
        }

        // Reached only when no 4-byte start code precedes an I-frame header; a 3-byte code 000001
        // followed by a byte whose low nibble is 5 gives 2.
        pattern = Pattern.compile("000001[0-9a-f]{2}");//非标准H264头
        matcher = pattern.matcher(s);
        while (matcher.find()) {
            String mGroup = matcher.group();
            String tmp = mGroup.substring(mGroup.length() - 2, mGroup.length());
            int bt = Integer.parseInt(tmp, 16);
            bt = bt & 0x0f;//取低4位
            if (bt == H264_HEAD_IFRAME) {
                return 2;
            }
        }
        return -1;
    }

    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            // checkIFrame never gets here, since it already requires more than 5 bytes.
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so 0xE0 becomes e0 rather than a
            // sign-extended ffffffe0.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero, e.g. 0x05 gives 05, keeping exactly two
            // characters per byte for the regex scan.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * //缓存aac 音频
     *
     * @param pcmData 音频数据
     * @param size    需要保存到缓存的数据的真实大小，或许比pcmData数组的实际值小
     */
    public boolean cachePCM(byte[] pcmData, int size) {
        if (pcmData != null && size > 0 && aacFos != null) {
            // Only the first size bytes are handed to App.vo.Enc; if size exceeds pcmData.length,
            // Arrays.copyOf pads the copy with zeros. A null result is skipped, and the method
            // still returns true.
            byte[] aacData = App.vo.Enc(Arrays.copyOf(pcmData, size));
            try {
                if (aacFos != null && aacData != null)
                    aacFos.write(aacData);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else return false;
    }

    //缓存aac 音频
    public boolean cacheAAC(byte[] aacData, int size) {
        if (aacData != null && size > 0 && aacFos != null) {
            try {

                // The whole array is written; size is only checked to be positive and does not
                // limit the write.
                aacFos.write(aacData);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else return false;
    }

    private String filePath;
    private String h264Path;
    private String aacPath;
    private FileOutputStream h264Fos, aacFos;

    public boolean start(String dirPath, String filename) {
        // A second start while a recording is open is refused with false.
        if (h264Fos != null) {
            return false;
        }
        // Paths are plain concatenation, so dirPath must end with a separator: dirPath /rec/ and
        // filename a give /rec/a.h264, /rec/a.aac and, after stop, the MP4 at /rec/a.
        filePath = dirPath + filename;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        h264Path = dirPath + filename + ".h264";
        aacPath = dirPath + filename + ".aac";
        File h264File = new File(h264Path);
        File aacFile = new File(aacPath);
        try {
            // Append mode: reusing a name adds to leftover raw files instead of truncating them.
            h264Fos = new FileOutputStream(h264File, true);
            aacFos = new FileOutputStream(aacFile, true);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean startCachePCM(String dirPath, String filename) {
        // Guards on the audio stream only, so this is refused while start's session is open. It
        // leaves h264Fos null, so cacheH264 ignores frames.
        if (aacFos != null) {
            return false;
        }
        filePath = dirPath + filename;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        aacPath = dirPath + filename + ".aac";
        File aacFile = new File(aacPath);
        try {
            aacFos = new FileOutputStream(aacFile, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean stop(final int orientation) {
        // Only a session opened by start can be stopped here; an audio-only session ends with
        // stopCachePCM.
        if (h264Fos == null) {
            return false;
        }
        try {
            h264Fos.flush();
            h264Fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            aacFos.flush();
            aacFos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the streams and the I-frame flag lets start be called again at once, even while
        // the previous file is still being muxed.
        h264Fos = null;
        aacFos = null;
        hasIFrameHead = false;
        // The paths are copied into finals, so a new start cannot change the files the background
        // thread muxes.
        final String mp4Path = filePath;
        final String h264 = h264Path;
        final String aac = aacPath;
        // Exceptions on this thread are only printed, and then no completion broadcast is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    encodeMP4(h264, aac, orientation);
                    notifyEncodeComplete(mp4Path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


        // True means muxing was started, not finished; ACTION_ON_VIDEO_ENCODE_COMPLETE signals the
        // finished file.
        return true;
    }

    public String stopCachePCM() {
        try {
            aacFos.flush();
            aacFos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        aacFos = null;
        // Returns the raw audio path written since startCachePCM; no MP4 is built for this
        // session.
        return aacPath;
    }

    public static final String ACTION_ON_VIDEO_ENCODE_COMPLETE = "com.renvovio.cu80.Mp4Coder.ACTION_ON_VIDEO_ENCODE_COMPLETE";
    public static final String EXTRA_PATH = "EXTRA_PATH";

    private void notifyEncodeComplete(String path) {
        Intent intent = new Intent(ACTION_ON_VIDEO_ENCODE_COMPLETE);
        intent.putExtra(EXTRA_PATH, path);
        App.getInstance().sendBroadcast(intent);
        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));//通知系统相册
    }


    private void encodeMP4(String h264Path, String aacPath, int orientation) throws Exception {
        H264TrackImpl h264Track;
        AACTrackImpl aacTrack = null;
        File h264File = new File(h264Path);
        File aacFile = new File(aacPath);

        // Without a video file nothing is muxed and no raw file is deleted, yet stop still
        // broadcasts completion afterwards.
        if (!h264File.exists()) {
            return;
        }
        // Stripping .h264 yields the same path start built as filePath, e.g. /rec/a.h264 becomes
        // /rec/a.
        String mp4Path = h264Path.substring(0, h264Path.length() - ".h264".length());
        FileDataSourceImpl h264DataSource = new FileDataSourceImpl(h264File);
        FileDataSourceImpl aacDataSource = null;
        try {
            // Audio is optional: a missing audio file gives a video-only MP4.
            if (aacFile.exists()) aacDataSource = new FileDataSourceImpl(aacPath);

            h264Track = new H264TrackImpl(h264DataSource, "eng", timescale, frametick);
            Movie movie = new Movie();
            movie.addTrack(h264Track);
            if (aacDataSource != null) {
                aacTrack = new AACTrackImpl(aacDataSource);
                movie.addTrack(aacTrack);
            }
            Container mp4file = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(new File(mp4Path));
            try {
                FileChannel fc = fos.getChannel();
                mp4file.writeContainer(fc);
                fc.close();
            } finally {
                fos.close();
            }
        } finally {
            // The data sources are closed even when building or writing throws.
            h264DataSource.close();
            if (aacDataSource != null) aacDataSource.close();
        }
        // Reached only after the MP4 was written; an exception above leaves the raw files in
        // place.
        h264File.delete();
        aacFile.delete();

        // Rotation rewrites the finished MP4 into a sibling with suffix _cache, which rotateMp4
        // then moves over the original.
        if (orientation != 0) rotateMp4(new File(mp4Path), new File(mp4Path + "_cache"), orientation);


    }

    public static void rotateMp4(File input, File output, int rotation) throws IOException {
        IsoFile isoFile = new IsoFile(input.getAbsolutePath());
        FileChannel fc = null;
        try {
            fc = new FileOutputStream(output.getAbsolutePath()).getChannel();
            // Path.getPath returns the first matching track header, so only that track's matrix is
            // changed.
            TrackHeaderBox trackHeaderBox = (TrackHeaderBox) Path.getPath(isoFile, "/moov/trak/tkhd");
            // Only 90, 180 and 270 rotate; 0 and any other value write the identity matrix.
            switch (rotation) {
                case 90:
                    trackHeaderBox.setMatrix(Matrix.ROTATE_90);
                    break;
                case 180:
                    trackHeaderBox.setMatrix(Matrix.ROTATE_180);
                    break;
                case 270:
                    trackHeaderBox.setMatrix(Matrix.ROTATE_270);
                    break;
                case 0:
                    trackHeaderBox.setMatrix(Matrix.ROTATE_0);
                    break;
                default:
                    trackHeaderBox.setMatrix(Matrix.ROTATE_0);
            }
            isoFile.writeContainer(fc);
        } finally {
            if (fc != null) fc.close();
            isoFile.close();
        }
        // The rotated copy replaces the input by deleting the input and renaming the copy to its
        // path.
        String path = input.getAbsolutePath();
        input.delete();
        output.renameTo(new File(path));

    }


}
