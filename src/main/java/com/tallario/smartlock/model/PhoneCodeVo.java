package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One country or region with its telephone area code, e.g. 86 for China.
 */
public class PhoneCodeVo implements Serializable {
    @SerializedName("area_name")
    private String areaName;
    @SerializedName("area_code")
    private int areaCode;

    public PhoneCodeVo(String areaName, int areaCode) {
        this.areaName = areaName;
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public int getAreaCode() {
        return areaCode;
    }
}
