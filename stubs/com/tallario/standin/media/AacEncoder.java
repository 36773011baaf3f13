// Stands in for the closed JNI PCM-to-AAC encoder whose object App.vo holds: hands on to Android's MediaCodec AAC encoder.
package com.tallario.standin.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AacEncoder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    private final int sampleRate, channels;
    private MediaCodec codec;

    public AacEncoder(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /** Encodes 16-bit PCM into ADTS-framed AAC; null where the platform has no AAC encoder. */
    public synchronized byte[] Enc(byte[] pcm) {
        try {
            if (codec == null) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            }
            int in = codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                int len = Math.min(pcm.length, buffer.remaining());
                buffer.put(pcm, 0, len);
                codec.queueInputBuffer(in, 0, len, System.nanoTime() / 1000, 0);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;
            while ((index = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    byte[] frame = new byte[info.size];
                    data.position(info.offset);
                    data.get(frame);
                    out.write(adts(frame.length + 7));
                    out.write(frame);
                }
                codec.releaseOutputBuffer(index, false);
            }
            return out.size() == 0 ? null : out.toByteArray();
        } catch (Exception e) {
            codec = null;
            return null;
        }
    }

    private byte[] adts(int length) {
        int rate = 11;
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == sampleRate) rate = i;
        }
        return new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (rate << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)), (byte) ((length & 0x7FF) >> 3),
                (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
    }
}
