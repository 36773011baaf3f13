package com.tallario.smartlock.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tallario.smartlock.utils.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * One network category with its product entries. JSON keys map through SerializedName, for example
 * dataList to "datalist".
 */
public class DistributionVo implements Serializable {

    @SerializedName("category")
    private int category;
    @SerializedName("datalist")
    private List<ConfigDeviceVo> dataList;
    @SerializedName("name")
    private String name;
    @SerializedName("network_icon")
    private String networkIcon;
    @SerializedName("status")
    private int status;

    public DistributionVo(int category, int status, String networkIcon, String name, List<ConfigDeviceVo> datalist) {
        this.category = category;
        this.name = name;
        this.networkIcon = networkIcon;
        this.status = status;
        this.dataList = datalist;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setNetworkIcon(String network_icon) {
        this.networkIcon = network_icon;
    }

    public String getNetworkIcon() {
        return networkIcon;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ConfigDeviceVo> getDataList() {
        return dataList;
    }

    public void setDataList(List<ConfigDeviceVo> datalist) {
        this.dataList = datalist;
    }

    /**
     * Hand-built JSON whose keys must match the SerializedName values. The list is rendered by
     * Utils.getListJsonString and the texts by Gson, which escapes quotes and writes null as null.
     * Each %d and %s must match its argument's type and position, or formatting throws.
     */
    @Override
    public String toString() {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return String.format("{\"category\":%d,\"datalist\":%s,\"name\":%s,\"network_icon\":%s,\"status\":%d}"
                ,category, Utils.getListJsonString(dataList),gson.toJson(name),gson.toJson(networkIcon),status);
    }
}
