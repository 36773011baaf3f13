/*
 * Runs two-way voice audio at 8 kHz, mono, 16-bit PCM. The thread itself plays frames taken from a
 * static queue into an AudioTrack and writes silence whenever playback is disabled or the queue is
 * empty. A separate recording runnable, started by startSpeak, reads the microphone and can
 * pitch-shift the samples through SoundTouch. It then encodes them to G.711 through JNIInterface
 * and sends them with AvClient. The echo canceler is tied to the AudioRecord session, and the
 * track joins that session when a canceler exists. stopPlay ends the play loop, and run then calls
 * release on the player thread.
 */
package com.tallario.smartlock.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Process;
import android.util.Log;

import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.api.SoundTouch;
import com.tallario.smartlock.api.AvClient;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayer extends Thread {

    private String TAG = "AudioPlayer>>";
    private boolean isPlay;
    private AudioTrack mAudioTarack;
    private int trackMin;
    /**
     * Shared by every instance and created by the first constructor; all reads and writes go
     * through addOrGetPcm under the class lock.
     */
    private static LinkedList<byte[]> pcms;
    /**
     * Queue cap in frames. With 320-byte frames, each 20 ms at this format, the queue holds about
     * one second of audio.
     */
    private static int max = 50;
    /**
     * A weak reference, so the player does not keep the callback's owner alive.
     */
    private WeakReference<VoicePlayCallBack> playCallBackWeakReference;
    private boolean isPause;
    private boolean enable;
    private AudioManager audioManager;

    public static final int TYPE_ADD= 1;
    public static final int TYPE_GET= 2;
    public static final int TYPE_CLEAR= 3;
    private AcousticEchoCanceler canceler;
    private AudioRecord audioRecord;
    private int sampleRateInHz = 8000;
    private int min;
    private boolean isRecord;
    private AvClient client;

    private SoundTouch soundTouch;
    /**
     * True when no voice change is requested; the recording loop reads it to release SoundTouch
     * once the current frame is done.
     */
    private boolean closeSoundTouch = true;
    /**
     * True while no recording thread runs; startSpeak refuses to start a second one until the
     * runnable sets it back.
     */
    private boolean isSpeakOver = true;

    private OnVolumeCallback onVolumeCallback;
    public interface VoicePlayCallBack {
        void onVoicePlay();
    }

    public AudioPlayer(Activity activity, AvClient client, VoicePlayCallBack playCallBack) {
        if (pcms == null) {
            pcms = new LinkedList<>();
        }
        this.client=client;
        playCallBackWeakReference = new WeakReference<>(playCallBack);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if(null!=audioManager) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }else{
            LogUtils.e(TAG, "audioManager:null ");
        }
        // initAEC must run before the track is built, because the track takes its session id from
        // the AudioRecord that initAEC creates.
        initAEC();
        // trackMin is only logged; the track below is built with a fixed 4096-byte buffer.
        trackMin=AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        LogUtils.e(TAG, "AudioPlayer:min=  "+trackMin);
        if (canceler!=null){
            // Builds the track on the same audio session as the AudioRecord that the echo canceler
            // was created for.
            mAudioTarack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    4096, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
        }else {
            mAudioTarack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    4096, AudioTrack.MODE_STREAM);
        }
        isPlay =true;
        // The play loop starts here, at the end of construction, once the track exists.
        start();
    }

    public AudioPlayer setEnable(boolean enable) {
        if (enable) {
            // Enabling clears the queue first, so frames queued while disabled are never played.
            addOrGetPcm(TYPE_CLEAR, null);
        }
        this.enable = enable;
        return this;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (isPlay) {
            if (isPause) {
                try {
                    // While paused the loop checks only every 2 s, so after rePlay real playback
                    // can take up to two seconds to resume.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (enable) {
                    byte[] pcm = addOrGetPcm(TYPE_GET, null);
                    if (null != pcm) {
                        // pause() stops the track, so it is restarted here when the first real
                        // frame arrives.
                        if (mAudioTarack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                            mAudioTarack.play();
                        }
                        mAudioTarack.play();
                        playAudio(pcm,pcm.length);
                    }else {
                        //拿不到包，播放静音
                        playAudio(null,320);
                    }
                }else {
                    //播放静音
                    playAudio(null,320);
                }
            }
        }
        // Runs once the loop exits, so resources are freed on this thread after the last write.
        release();
        LogUtils.e(TAG, "audioPlayer: over");
    }

    private void playAudio(byte[] pcmAudio,int len){
        if(pcmAudio == null){
            pcmAudio = new byte[len];
        } else if (isPlay && !isPause && playCallBackWeakReference != null && playCallBackWeakReference.get() != null) {
            playCallBackWeakReference.get().onVoicePlay();
        }
        mAudioTarack.write(pcmAudio, 0, len);
    }

    /**
     * 播放队列操作,播放端线程安全
     *
     * @param type
     * @param pcm
     */
    public static byte[] addOrGetPcm(int type, byte[] pcm) {
        synchronized (AudioPlayer.class) {
            if (pcms == null) {
                return null;
            }
            switch (type) {
                case TYPE_ADD:
                    pcms.add(pcm);
                    if (pcms.size() > max) {
                        return pcms.removeFirst();
                    }
                    break;
                case TYPE_GET:
                    if (pcms.size() > 0) {
                        return pcms.removeFirst();
                    }
                    break;
                case TYPE_CLEAR:
                    pcms.clear();
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * 当前队列中剩余播放数量
     *
     * @return
     */
    public static int getPcmSizes() {
        // Returns 0 before any player has been constructed.
        if (pcms != null) {
            return pcms.size();
        }
        return 0;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Ends both the play loop and any recording loop; resources are released later, when run()
     * exits.
     */
    public void stopPlay() {
        isPause = true;
        isPlay =false;
        isRecord=false;
    }

    /**
     * Stops output, restores normal audio mode and drops queued frames; the run loop then idles in
     * its 2-second sleep.
     */
    public void pause() {
        isPause = true;
        try{
         mAudioTarack.stop();
        }catch (Exception e){
            LogUtils.e(TAG, "pause: mAudioTarack.stop() ERROR");
        }
        if(null!=audioManager){
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        addOrGetPcm(TYPE_CLEAR, null);

    }

    /**
     * Puts the audio mode back into communication and clears stale frames; the track restarts when
     * the next real frame is played.
     */
    public void rePlay() {
        isPause = false;
        if(null!=audioManager){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        addOrGetPcm(TYPE_CLEAR, null);

    }

    public boolean isPlay() {
        return isPlay;
    }

    /**
     * Passing false ends the play loop like stopPlay, but leaves the pause and recording flags as
     * they are.
     */
    public void setPlay(boolean play) {
        isPlay = play;
    }

    /**
     * 是否支持回声消除
     * @return
     */
    public static boolean isDeviceSupport() {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * 设置通话音场景
     * 初始化回声消除器
     */
    public boolean initAEC() {
        // 获取录音的最小缓存
        int minBytes  = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBytes);
        // 获取录音识别id
        int id = audioRecord.getAudioSessionId();
        LogUtils.d(TAG, "initAEC: "+id+">>isDeviceSupport "+isDeviceSupport());
        canceler = AcousticEchoCanceler.create(id);
        if (canceler != null) {
            LogUtils.d(TAG, "initAEC: "+canceler);
            canceler.setEnabled(true);
        }else {
            LogUtils.e(TAG, "initAEC: error");
        }
        return canceler != null && canceler.getEnabled();
    }

    /**
     * 设置是否打开回声消除器。
     *
     * @param enabled
     * @return
     */
    public boolean setAECEnabled(boolean enabled) {
        // 当前设备没有回声消除器时返回false
        if (canceler == null) {
            return false;
        } else {
            canceler.setEnabled(enabled);
        }
        return canceler.getEnabled();
    }

    /**
     * 释放资源
     */
    public void release() {
        if(null!=canceler){
            try{
            canceler.setEnabled(false);
            canceler.release();
        }catch (Exception e){
            LogUtils.e(TAG, "release: canceler error ");
        }
        }
        if(null!=mAudioTarack){
            try{mAudioTarack.stop();
            mAudioTarack.release();
        }catch (Exception e){
            LogUtils.e(TAG, "release: mAudioTarack error");
        }
        }
        addOrGetPcm(TYPE_CLEAR, null);
        if (null != soundTouch) {
            soundTouch.releaseSoundTouch();
            soundTouch = null;
        }
        if (null != audioRecord) {
            try {
                audioRecord.release();
            } catch (Exception e) {
                LogUtils.e(TAG, "release: audioRecord error");
            }
        }
        audioManager = null;
        audioRecord = null;
        canceler = null;
        client = null;
    }

    /**
     * Returns 1 when a recording thread was started and -1 when a previous one is still running.
     * The method is synchronized, so two concurrent calls cannot both start a thread.
     */
    public synchronized int startSpeak(){
        if (isSpeakOver) {
            isSpeakOver = false;
            isRecord=true;
            new Thread(recordThread).start();
            return 1;
        }else {
            return -1;
        }

    }

    /**
     * Only clears the flag; the recording thread finishes its current read, stops the recorder and
     * then sets isSpeakOver.
     */
    public void stopSpeak(){
        isRecord=false;
    }

    private Runnable recordThread = new Runnable() {
        @Override
        public void run() {
            if (null != audioRecord) {
                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    LogUtils.e(TAG, "run: audioRecord.startRecording() ");
                }
                // Frame size in elements: 320 bytes is 160 samples on the plain path, while 320
                // shorts on the SoundTouch path is 640 bytes, or 40 ms.
                min = 320;
                byte[] buffer = new byte[min];
                short[] sBuffer = new short[min];
                while (isRecord){
                    int read ;
                    // The sample format depends on whether voice change is active: shorts feed
                    // SoundTouch, and raw bytes go straight to the encoder.
                    if(null!=soundTouch){
                        read = audioRecord.read(sBuffer, 0, min);
                        if(null!=onVolumeCallback && read>0){
                            getVolume(sBuffer,read);
                        }
                    }else {
                        read=audioRecord.read(buffer, 0, min);
                        if(null!=onVolumeCallback && read>0){
                            getVolume(buffer,read);
                        }
                    }
                    if(read>0){
                        if(null!=soundTouch){
                            // The pitch is applied on every frame, so switching between voice
                            // presets takes effect from the next frame.
                            soundTouch.setPitchSemiTones(pitchSemiTones);
                            soundTouch.putSamples(sBuffer,sBuffer.length);
                            byte[] bytes = soundTouch.receiveByteSamples();
                            if(bytes.length>0) {
                                // G.711 writes one byte per 16-bit sample, so the output needs
                                // half the input size, e.g. 640 bytes of PCM become 320.
                                byte[] encode = new byte[bytes.length/2];
                                int encodeSize = JNIInterface.encodeG711Audio(encode, bytes, bytes.length);
                                if (client != null && encodeSize > 0) {
                                    client.send(5,encode, encodeSize);
                                }
                            }
                            // When closeVoiceChange ran during recording, SoundTouch is released
                            // here on the recording thread, and the next frame takes the plain
                            // byte path.
                            if (closeSoundTouch && null != soundTouch) {
                                soundTouch.releaseSoundTouch();
                                soundTouch = null;
                            }
                        }else {
                            byte[] encode = new byte[min];
                            int encodeSize = JNIInterface.encodeG711Audio(encode, buffer, read);
                            if (client != null && encodeSize > 0) {
                                client.send(5,encode, encodeSize);
                            }
                        }

                    }
                }
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    LogUtils.e(TAG, "recordThread: audioRecord stop");
                }
                // Reset only after the recorder has stopped, so the next startSpeak cannot overlap
                // this thread.
                isSpeakOver = true;
            }else {
                LogUtils.d(TAG, "run: "+isSpeakOver+">>"+(audioRecord!=null));
                isSpeakOver = true;
            }
        }
    };

    /**
     * Semitone shift used by SoundTouch: +8 for one preset, -6 for the other, and 0 until a preset
     * is chosen.
     */
    private int pitchSemiTones = 0;

    public void openVoiceChanger_Lolita() {
        System.out.println("变声：openVoiceChanger_Lolita");
        if (null == soundTouch)
            soundTouch = new SoundTouch();
        closeSoundTouch = false;
        pitchSemiTones = 8;
    }

    public void openVoiceChanger_Uncle() {
        System.out.println("变声：openVoiceChanger_Uncle");
        if (null == soundTouch)
            soundTouch = new SoundTouch();
        closeSoundTouch = false;
        pitchSemiTones = -6;
    }

    /**
     * With no recording in progress, SoundTouch is released right away; otherwise the recording
     * thread releases it after its current frame.
     */
    public void closeVoiceChange() {
        System.out.println("变声：closeVoiceChange");
        if (isSpeakOver) {
            if (null != soundTouch) {
                soundTouch.releaseSoundTouch();
            }
            soundTouch = null;
        }
        closeSoundTouch = true;
    }

    public boolean hasOpenVoiceChange() {
        Log.d(TAG, "hasOpenVoiceChange: "+!closeSoundTouch);
        return !closeSoundTouch;
    }

    // 将多个数组按顺序拼接为一个数组
    private byte[] addAll(List<byte[]> lst) {
        int size = 0;
        int start = 0;
        for(int i=0;i<lst.size();i++) {
            size += lst.get(i).length;
        }

        byte[] A= new byte[size];
        for(int i=0;i<lst.size();i++){
            System.arraycopy(lst.get(i), 0, A, start, lst.get(i).length);
            start += lst.get(i).length;
        }

        return A;
    }

    public interface OnVolumeCallback{
        void onVolume(double volume);
    }

    /**
     * Mean square over the frame, expressed in decibels: 320 bytes all equal to 100 give a mean
     * square of 10000 and 10 * log10(10000) = 40. An all-zero frame gives log10(0), which is
     * negative infinity.
     */
    private void getVolume(byte[] audioData,int size){
        double sumVolume = 0.0;
        double avgVolume = 0.0;
        double volume = 0.0;
        for (int i = 0; i < audioData.length; i++) {
            int v = audioData[i];
            sumVolume += v * v;
        }
        //平方和除以数据总长度，得到音量大小。
        avgVolume = sumVolume/size;
        volume = 10 * Math.log10(avgVolume);
        if(null!= onVolumeCallback){
            onVolumeCallback.onVolume(volume);
        }

    }

    /**
     * Same calculation for 16-bit samples, e.g. samples all equal to 1000 give 10 * log10(1000000)
     * = 60.
     */
    private void getVolume(short[] audioData,int size){
        double sumVolume = 0.0;
        double avgVolume = 0.0;
        double volume = 0.0;
        for (short data : audioData) {
            int v = data;
            sumVolume += v * v;
        }
        //平方和除以数据总长度，得到音量大小。
        avgVolume = sumVolume/size;
        volume = 10 * Math.log10(avgVolume);

        if(null!= onVolumeCallback){
            onVolumeCallback.onVolume(volume);
        }

    }

    public void setOnVolumeCallback(OnVolumeCallback onVolumeCallback) {
        this.onVolumeCallback = onVolumeCallback;
    }
}
