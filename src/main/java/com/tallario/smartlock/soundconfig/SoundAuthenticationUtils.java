/*
 * Turns a Wi-Fi SSID and password into a text frame, has the SoundAuthentication encoder convert
 * it to 16-bit mono PCM, and streams that PCM through an AudioTrack on a background thread started
 * by playSound. Policy 1 sends one frame holding both lengths and a checksum, once. Policy 2
 * prefixes a version digit and a last-packet index, cuts the text into 10-character packets each
 * tagged with its index and a checksum, and repeats the whole set defaultPlayNum times. Progress
 * reaches the SoundPlayCallback through a Handler on the main looper, so callbacks run on the UI
 * thread. The worker and the caller share the volatile stopStatus and isPlayFinish flags and the
 * AudioTrack; stopPcm releases the track, and the next playSound creates a new one.
 */
package com.tallario.smartlock.soundconfig;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.aw.SoundAuthentication;
import com.tallario.smartlock.utils.LogUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SoundAuthenticationUtils {

    private final String TAG = "SoundUtils>>";
    private int mUserPolicy = 2; // 给用户提供的策略，1为策略1，2为策略2
    private int mMaxStrLen = 128;  // 最大字节长度
    private int mSampleRate = 32000;
    private int mFreqType = 1;  // 0 -- 低频， 1-- 中频， 2 -- 高频
    private int mErrorCorrect = 0; // 0 -- 关闭，1-- 开启
    private int mErrorCorrectNum = 0;
    private int mGroupSymbolNum = 13; // 分组策略时, 每组10个字节, 这里是13个码元
    /**
     * Number of rounds of the full packet set that policy 2 plays; policy 1 ignores it.
     */
    private int defaultPlayNum = 5;
    private SoundAuthentication mSoundAuthentication;
    private Context context;
    private AudioTrack mAudioTrack;
    private int minBufSizeInByte;
    /**
     * Set from the caller's thread by stopPlay and polled by the policy 2 worker between packets;
     * volatile so the worker sees the change.
     */
    private volatile boolean stopStatus = false;

    private DataOutputStream mDataOutputStream;

    /**
     * Written as the first hex digit of the policy 2 header.
     */
    private int version = 1; // 1表示V1版本
    /**
     * Characters per policy 2 packet payload.
     */
    private int strLength = 10; // 分组长度是10
    private boolean debugFlag = false;

    private SoundPlayCallback callback = null;
    /**
     * Handler message codes; PLAYNUMBER carries the count of finished rounds in obj.
     */
    private final int ONSOUNDPLAYERROR = 0;
    private final int ONREADYTOPLAY = 1;
    private final int ONSOUNDSTOP = 2;
    private final int PLAYNUMBER = 3;
    /**
     * Last framed string built by a policy; onReadyToPlay receives it when that message is handled
     * on the main thread.
     */
    String allWifiStr = null;

    /**
     * Set by stopPcm after pausing the track and checked by playPcm before each write, so a clip
     * in progress stops at its next chunk; createAudioTrack clears it.
     */
    private volatile boolean isPlayFinish = false;
    private boolean isUserStop = false;
    private boolean isOnPause = false;

    public SoundAuthenticationUtils(Context context) {
        this.context = context;
        mSoundAuthentication = new SoundAuthentication();
        isOnPause = false;
    }

    /**
     * Runs on the main looper, so every callback arrives on the UI thread whatever thread sent the
     * message; messages are dropped while no callback is set.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (callback == null) return;
            switch (msg.what) {
                case ONSOUNDPLAYERROR:
                    callback.onSoundPlayError();
                    break;
                case ONREADYTOPLAY:
                    callback.onReadyToPlay(allWifiStr);
                    break;
                case ONSOUNDSTOP:
                    // Reads isUserStop when the message is handled, not when it was sent.
                    callback.onSoundStop(isUserStop);
                    break;
                case PLAYNUMBER:
                    int i = (int) msg.obj;
                    callback.playNumber(mUserPolicy, i);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Recomputes the minimum buffer from the current sample rate on each call, but builds a track
     * only when none exists, so a rate changed by setSampleRate takes effect only after stopPcm
     * has released the old track. Clearing isPlayFinish lets playPcm write again after an earlier
     * stopPcm.
     */
    public void createAudioTrack() {
        isPlayFinish = false;
        minBufSizeInByte = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    minBufSizeInByte, AudioTrack.MODE_STREAM);
        }
    }

    /**
     * An empty SSID returns with no callback. While paused, the track is still prepared and the
     * stop flag cleared, but no thread starts. The policy is read inside the thread, so its value
     * at that moment decides.
     */
    public void playSound(final String ssid, final String psd) {
        if (TextUtils.isEmpty(ssid)) return;
        isUserStop = false;
        if (mAudioTrack == null) {
            createAudioTrack();
        }
        stopStatus = false;
        if (isOnPause) return;

        new Thread() {
            @Override
            public void run() {
                if (mUserPolicy == 2) {
                    doPolicy2(ssid, psd);
                } else {
                    doPolicy1(ssid, psd);
                }
            }
        }.start();
    }

    private void doPolicy2(String ssid, String psd) {
        byte[] targetTotalData = {0x00};

        byte[] targetHead = {0x00};

        byte[] wifiSsid = ssid.getBytes();
        byte[] wifiPsd = psd.getBytes();
        String wifiSsidStr = new String(wifiSsid, StandardCharsets.UTF_8);
        String wifiPasswordStr = new String(wifiPsd, StandardCharsets.UTF_8);

        mSoundAuthentication.setDebugFlag(debugFlag);
        mSoundAuthentication.setEnDecoderParameters(mMaxStrLen,
                mSampleRate, mFreqType, mErrorCorrect, mErrorCorrectNum,
                mGroupSymbolNum);


        // 创建第head部分的字符串
        allWifiStr = String.format("%02x%s%s", wifiSsidStr.length(), wifiSsidStr, wifiPasswordStr);
        // The 2 extra characters are the version and index digits prepended below. Example: SSID
        // "home" and password "12345678" give "04home12345678", 14 characters, so len is 16, j_num
        // 1 and appendLen 6; the frame becomes "1104home12345678" and goes out as full packet 0
        // with "1104home12" and tail packet 1 with "345678".
        int len = allWifiStr.length() + 2;
        int j_num = (len) / strLength;
        int appendLen = (len) % strLength;

        // The second digit is the index of the last packet: with no remainder there are j_num
        // packets numbered from 0, otherwise j_num full ones plus a tail.
        if (appendLen == 0) {
            allWifiStr = String.format("%01x%01x%s", version, (j_num - 1), allWifiStr);
        } else {
            allWifiStr = String.format("%01x%01x%s", version, j_num, allWifiStr);
        }
        sendHandler(ONREADYTOPLAY);

        for (int n = 0; n < defaultPlayNum; n++) {
            if (stopStatus) {
                sendHandler(ONSOUNDSTOP);
                return;
            }
            // Each round slices a fresh copy, which leaves allWifiStr intact for the next round.
            String wifiString = allWifiStr;
            int i = 0;
            while (i < j_num) {
                // Stop is checked before each round and each full packet. Once the tail packet
                // starts, it still plays.
                if (stopStatus) {
                    sendHandler(ONSOUNDSTOP);
                    return;
                }
                String payload = wifiString.substring(0, strLength);
                wifiString = wifiString.substring(strLength);
                // Prefixes the packet index as one hex digit.
                String packet = String.format("%01x%s", i, payload);
                // 校验和计算
                byte checkSum = checkSum8(packet.getBytes(), packet.length());
                // Appends the 8-bit complement of the byte sum as two hex digits. A Byte formatted
                // with %02x is treated as unsigned, so a sum of 0x34 yields "cb", and the sum plus
                // this value is always 0xFF modulo 256.
                packet = String.format("%s%02x", packet, (byte) (0xFF - checkSum));
                LogUtils.d(TAG, "doPolicy2: packet " + i);

                short[] pcm_data = mSoundAuthentication.nativeEncodeStrToPcm(packet);
                // A null result from the encoder ends the whole play with an error message, and no
                // ONSOUNDSTOP is sent.
                if (pcm_data == null) {
                    sendHandler(ONSOUNDPLAYERROR);
                    LogUtils.e(TAG, "encode error");
                    return;
                }

                LogUtils.d(TAG, "pcm_data.length: " + pcm_data.length);
                playPcm(pcm_data);
                // Waits 200 ms after each packet; an interrupt is only logged, and the loop goes
                // on.
                try {
                    Thread.sleep(200);
                } catch (Exception exception) {
                    LogUtils.d(TAG, "app sleep");
                }

                i++;
            }

            // The tail reuses i, now equal to j_num, as its index and carries the remaining
            // appendLen characters.
            if (appendLen != 0) {
                String str2_out = String.format("%01x%s", i, wifiString);
                // 校验和计算
                byte checkSum = checkSum8(str2_out.getBytes(), str2_out.length());
                str2_out = String.format("%s%02x", str2_out, (byte) (0xFF - checkSum));
                LogUtils.d(TAG, "doPolicy2: packet " + i);

                short[] pcm_data = mSoundAuthentication.nativeEncodeStrToPcm(str2_out);
                if (pcm_data == null) {
                    sendHandler(ONSOUNDPLAYERROR);
                    LogUtils.e(TAG, "encode error");
                    return;
                }

                LogUtils.d(TAG, "pcm_data.length: " + pcm_data.length);
                playPcm(pcm_data);

                try {
                    Thread.sleep(200);
                } catch (Exception exception) {
                    LogUtils.d(TAG, "app sleep");
                }
            }
            // Reports the rounds completed so far, counting from 1.
            Message message = new Message();
            message.what = PLAYNUMBER;
            message.obj = n + 1;
            sendHandlerMessgae(message);
        }
        // After the last round the track is released, so the next playSound builds a new one.
        stopPcm();
        sendHandler(ONSOUNDSTOP);
    }

    /**
     * mHandler is null after destory, so messages sent after that are dropped.
     */
    private void sendHandler(int msg_what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(msg_what);
        }
    }

    private void sendHandlerMessgae(Message message) {
        if (mHandler != null) {
            mHandler.sendMessage(message);
        }
    }

    /**
     * Sends one frame, played once, with no check of stopStatus; only stopPcm can cut it short,
     * through isPlayFinish.
     */
    private void doPolicy1(String ssid, String psd) {
        byte[] targetTotalData = {0x00};

        byte[] targetHead = {0x00};

        byte[] wifiSsid = ssid.getBytes();
        byte[] wifiPsd = psd.getBytes();
        String wifiSsidStr = new String(wifiSsid, StandardCharsets.UTF_8);
        String wifiPasswordStr = new String(wifiPsd, StandardCharsets.UTF_8);

        mSoundAuthentication.setDebugFlag(debugFlag);
        mSoundAuthentication.setEnDecoderParameters(mMaxStrLen,
                mSampleRate, mFreqType, mErrorCorrect, mErrorCorrectNum,
                mGroupSymbolNum);

        // The frame is SSID length, SSID, password length, password, with each length as two hex
        // digits; "home" and "12345678" give "04home0812345678" before the checksum is added.
        allWifiStr = String.format("%02x%s%02x%s", wifiSsidStr.length(), wifiSsidStr, wifiPasswordStr.length(), wifiPasswordStr);
        byte checkSum = checkSum8(allWifiStr.getBytes(), allWifiStr.length());
        allWifiStr = String.format("%s%02x", allWifiStr, (byte) (0xFF - checkSum));
        sendHandler(ONREADYTOPLAY);

        short[] pcm_data = mSoundAuthentication.nativeEncodeStrToPcm(allWifiStr);
        if (pcm_data == null) {
            sendHandler(ONSOUNDPLAYERROR);
            LogUtils.e(TAG, "encode error");
            return;
        }
        playPcm(pcm_data);
        Message message = new Message();
        message.what = PLAYNUMBER;
        message.obj = 1;
        sendHandlerMessgae(message);
        stopPcm();
        sendHandler(ONSOUNDSTOP);
    }

    /**
     * Adds the first num bytes with 8-bit wraparound, so 0xF0 plus 0x20 gives 0x10; callers pass
     * the string's char length as num.
     */
    private byte checkSum8(byte[] data, int num) {
        byte sum = 0;
        for (int i = 0; i < num; i++) {
            sum = (byte) (sum + data[i]);
        }
        return sum;
    }

    /**
     * Writes the clip in chunks of minBufSizeInByte / 2 samples, because each 16-bit sample takes
     * two bytes; if that came to 2000 samples, a 5000-sample clip goes out as 2000, 2000 and 1000.
     * In stream mode each write blocks until its chunk is queued, so the call lasts about as long
     * as the clip. Any exception is logged and ends the clip.
     */
    private void playPcm(short[] pcm_data) {
        if (mAudioTrack == null) return;
        int n = minBufSizeInByte / 2;
        try {
            mAudioTrack.play();
            for (int i = 0; i * n < pcm_data.length; ++i) {
                int remain_len = pcm_data.length - i * n;
                if (remain_len >= n) {
                    if (isPlayFinish == true) {
                        return;
                    }
                    mAudioTrack.write(pcm_data, i * n, n);
                } else {
                    if (isPlayFinish == true) {
                        return;
                    }
                    mAudioTrack.write(pcm_data, i * n, remain_len);
                }
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "playPcm: stop play");
            e.printStackTrace();
        }
    }

    /**
     * Writes each sample as a big-endian short to mDataOutputStream when one is open; a failed
     * write is logged, and the next sample is still tried.
     */
    private void savePcmDataInFile(short[] pcm_data) {
        if (mDataOutputStream != null) {
            for (int i = 0; i < pcm_data.length; i++) {
                try {
                    mDataOutputStream.writeShort(pcm_data[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * mDataOutputStream is cleared only when close succeeds.
     */
    private void closeFile() {
        if (mDataOutputStream != null) {
            try {
                mDataOutputStream.close();
                mDataOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public SoundAuthenticationUtils setSoundPlayCallback(SoundPlayCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only raises the flag. The policy 2 worker notices it before its next round or full packet,
     * while a clip already being written plays out.
     */
    public void stopPlay() {
        stopStatus = true;
    }

    /**
     * Also marks the stop as the user's and tears the track down: pause first, then set
     * isPlayFinish so the worker's next write is skipped, then flush, stop and release. Clearing
     * mAudioTrack makes the next playSound create a new track.
     */
    public void stopPcm() {
        stopPlay();
        isUserStop = true;
        try {
            if (mAudioTrack != null) {
                mAudioTrack.pause();
                isPlayFinish = true;
                mAudioTrack.flush();
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops queued messages and the handler itself; a running worker keeps playing but reports
     * nothing.
     */
    public void destory() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Only blocks new plays in playSound; a play already running is not affected.
     */
    public void onPause() {
        isOnPause = true;
    }

    public void onResume() {
        isOnPause = false;
    }

    /**
     * Zero or less plays no rounds, and policy 2 goes straight to stopPcm and the stop message.
     */
    public SoundAuthenticationUtils setDefaultPlayNum(int num) {
        defaultPlayNum = num;
        return this;
    }

    public SoundAuthenticationUtils setDebugflag(boolean debugFlag) {
        this.debugFlag = debugFlag;
        return this;
    }

    /**
     * Each rate is paired with a frequency type for the encoder, which receives both at the next
     * play.
     */
    public SoundAuthenticationUtils setSampleRate(SampleRate sampleRate) {
        switch (sampleRate) {
            case LOW:
                mSampleRate = 16000;
                mFreqType = 0;
                break;
            case MIDDLE:
                mSampleRate = 32000;
                mFreqType = 1;
                break;
            case HIGH:
                mSampleRate = 44100;
                mFreqType = 2;
                break;
        }
        return this;
    }

    /**
     * Also sets the group symbol count passed to the encoder: 10 for policy 1, 13 for policy 2.
     */
    public SoundAuthenticationUtils setPolicy(Policy policy) {
        switch (policy) {
            case policy1:
                mUserPolicy = 1;
                mGroupSymbolNum = 10;
                break;
            case policy2:
                mUserPolicy = 2;
                mGroupSymbolNum = 13;
                break;
        }
        return this;
    }

    public enum Policy {
        policy1, policy2
    }

    public enum SampleRate {
        HIGH, MIDDLE, LOW
    }

    /**
     * Invoked on the main thread through mHandler.
     */
    public interface SoundPlayCallback {
        void onSoundPlayError();

        void onSoundStop(boolean isUserStop);

        void onReadyToPlay(String wifiString);

        void playNumber(int policy, int number);
    }
}
