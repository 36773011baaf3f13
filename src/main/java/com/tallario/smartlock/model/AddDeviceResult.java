package com.tallario.smartlock.model;

/**
 * Answer of binding a device: the message plus the URL of the device's introduction page (may be
 * empty).
 */
public class AddDeviceResult extends NormalNetResultVo {

    private String introduction = "";

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
