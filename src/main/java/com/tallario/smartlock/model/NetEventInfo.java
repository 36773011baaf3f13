package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * An event as the cloud sends it; the keys are the columns of the local event table. time is UTC
 * "yyyy-MM-dd HH:mm:ss", time_stamp and the start/end times are seconds, img and info are Base64.
 */
public class NetEventInfo implements Serializable {

    private long id;
    private String uid;
    private String event_guid;
    private String type;
    private String time;
    private String img;
    private long starttime;
    private long endtime;
    private int video_status;
    private String info;
    private long time_stamp;
    private String event_user_id;
    private int member_type;
    private String remarks;

    public NetEventInfo(long id, String uid, String event_guid, String type, String time, String img, long starttime,
                        long endtime, int video_status, String info, long time_stamp, String event_user_id,
                        int member_type, String remarks) {
        this.id = id;
        this.uid = uid;
        this.event_guid = event_guid;
        this.type = type;
        this.time = time;
        this.img = img;
        this.starttime = starttime;
        this.endtime = endtime;
        this.video_status = video_status;
        this.info = info;
        this.time_stamp = time_stamp;
        this.event_user_id = event_user_id;
        this.member_type = member_type;
        this.remarks = remarks;
    }

    public EventInfo getEventInfo() {
        EventInfo eventInfo = new EventInfo(id, uid, event_guid, type, time, img, starttime, endtime, video_status, info, time_stamp);
        eventInfo.setMemberType(member_type);
        eventInfo.setEventUserId(event_user_id);
        eventInfo.setRemarks(remarks);
        return eventInfo;
    }
}
