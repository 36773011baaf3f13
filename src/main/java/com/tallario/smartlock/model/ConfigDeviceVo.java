/*
 * Describes one device product's network setup: configuration mode, code icon, name and picture,
 * hints, and ids. Gson maps each field to its snake_case key through SerializedName, and toString
 * writes the object back out with those same keys. Instances come either from Gson or from the two
 * constructors, and the constructors leave every field they do not set at 0 or null. The class is
 * Serializable, so an instance can travel inside a Bundle or Intent.
 */
package com.tallario.smartlock.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfigDeviceVo implements Serializable {

    @SerializedName("category")
    private int category;
    @SerializedName("code_icon")
    private String codeIcon;
    @SerializedName("code_name")
    private String codeName;
    @SerializedName("configure_mode")
    private int configureMode;
    @SerializedName("device")
    private int device;
    @SerializedName("network_hints")
    private String networkHints;
    @SerializedName("network_id")
    private int networkId;
    @SerializedName("product")
    private String product;

    @SerializedName("code_pic")
    private String codePic;

    /**
     * Only configureMode and product are set. category, device and networkId stay 0, and the other
     * strings stay null, so toString writes them as null.
     */
    public ConfigDeviceVo(int configureMode, String product) {
        this.configureMode = configureMode;
        this.product = product;
    }

    /**
     * Sets five fields; category, networkId, networkHints and codePic keep their defaults.
     */
    public ConfigDeviceVo(String product, int configureMode, String codeName, String codeIcon, int device) {
        this.product = product;
        this.configureMode = configureMode;
        this.codeName = codeName;
        this.codeIcon = codeIcon;
        this.device = device;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public void setNetworkId(int network_id) {
        this.networkId = network_id;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setCodeIcon(String code_icon) {
        this.codeIcon = code_icon;
    }

    public String getCodeIcon() {
        return codeIcon;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public int getDevice() {
        return device;
    }

    public void setCodeName(String code_name) {
        this.codeName = code_name;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setConfigureMode(int configure_mode) {
        this.configureMode = configure_mode;
    }

    public int getConfigureMode() {
        return configureMode;
    }

    public void setNetworkHints(String network_hints) {
        this.networkHints = network_hints;
    }

    public String getNetworkHints() {
        return networkHints;
    }

    public String getCodePic() {
        return codePic;
    }

    public void setCodePic(String codePic) {
        this.codePic = codePic;
    }

    /**
     * JSON using the keys of the SerializedName annotations, in field declaration order. Null
     * fields are written as JSON null.
     */
    @Override
    public String toString() {
        // A new Gson is built on each call. With HTML escaping disabled, characters such as < and
        // = in URLs are written as they are.
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(this);
    }

    /**
     * Int codes named for configuration methods, from 0 to 4. Nothing in this class checks that
     * configureMode holds one of them.
     */
    public interface ConfigType{
        int TYPE_DEFAULT = 0;
        int TYPE_AP = 1;
        int TYPE_BLE = 2;
        int TYPE_VOICE = 3;
        int TYPE_QRCODE = 4;
    }
}
