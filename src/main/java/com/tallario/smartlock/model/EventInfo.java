/*
 * Builds one event record from server fields and parses the encoded parts up front. The
 * constructor takes the media file name from uid, date and local time, and base64-decodes the
 * image URL. It splits the local time into date and time, then reads the child device and
 * orientation from the base64 JSON `info`. Lock detail is parsed from `base64Data` or `info`,
 * depending on `type`, both in the constructor and again lazily in getLockEventInfo while it is
 * still null. The static helpers read child devices from encoded JSON on their own, without
 * needing an instance.
 */
package com.tallario.smartlock.model;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventInfo extends MediaVo implements Serializable {


    private String TAG = "EventInfo>>";
    private String info = "";
    private long id;
    private String uid;
    private String imgUrl;
    private String utcTime;
    private String type;
    private String date, timeWithoutDate;
    private String event_guid;
    private String localTime;
    private LockEventInfo lockEventInfo;
    private String base64Data;
    private long startTime;
    private long endTime;
    private long time_stamp;
    private int videoStatus;
    private ChildDevice childDevice;//子设备信息
    private int orientation = 0;
    private int dataMark = 0;
    private int imgLoadType = 0;
    private String eventUserId;
    private int memberType;
    private String remarks;//备注名

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Returns the first two-digit:two-digit:two-digit run found anywhere in the string, or the
     * whole input when there is none; `time` must not be null because the matcher is built on it.
     */
    private static String getTimeFromTime(String time) {
        Pattern p = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");
        Matcher m = p.matcher(time);
        if (m.find()) {
            return m.group();
        } else {
            return time;
        }
    }

    /**
     * Returns the first four-digit-dash-two-digit-dash-two-digit run in the string, or the whole
     * input unchanged when none is found; `time` must not be null.
     */
    private static String getDateFromTime(String time) {
        Pattern p = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
        Matcher m = p.matcher(time);
        if (m.find()) {
            return m.group();
        } else {
            return time;
        }
    }

    public EventInfo(long id, String uid, String event_guid, String type, String utcTime, String base64Data, long startTime, long endTime, int videoStatus, String info) {
        // The media name takes its date part from the raw UTC string but its time part from the
        // local conversion, so the two parts come from different zones.
        super(folder() + nameFormat(uid, getDateFromTime(utcTime), getTimeFromTime(TimeUtils.getLocalTime(utcTime)), ".mp4"));
        this.id = id;
        this.uid = uid;
        this.event_guid = event_guid;
        this.base64Data = base64Data;
        this.startTime = startTime;
        this.endTime = endTime;
        this.videoStatus = videoStatus;
        this.info = info;
        // Flag 0 is Base64.DEFAULT; any failure here, including a null or malformed base64Data, is
        // only logged and leaves imgUrl null.
        try {
            imgUrl = new String(Base64.decode(base64Data, 0));
            imgUrl = imgUrl.trim();
        } catch (Exception e) {
            Log.e(TAG, "EventInfo: imgUrl error");
        }
        this.localTime = TimeUtils.getLocalTime(utcTime);
        this.utcTime = utcTime;
        this.type = type;
        // Date and time for display are split from the local time, not from utcTime, so getDate
        // and getTime follow the device's zone.
        this.date = getDateFromTime(localTime);
        this.timeWithoutDate = getTimeFromTime(localTime);
        // These run after `info` and `type` are assigned because each reads them;
        // initLockEventInfo switches on `type`, so a null type throws here.
        childDevice = getFireflyDeviceInfo(info);
        getDeviceOrientation(info);
        initLockEventInfo();
    }


    /**
     * Orientation is read as an int under key "orientation" from the base64-decoded info; a
     * missing key or bad JSON sets 0, and empty decoded text leaves the field at its default 0.
     */
    private void getDeviceOrientation(String jsonInfo) {
        String info = Utils.decodeBase64(jsonInfo);
        if (!TextUtils.isEmpty(info)) {
            JSONObject object = null;
            try {
                object = new JSONObject(info);
                orientation = object.getInt("orientation");
            } catch (Exception e) {
                orientation = 0;
            }

        }
    }

    public EventInfo(long id, String uid, String event_guid, String type, String utcTime, String base64Data, long startTime, long endTime, int videoStatus, String info, long time_stamp) {
        // Delegates to the full constructor first, so all parsing is done before time_stamp is
        // set.
        this(id, uid, event_guid, type, utcTime, base64Data, startTime, endTime, videoStatus, info);
        this.time_stamp = time_stamp;
    }

    public EventInfo(long id, String uid, String event_guid, String type, String utcTime, String base64Data, long startTime, long endTime, int videoStatus, String info, long time_stamp, int dataMark) {
        // Chains through the time_stamp constructor and then stores dataMark.
        this(id, uid, event_guid, type, utcTime, base64Data, startTime, endTime, videoStatus, info, time_stamp);
        this.dataMark = dataMark;

    }

    /**
     * Only the file name is set here. type, date and the time fields stay null, so getTime gives
     * "null null" and getLockEventInfo returns null.
     */
    public EventInfo(String fileName) {
        super(fileName);
        // imgUrl holds the file name itself, since there is no encoded data to decode.
        imgUrl = fileName;
    }

    /**
     * time_stamp is in seconds; it is scaled to milliseconds and formatted in the default zone,
     * for example 3661 gives "01:01:01" when that zone is UTC.
     */
    public String getTimeByTimeStamp() {
        SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
        return sf.format(new Date(time_stamp * 1000L));
    }

    public long getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    @Override
    public String getUid() {
        return uid;
    }


    public String getImgUrl() {
        return imgUrl;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getDate() {
        return date;
    }

    public String getTimeWithoutDate() {
        return timeWithoutDate;
    }

    @Override
    public String getTime() {
        // Joins the two parts with one space; either part can be null after the file-name
        // constructor.
        return date + " " + timeWithoutDate;
    }

    public String getEvent_guid() {
        // Gives "" instead of null, so callers can compare or concatenate without a null check.
        if (event_guid == null) {
            return "";
        } else {
            return event_guid;
        }
    }

    public void setEvent_guid(String event_guid) {
        this.event_guid = event_guid;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public LockEventInfo getLockEventInfo() {
        // Re-parses only when type is set; when type is not "5" or "6", or parsing fails, the
        // result stays null and the parse is tried again on every call.
        if (lockEventInfo == null && type != null) {
            initLockEventInfo();
        }
        return lockEventInfo;
    }

    private void initLockEventInfo() {
        // Type "5" takes lock detail from base64Data and type "6" from info; any other type clears
        // it.
        switch (type) {
            case "5":
                lockEventInfo = analysisData(getBase64Data());
                break;
            case "6":
                Log.d(TAG, "getLockEventInfo: TYPE_LOCK");
                lockEventInfo = analysisData(info);
                break;
            default:
                lockEventInfo = null;
        }
    }

    /**
     * 从Base64编码的事件信息中解析子设备
     */
    public static ChildDevice getFireflyDeviceInfo(String eventData) {
        // Expects the decoded text to hold a "device" string that is itself JSON with "name" and
        // "id"; any parse error or missing key yields null.
        String result = Utils.decodeBase64(eventData);
        if (result.equals(""))
            return null;
        ChildDevice device = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            String deviceTemp = jsonObject.getString("device");
            JSONObject deviceJSON = new JSONObject(deviceTemp);
            String name = deviceJSON.getString("name");
            int id = deviceJSON.getInt("id");
            device = new ChildDevice(name, id);
        } catch (Exception e) {
            LogUtils.d("EventInfo>>", "data decode error");
        }
        return device;
    }

    /**
     * 解析普通事件列表中的子设备数据
     */
    public static List<ChildDevice> getFireflyDeviceInfoArrayNomrmal(String eventData) {
        // Unlike the single-device parser, this input is a plain JSON array with no base64 step;
        // empty input gives null, while a parse error returns the devices already read before the
        // error.
        if (TextUtils.isEmpty(eventData))
            return null;

        List<ChildDevice> list = new ArrayList<>();
        ChildDevice data;
        try {
            JSONArray objArray = new JSONArray(eventData);
            for (int i = 0; i < objArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) objArray.get(i);
                String deviceTemp = jsonObject.getString("device");
                JSONObject deviceJSON = new JSONObject(deviceTemp);
                String name = deviceJSON.getString("name");
                int id = deviceJSON.getInt("id");
                data = new ChildDevice(name, id);
                list.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * All six keys are required, and a missing one makes the result null. A non-numeric user_id
     * becomes 0 and a missing app_user becomes "", and neither aborts the parse.
     */
    private LockEventInfo analysisData(String data) {
        if (TextUtils.isEmpty(data)) return null;
        LockEventInfo lockEventInfo = null;
        try {
            String datas = new String(Base64.decode(data, 0));
            JSONObject jsonObject = new JSONObject(datas);
            String user_id = jsonObject.getString("user_id");
            String user_name = jsonObject.getString("user_name");
            String event_type = jsonObject.getString("event_type");
            String event_device = jsonObject.getString("event_device");
            String content = jsonObject.getString("content");
            String other = jsonObject.getString("other");

            int uid = 0;
            try {
                uid = Integer.parseInt(user_id);
            } catch (Exception e) {
                Log.e(TAG, "analysisData: " + e);
            }

            String appUser = "";
            try {
                appUser = jsonObject.getString("app_user");
            } catch (Exception e) {
                Log.e(TAG, "analysisData: " + e);
            }
            lockEventInfo = new LockEventInfo(uid, user_name, event_type, event_device, content, other, appUser);
        } catch (Exception e) {
            Log.e(TAG, "analysisData: error type= " + type + ">>" + data + ">>" + e);
        }
        return lockEventInfo;
    }

    public String getBase64Data() {
        return base64Data;
    }

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getVideoStatus() {
        return videoStatus;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public ChildDevice getChildDevice() {
        return childDevice;
    }

    public void setChildDevice(ChildDevice childDevice) {
        this.childDevice = childDevice;
    }


    /**
     * Prefixed with "-" so it can be appended straight to a label; with no child device it adds
     * nothing.
     */
    public String getChildDeviceName() {
        if (childDevice != null) {
            return "-" + childDevice.getName();
        } else {
            return "";
        }
    }

    public int getImgLoadType() {
        return imgLoadType;
    }

    public void setImgLoadType(int imgLoadType) {
        this.imgLoadType = imgLoadType;
    }

    /**
     * Same "-" prefix rule as getChildDeviceName, with the numeric id, for example id 7 gives
     * "-7".
     */
    public String getChildDeviceId() {
        if (childDevice != null) {
            return "-" + childDevice.getId();
        } else {
            return "";
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getDataMark() {
        return dataMark;
    }

    public void setDataMark(int dataMark) {
        this.dataMark = dataMark;
    }

    public String getEventUserId() {
        return eventUserId;
    }

    public void setEventUserId(String eventUserId) {
        this.eventUserId = eventUserId;
    }
}
