package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server notice shown as a scrolling banner; empty when there is none.
 */
public class SystemNotify implements Serializable {
    @SerializedName("content")
    private String contentInfo = "";

    public String getContentInfo() {
        return contentInfo == null ? "" : contentInfo;
    }
}
