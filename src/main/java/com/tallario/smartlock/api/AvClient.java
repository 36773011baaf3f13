/*
 * Wraps one native audio/video session with a device identified by uid and token. createClient
 * opens the session through IVIEWSAVAPIs.start, and the native layer reports back through the
 * callback field, which routes connection events and incoming commands into handlerData. Most
 * command replies are decoded with JavaToC.ctrlJava2c and posted to the AvClientCallback through
 * handler. Media frames and playback data are instead queued in frames under this instance's
 * monitor and drained by decodeThread, which decodes them and feeds Mp4Coder and AudioPlayer.
 * Outgoing requests encode their parameters with ctrlJava2c and go out through send; closeClient
 * ends the session, drops the listeners and releases the queue so the decode loop ends.
 */
package com.tallario.smartlock.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovio.Lancensapp.JNIInterface;
import com.renvovio.api.IVIEWSAVAPIs;
import com.renvovio.api.JavaToC;
import com.tallario.smartlock.model.AlarmSettingInfo;
import com.tallario.smartlock.model.Command;
import com.tallario.smartlock.model.FileVo;
import com.tallario.smartlock.model.MediaVo;
import com.tallario.smartlock.model.RecordSettingVo;
import com.tallario.smartlock.model.ResolutionVo;
import com.tallario.smartlock.utils.AudioPlayer;
import com.tallario.smartlock.utils.JpegToMp4Manager;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Mp4Coder;
import com.tallario.smartlock.widget.PlaybackView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AvClient {
    public static final int STATUS_OFFLINE = -1;
    public static final int STATUS_OONNECTING = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int CONNECTION_TYPE_LAN = 0;
    public static final int CONNECTION_TYPE_P2P = 1;
    public static final int CONNECTION_TYPE_RELAY = 2;
    public static final int P2P_TYPE_LOCAL = 0;
    public static final int P2P_TYPE_P2P = 1;
    public static final int P2P_TYPE_RELAY = 2;
    /**
     * Operation codes for addOrGetData, which serialises every queue access through one method.
     */
    private static final int QUEUE_ADD = 0;
    private static final int QUEUE_GET = 1;
    private static final int QUEUE_CLEAR = 2;
    private static final int QUEUE_RELEASE = 3;
    /**
     * Keys of each queued map: the frame type byte (or 119 for playback data) and the payload
     * bytes.
     */
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_DATA = "key_data";
    private byte[] out;
    /**
     * Running total of payload sizes seen by handlerData; getFlow reads and zeroes it.
     */
    public long flow;
    public MediaVo mediaVo;
    private String uid = "";
    private String token = "";
    /**
     * Native session index, -1 when there is none; set by createClient, reset by a successful
     * clientStop and by the offline handler.
     */
    private int avIndex = -1;
    /**
     * Gates both handlerData and the decode loop; closeClient is the only shown code that clears
     * it.
     */
    private boolean running = false;
    private String TAG = AvClient.class.getSimpleName() + ">>";
    private AvClientCallback avClientCallback;
    private boolean isCreate = false;
    private boolean isPause = false;
    private boolean isP2P = false;
    private Mp4Coder mp4Coder;
    /**
     * Created in the constructor, so every posted callback runs on the Looper of the thread that
     * built this client.
     */
    private Handler handler;
    /**
     * Handed to Mp4Coder.stop when a local recording is finished.
     */
    private int orientation = 0;
    private long currentTime = 0;
    private int status = AvClient.STATUS_OFFLINE;
    /**
     * Time of the last progress callback for a file transfer, used to post progress at most once
     * per second.
     */
    private long lastUpdateFileTime;

    /**
     * Fields are assigned before createClient because it rejects an empty uid or token and returns
     * without starting when running is false; the decode thread starts after the session request.
     */
    public AvClient(String uid, String token, int orientation, final AvClientCallback avClientCallback) {
        this.running = true;
        this.uid = uid;
        this.token = token;
        this.avClientCallback = avClientCallback;
        this.orientation = orientation;
        mp4Coder = new Mp4Coder(15, 1);
        handler = new Handler();
        createClient();
        new Thread(decodeThread).start();
    }

    /**
     * Keeps only a fresh MediaVo built from the path, while uid comes from the argument itself; no
     * Mp4Coder is created and no decode thread is started, so the recording and PCM-cache methods
     * return false or null on this instance.
     */
    public AvClient(MediaVo mediaVo, String token, AvClientCallback avClientCallback) {
        this.mediaVo = new MediaVo(mediaVo.getPath());
        this.avClientCallback = avClientCallback;
        if (mediaVo != null) {
            this.uid = mediaVo.getUid();
        }
        this.token = token;
        handler = new Handler();
        this.running = true;
        createClient();
    }

    /**
     * Delegates with orientation 0.
     */
    public AvClient(String uid, String token, final AvClientCallback avClientCallback) {
        this(uid, token, 0, avClientCallback);
    }

    /**
     * Stores the given object itself, so handleFileResp updates its cache size and maximum size in
     * place.
     */
    public AvClient setMediaVo(MediaVo mediaVo) {
        this.mediaVo = mediaVo;
        return this;
    }

    /**
     * Returns the native stop result; on 0 avIndex becomes -1.
     */
    public int disconnect() {
        return clientStop();
    }

    public String getUid() {
        return uid;
    }

    private void release() {
        clientStop();
    }

    /**
     * Clears isCreate as well as stopping, so send and isAvClientOk report failure afterwards;
     * reStart only clears isPause and does not reopen the session.
     */
    public void pause() {
        clientStop();
        isPause = true;
        isCreate = false;
        LogUtils.d(TAG, "pause: ");
    }

    /**
     * Returns the bytes counted since the previous call, e.g. 4000 then 0 if no data arrived in
     * between.
     */
    public long getFlow() {
        long temp = flow;
        flow = 0;
        return temp;
    }

    public void reStart() {
        isPause = false;
    }

    /**
     * Dispatches native events by type: 0 carries a connection status in size, 1 means online when
     * size is 0, 2 and 4 carry commands, 3 reports the peer-to-peer result. Other types are
     * ignored.
     */
    private IVIEWSAVAPIs.AVAPISCallback callback = new IVIEWSAVAPIs.AVAPISCallback() {
        @Override
        public void callback(int type, int cmd, int size, byte[] data) {
            switch (type) {
                case 0:
                    handleIVIEWSConnection(size);
                    break;
                case 1:
                    handleDeviceConnectedorOffline(size == 0);
                    break;
                case 2:
                case 4:
                    handlerData(cmd, size, data);
                    break;
                case 3:
                    handleP2PConnection(size);
                    break;
            }
        }
    };

    /**
     * A size of -100 is treated as a disconnect; any other value initialises video decoding, marks
     * the link as peer-to-peer and forwards size to the callback as command 9.
     */
    private void handleP2PConnection(int size) {
        if (size == -100) {
            handleDeviceDisconnect();
        } else {
            JNIInterface.initVideo(0);
            isP2P = true;
            sendCallBack(9, null, size);
        }
    }

    /**
     * Only -2 (disconnect) and -1 (offline) are acted on; other status values are ignored.
     */
    private void handleIVIEWSConnection(int size) {
        switch (size) {
            case -2:
                handleDeviceDisconnect();
                break;
            case -1:
                handleDeviceConnectedorOffline(false);
                break;
        }
    }

    /**
     * Going offline resets state before the post, so the callback then receives index -1; when
     * online the current avIndex is reported unchanged.
     */
    private void handleDeviceConnectedorOffline(boolean online) {
        if (!online) {
            status = STATUS_OFFLINE;
            isCreate = false;
            avIndex = -1;
        }
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (avClientCallback != null) {
                        avClientCallback.clientResultCallBack(uid, avIndex);
                    }
                }
            });
    }

    /**
     * Reports the loss as command 27, the same code handlerData forwards when the device sends it.
     */
    private void handleDeviceDisconnect() {
        isCreate = false;
        status = STATUS_OFFLINE;
        sendCallBack(27, null, null);
    }

    /**
     * Routes one command by cmd. Parsed replies are posted through sendCallBack, media and
     * playback data are queued for decodeThread, and command 1001 unwraps a nested command and
     * recurses.
     */
    private void handlerData(int cmd, int size, byte[] data) {
        if (cmd != 8)
            LogUtils.d(TAG, "收到指令" + cmd + "   size：" + size);
        if (!running)
            return;
        // out belongs to this instance, one buffer of 1920 * 1080 = 2,073,600
        // bytes. It is allocated on the first message and the native parser writes its results
        // into it.
        if (out == null)
            out = new byte[1920 * 1080];
        // Counted after the running check; a 1001 wrapper is counted once for itself and again for
        // its inner length on recursion.
        flow += size;
        switch (cmd) {
            case 9:
                isP2P = true;
                sendCallBack(cmd, null, null);
                break;
            case 8:
                handleAVData(data, size);
                break;
            case 105:
            case 109:
            case 137:
                // These replies carry a single byte, read from out[0] and posted as a fresh
                // one-byte array; a non-zero parse result posts nothing.
                long[] args = new long[1];
                if (JavaToC.ctrlJava2c(cmd, out, args, data, size) == 0) {
                    sendCallBack(cmd, new byte[]{out[0]}, null);
                }
                break;
            case 107:
                // The mode comes from out[0] and the time from result[0]; size is passed through
                // to RecordSettingVo.
                long[] result = new long[1];
                if (JavaToC.ctrlJava2c(cmd, out, result, data, size) == 0) {
                    sendCallBack(cmd, null, new RecordSettingVo(out[0], (int) result[0], size));
                }
                break;
            case 101:
                long[] args2 = new long[0];
                if (JavaToC.ctrlJava2c(cmd, out, args2, data, size) == 0) {
                    sendCallBack(cmd, new byte[]{out[0]}, null);
                }
                break;
            case 103:
                // Expects three bytes in out and two times in time; the raw data is posted along
                // with the parsed AlarmSettingInfo.
                long[] time = new long[2];
                if (JavaToC.ctrlJava2c(cmd, out, time, data, size) == 0) {
                    sendCallBack(cmd, data, new AlarmSettingInfo(out[0], out[1], time[0], time[1], out[2]));
                }
                break;
            case 111:
                // The parse result is ignored here and the raw data is posted in every case.
                JavaToC.ctrlJava2c(cmd, out, new long[1], data, size);
                sendCallBack(cmd, data, null);
                break;
            case 117:
                // Each record takes three longs in res plus one byte in out, for at most 150
                // records. count is the smallest of the parse result, 150 and out.length: rs = 10
                // gives 10 records from res[0..29] and out[0..9], rs = 200 gives 150, a negative
                // rs gives an empty list. With no data the list stays null.
                List<PlaybackView.PlaybackVo> list = null;
                if (size > 0 && data != null) {
                    list = new ArrayList<>();
                    long[] res = new long[150 * 3];
                    int rs = JavaToC.ctrlJava2c(cmd, out, res, data, size);
                    int count = Math.min(rs, Math.min(res.length / 3, out.length));
                    for (int i = 0; i < count; i++) {
                        list.add(new PlaybackView.PlaybackVo(res[i * 3], res[i * 3 + 1], res[i * 3 + 2], out[i]));
                    }
                }
                sendCallBack(cmd, null, list);
                break;
            case 119:
                // Queued whole, header included, under type 119 so decodeThread hands it to
                // handlerRecordPlayback.
                addOrGetData(data, QUEUE_ADD, cmd);
                break;
            case 1001:
                // Command parses the nested cmd, length and payload from data; an empty or null
                // data is dropped.
                if (data != null && data.length > 0) {
                    Command command = new Command(data);
                    handlerData(command.cmd, command.len, command.data);
                }
                break;
            case 127:
                // The first 36 bytes are a header parsed into two bytes and five longs; the rest
                // up to size is the file chunk, e.g. size 1060 yields a 1024-byte chunk. Shorter
                // replies post an empty FileVo instead.
                if (size > 36 && data != null && data.length > 36) {
                    byte[] array0 = new byte[2];
                    long[] array1 = new long[5];
                    JavaToC.ctrlJava2c(cmd, array0, array1, data, size);
                    byte[] cur = Arrays.copyOfRange(data, 36, Math.min(size, data.length));
                    FileVo fileVo = new FileVo(array0[0], array1[0], array1[1], (int) array1[2], (int) array1[3], (int) array1[4], array0[1], cur);
                    handleFileResp(fileVo);
                } else {
                    sendCallBack(cmd, null, new FileVo((byte) 0, 0, 0, 0, 0, 0, (byte) 0, new byte[1]));
                }
                break;
            case 129:
                // The parser's long gives the payload length, and the payload is copied only when
                // size is exactly that length plus a 6-byte header: packSize 100 with size 106
                // copies bytes 6..105. Otherwise content stays null; the parse return value is
                // posted as the result.
                long[] array0 = new long[1];
                int len = JavaToC.ctrlJava2c(cmd, new byte[2], array0, data, size);
                int packSize = (int) array0[0];
                byte[] content = null;
                if (data != null && size == packSize + 6 && packSize > 0 && data.length >= size) {
                    content = new byte[packSize];
                    System.arraycopy(data, 6, content, 0, content.length);
                }
                sendCallBack(cmd, content, len);
                break;
            case 27:
                // Stops the native session first, then marks the client offline and forwards 27.
                clientStop();
                handleDeviceDisconnect();
                break;
            default:
                // Any other command is passed on with its raw data and no parsed result.
                sendCallBack(cmd, data, null);
                break;
        }
    }

    /**
     * Parses json and reads key as the type of the default value: Integer, Float, Long, Double or
     * String. Any exception, including a missing key or invalid JSON, returns the default, and
     * other default types are returned unchanged. Example: {"a":5} with default 0 gives 5, with
     * default "x" gives "5".
     */
    public static Object getJsonObject(String json, String key, Object object) {
        Object result = object;
        try {
            JsonElement e = new JsonParser().parse(json);
            JsonObject jo = e.getAsJsonObject();
            if (object instanceof Integer) {
                result = jo.get(key).getAsInt();
            } else if (object instanceof Float) {
                result = jo.get(key).getAsFloat();
            } else if (object instanceof Long) {
                result = jo.get(key).getAsLong();
            } else if (object instanceof Double) {
                result = jo.get(key).getAsDouble();
            } else if (object instanceof String) {
                result = jo.get(key).getAsString();
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Frames have a 40-byte header whose byte 3 is the frame type; only the bytes after it up to
     * size are queued, e.g. size 1040 queues 1000 bytes.
     */
    private void handleAVData(byte[] data, int size) {
        if (data != null && data.length > 40 && size > 40) {
            int audio = data[3] & 0xff;
            byte[] frameData = Arrays.copyOfRange(data, 40, Math.min(size, data.length));
            addOrGetData(frameData, QUEUE_ADD, audio);
        } else {
            LogUtils.e(TAG, " GET_VIDEO error  " + size);
        }
    }

    /**
     * Appends each file chunk to the cache file of mediaVo, updates progress and finishes the
     * transfer once the cache file reaches the total size reported by the device.
     */
    private void handleFileResp(FileVo file) {
        if (mediaVo == null)
            return;
        File dir = new File(MediaVo.folder());
        File temp = new File(mediaVo.getCache());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A directory at the cache path is deleted so the stream can open a file there;
        // File.delete succeeds only if the directory is empty.
        if (temp.isDirectory()) {
            temp.delete();
        }
        if (file.getCurrent() == null || file.getCurrent().length <= 0) {
            LogUtils.e(TAG, "handleFileResp: " + (file.getCurrent() != null ? file.getCurrent().length : null));
            return;
        }
        long time = System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            // Append mode makes each chunk extend the file; a write error is printed and
            // processing continues with whatever length is on disk.
            fos = new FileOutputStream(temp, true);
            fos.write(file.getCurrent());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The length is read after the write so offset and size reflect the bytes actually stored.
        temp = new File(mediaVo.getCache());
        file.setOffset((int) temp.length());
        if (mediaVo != null) {
            mediaVo.setMaxSize(file.getTotalSize());
            mediaVo.setSize(temp.length());
        }
        // Progress is posted at most once per second; the completion below posts regardless of
        // this limit.
        if (time - lastUpdateFileTime >= 1000) {
            lastUpdateFileTime = time;
            sendCallBack(127, null, file);
        }
        // Completion needs an exact match: a total of 5000 bytes arriving as 2048, 2048 and 904
        // completes on the third chunk.
        if (temp.length() == file.getTotalSize()) {
            clientStop();
            String name = mediaVo.getPath();
            // The flag swaps ".mp4" in the path for the container's extension; other flags keep
            // the .mp4 name.
            if (file.getFlag() == FileVo.FLAG_MKV) {
                name = name.replace(".mp4", ".mkv");
            } else if (file.getFlag() == FileVo.FLAG_MOV) {
                name = name.replace(".mp4", ".mov");
            } else if (file.getFlag() == FileVo.FLAG_AVI) {
                name = name.replace(".mp4", ".avi");
            }
            File newFile = new File(name);
            // An existing file at the target is deleted first so renameTo can move the cache file
            // into place.
            if (newFile.exists()) {
                newFile.delete();
            }
            temp.renameTo(newFile);
            sendCallBack(127, null, file);
        }
    }

    /**
     * Runs on the decode thread for each queued 119 message. Byte 3 selects the frame type, bytes
     * 12..19 hold a timestamp converted with bytes2Long, and the payload starts at byte 40; a
     * message of 40 bytes or fewer posts 119 with no result.
     */
    private void handlerRecordPlayback(byte[] data, int size) {
        if (size <= 40 || data == null || data.length <= 40) {
            sendCallBack(119, null, null);
            return;
        }
        int type = data[3] & 0xff;
        byte[] time = Arrays.copyOfRange(data, 12, 20);
        byte[] frameData = Arrays.copyOfRange(data, 40, Math.min(size, data.length));
        byte[] audio = new byte[Math.max(1500, frameData.length * 2)];
        long t = JavaToC.bytes2Long(time);
        switch (type) {
            case 160:
            case 161:
            case 162: {
                int result = JNIInterface.decodeVideoMore(frameData, frameData.length, 0);
                if (result <= 0) {
                    LogUtils.e(TAG, "DECODE VIDEO ERROR : " + frameData.length + ">>" + size);
                }
                if (mp4Coder != null) {
                    mp4Coder.cacheH264(frameData);
                }

                // Each decoded video frame posts its timestamp t as the result of command 119.
                sendCallBack(119, null, t);
                break;
            }
            case 164: {
                // G.711 decoding here writes into a buffer of at least 1500 bytes, twice the
                // frame length. The live path uses 3000.
                int rd = JNIInterface.decodeG711Audio(frameData, audio, frameData.length);
                if (rd > 0) {
                    if (mp4Coder != null) {
                        mp4Coder.cachePCM(audio, rd);
                    }
                    AudioPlayer.addOrGetPcm(1, Arrays.copyOf(audio, rd));
                    if (onLiveStartListener != null) {
                        onLiveStartListener.onLiveStart();
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks avClientCallback when the runnable runs, so posts still queued after closeClient
     * clears it are dropped.
     */
    private void sendCallBack(final int cmd, final byte[] data, final Object result) {
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (avClientCallback != null) {
                        avClientCallback.commandCallback(AvClient.this.uid, cmd, data, result);
                    }
                }
            });
    }

    /**
     * One synchronized entry point for the frame queue. ADD returns the new map, GET returns the
     * oldest map or null when empty, CLEAR and RELEASE return null, and every call returns null
     * once frames has been released. The int argument is stored as the frame type.
     */
    private HashMap<String, Object> addOrGetData(byte[] frameData, int operate, int audio) {
        synchronized (this) {
            HashMap<String, Object> data = null;
            if (frames == null) {
                return null;
            }
            switch (operate) {
                case QUEUE_ADD:
                    data = new HashMap<>();
                    data.put(KEY_TYPE, audio);
                    data.put(KEY_DATA, frameData);
                    (frames).addLast(data);
                    break;
                case QUEUE_GET:
                    if (!frames.isEmpty())
                        return frames.removeFirst();
                    break;
                case QUEUE_CLEAR:
                    frames.clear();
                    break;
                // The wake-up below lets a waiting decodeThread see running == false and leave.
                case QUEUE_RELEASE:
                    frames.clear();
                    frames = null;
                    break;
            }
            // Wakes decodeThread, which waits on this client, after every operation so a newly
            // added frame is picked up.
            notifyAll();
            return data;
        }
    }

    /**
     * Stops the session, clears running and the pending handler messages, drops all listeners,
     * finishes any local recording, then releases the queue; that release also wakes decodeThread
     * so it sees running is false and returns.
     */
    public void closeClient() {
        clientStop();
        isCreate = false;
        running = false;
        isPause = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (avClientCallback != null) {
            avClientCallback = null;
        }
        if (onLiveStartListener != null) {
            onLiveStartListener = null;
        }
        if (jpegDataCallBack != null)
            jpegDataCallBack = null;
        stopLocalRecord();
        addOrGetData(null, QUEUE_RELEASE, 0);
        callback = null;
    }

    /**
     * avIndex is reset only when the native stop returns 0; any other result leaves the old index
     * in place.
     */
    private int clientStop() {
        synchronized (this) {
            int ret = 0;
            LogUtils.e(TAG, "clientStop: ");
            synchronized (this) {
                ret = IVIEWSAVAPIs.stop(avIndex);
                if (ret == 0)
                    avIndex = -1;
            }
            return ret;
        }
    }

    /**
     * Returns false for an empty uid or token, and true without starting when running is false.
     * Otherwise isCreate and avIndex follow the native start result, where a negative index is a
     * failure.
     */
    private boolean createClient() {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            return false;
        }
        if (!running) {
            return true;
        }
        isP2P = false;
        int index = IVIEWSAVAPIs.start(uid, token, callback);
        if (index >= 0) {
            isCreate = true;
            avIndex = index;
        } else {
            isCreate = false;
            avIndex = -1;
        }
        return isCreate;
    }

    public boolean isAvClientOk() {
        return (avIndex >= 0 && isCreate);
    }

    /**
     * Returns -1 when there is no session index or isCreate is false; otherwise returns the native
     * send result.
     */
    public int send(int cmd, byte[] data, int size) {
        synchronized (this) {
            if (avIndex < 0) return -1;
            if (!isCreate) return -1;
            synchronized (this) {
                return IVIEWSAVAPIs.send(avIndex, cmd, data, size);
            }
        }
    }

    /**
     * Sends command 120 with one zero byte and a length of 0, without the index and isCreate
     * checks that send performs.
     */
    public synchronized int requestPauseVideoRecord() {
        return IVIEWSAVAPIs.send(avIndex, 120, new byte[1], 0);
    }

    /**
     * The request body is two bytes: resolution, then the reserved byte.
     */
    public int requestSetResolution(ResolutionVo resolutionVo) {
        byte[] data = new byte[2];
        data[0] = resolutionVo.getResolution();
        data[1] = resolutionVo.getReserved();
        return send(134, data, data.length);
    }

    /**
     * Encodes start time, end time and size into a 50-byte buffer; ctrlJava2c returns the encoded
     * length, and a negative length returns -1 without sending.
     */
    public int requestDownload(PlaybackView.PlaybackVo playbackVo) {
        if (playbackVo == null) {
            return -1;
        }
        currentTime = playbackVo.getStartTime();
        byte[] buffer = new byte[50];
        long[] size = new long[3];
        size[0] = playbackVo.getStartTime();
        size[1] = playbackVo.getEndTime();
        size[2] = playbackVo.getSize();
        byte[] data = new byte[1];
        int index = JavaToC.ctrlJava2c(126, buffer, size, data, 0);
        if (index < 0) {
            return -1;
        }
        return send(126, buffer, index);
    }

    /**
     * The mode travels in the byte array with a length of 1; the encoded length is sent without
     * checking it.
     */
    public int setRecordMode(byte mode) {
        byte[] buffer = new byte[10];
        long[] size = new long[1];
        byte[] data = new byte[1];
        data[0] = mode;
        int index = JavaToC.ctrlJava2c(108, buffer, size, data, 1);
        return send(108, buffer, index);
    }

    /**
     * Mode and time travel as longs, with an empty byte argument of length 0.
     */
    public int setRecordModeWithTime(RecordSettingVo recordSettingInfo) {
        byte[] buffer = new byte[10];
        long[] size = new long[2];
        size[0] = recordSettingInfo.getMode();
        size[1] = recordSettingInfo.getTime();
        byte[] data = new byte[1];
        int index = JavaToC.ctrlJava2c(136, buffer, size, data, 0);
        return send(136, buffer, index);

    }

    /**
     * The three sensitivity and delay bytes and the two times are encoded into a 50-byte buffer; a
     * null setting returns -1.
     */
    public int setAlarmSetting(AlarmSettingInfo alarmSettingInfo) {
        if (alarmSettingInfo == null)
            return -1;
        byte[] data = new byte[3];
        long[] size = new long[2];
        byte[] buffer = new byte[50];
        data[0] = alarmSettingInfo.getMotionSen();
        data[1] = alarmSettingInfo.getVoiceSen();
        data[2] = alarmSettingInfo.getDelay();
        size[0] = alarmSettingInfo.getStartTime();
        size[1] = alarmSettingInfo.getEndTime();
        int index = JavaToC.ctrlJava2c(104, buffer, size, data, data.length);
        Log.d(TAG, "setAlarmSetting>>>>: " + buffer.length);
        return send(104, buffer, index);

    }

    /**
     * Records where the listing starts in currentTime; the reply arrives as command 117.
     */
    public int getVideoRecordList(long start, long end, int count) {
        currentTime = start;
        byte[] buffer = new byte[50];
        long[] size = new long[2];
        size[0] = start;
        size[1] = end;
        byte[] data = new byte[1];
        // The page size (records per 117 reply) is passed in the size argument of ctrlJava2c.
        int index = JavaToC.ctrlJava2c(116, buffer, size, data, count);
        return send(116, buffer, index);
    }

    /**
     * Same encoding as requestDownload but with code 118, and the encoded length is sent without a
     * negative check.
     */
    public int getVideoRecordData(PlaybackView.PlaybackVo playbackVo) {
        if (playbackVo == null) {
            return -1;
        }
        currentTime = playbackVo.getStartTime();
        byte[] buffer = new byte[50];
        long[] size = new long[3];
        size[0] = playbackVo.getStartTime();
        size[1] = playbackVo.getEndTime();
        size[2] = playbackVo.getSize();
        byte[] data = new byte[1];
        int index = JavaToC.ctrlJava2c(118, buffer, size, data, 0);
        return send(118, buffer, index);

    }

    public int getConnectionType() {
        return IVIEWSAVAPIs.getType(avIndex);
    }

    public boolean isP2P() {
        return isP2P;
    }

    /**
     * Records only when an Mp4Coder exists and a session index is held; the file name is built
     * from uid in MediaVo.folder().
     */
    public boolean startLocalRecord() {
        if (mp4Coder != null && avIndex >= 0)
            return mp4Coder.start(MediaVo.folder(), MediaVo.formatFileName(uid, ".mp4"));
        else
            return false;
    }

    public boolean stopLocalRecord() {
        if (mp4Coder != null) {
            return mp4Coder.stop(orientation);
        } else {
            return false;
        }
    }

    /**
     * The cache name is the current time in milliseconds, written under the AAC cache path from
     * JpegToMp4Manager.
     */
    public void startCachePCM(Context context) {
        if (mp4Coder != null)
            mp4Coder.startCachePCM(JpegToMp4Manager.getAACCachePath(context), System.currentTimeMillis() + "");
    }

    public String stopCachePCM() {
        return mp4Coder != null ? mp4Coder.stopCachePCM() : null;
    }

    /**
     * A null argument is logged and ignored, so the callback cannot be cleared here; closeClient
     * clears it.
     */
    public void setJpegDataCallBack(JpegDataCallBack jpegDataCallBack) {
        if (jpegDataCallBack == null) {
            LogUtils.e(TAG, "OnJpegDataCallBack: callBack can not be null");
        } else {
            this.jpegDataCallBack = jpegDataCallBack;
        }
    }

    private JpegDataCallBack jpegDataCallBack;

    public void setOnLiveStartListener(OnLiveStartListener onLiveStartListener) {
        this.onLiveStartListener = onLiveStartListener;
    }

    private OnLiveStartListener onLiveStartListener;

    /**
     * Fired after each decoded block of audio in both the live and playback paths, on the decode
     * thread.
     */
    public interface OnLiveStartListener {
        public void onLiveStart();
    }

    /**
     * Receives raw JPEG frames (type 165) on the decode thread.
     */
    public interface JpegDataCallBack {
        public void onJpegCallback(byte[] jpegData);
    }

    /**
     * Both methods run on the handler's thread. clientResultCallBack gets the session index (-1
     * when offline); commandCallback gets the command code, any raw bytes and the parsed result
     * object.
     */
    public interface AvClientCallback {
        public void clientResultCallBack(String uid, int index);

        public void commandCallback(String uid, int cmd, byte[] message, Object result);
    }

    int nextNum = 0;
    /**
     * FIFO of maps pushed by the native callback and pulled by decodeThread; addOrGetData sets it
     * to null on release.
     */
    private LinkedList<HashMap<String, Object>> frames = new LinkedList<>();
    /**
     * Loops while running: pulls one queued map and dispatches it by type, or waits on this client
     * when the queue is empty.
     */
    private Runnable decodeThread = new Runnable() {

        @Override
        public void run() {
            int size = 0;
            // Grows as needed so a frame of n bytes always has room for its 2n-byte decoded
            // output.
            byte[] audio = new byte[3000];
            while (running) {
                HashMap<String, Object> hashMap = addOrGetData(null, QUEUE_GET, 0);
                if (hashMap != null) {
                    int type = (int) hashMap.get(KEY_TYPE);
                    byte[] videoData = (byte[]) hashMap.get(KEY_DATA);
                    // A map without payload bytes is skipped and the loop pulls the next one.
                    if (videoData == null) {
                        continue;
                    }
                    switch (type) {
                        case 160:
                        case 161:
                        case 162:
                            // Frames are cached for Mp4Coder even when decoding reports an error.
                            int result = JNIInterface.decodeVideoMore(videoData, videoData.length, 0);
                            if (mp4Coder != null) {
                                mp4Coder.cacheH264(videoData);
                            }
                            if (result <= 0) {
                                LogUtils.e(TAG, "视频decode frame error ");
                            }
                            break;
                        case 164:
                            // Decoding writes twice the input size.
                            if (videoData.length * 2 > audio.length) {
                                audio = new byte[videoData.length * 2];
                            }
                            size = JNIInterface.decodeG711Audio(videoData, audio, videoData.length);
                            if (size > 0) {
                                if (mp4Coder != null) {
                                    mp4Coder.cachePCM(audio, size);
                                }
                                AudioPlayer.addOrGetPcm(1, Arrays.copyOf(audio, size));
                                if (onLiveStartListener != null) {
                                    onLiveStartListener.onLiveStart();
                                }

                            }
                            break;
                        case 165:
                            // The JPEG bytes are passed as queued, without decoding.
                            if (jpegDataCallBack != null) {
                                jpegDataCallBack.onJpegCallback(videoData);
                            } else {
                                LogUtils.e(TAG, "The data is jpeg data, but jpegDataCallBack is null");
                            }
                            break;
                        case 119:
                            // Playback data keeps its 40-byte header here; handlerRecordPlayback
                            // strips it itself.
                            handlerRecordPlayback(videoData, videoData.length);
                            break;
                    }
                } else {
                    // The empty check and the wait share the monitor that addOrGetData holds for
                    // every operation, so a frame added in between is seen rather than slept
                    // through. An interrupt is printed and the loop continues.
                    try {
                        synchronized (AvClient.this) {
                            if (running && frames != null && frames.isEmpty())
                                AvClient.this.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
