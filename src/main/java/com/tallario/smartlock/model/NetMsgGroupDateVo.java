package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * The cloud's count of events on one day ("yyyy-MM-dd").
 */
public class NetMsgGroupDateVo implements Serializable {

    private String time;
    private int total;

    public NetMsgGroupDateVo(String time, int total) {
        this.time = time;
        this.total = total;
    }

    public MsgGroupDateVo getMsgGroupDateVo() {
        return new MsgGroupDateVo(time, total);
    }
}
