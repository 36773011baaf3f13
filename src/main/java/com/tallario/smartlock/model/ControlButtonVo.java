/*
 * Describes one control button: a type code, two drawable ids, a checked flag and a string id. The
 * icon shown follows the checked state, so toggling setChecked switches which drawable getImgRid
 * returns. The type is fixed at construction.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;

public class ControlButtonVo implements Serializable {

    public static final int TYPE_TRANSFER = 0X01;
    public static final int TYPE_UNLOCK = 0X02;
    public static final int TYPE_SPEAK = 0X03;
    public static final int TYPE_RECORD = 0X04;
    public static final int TYPE_PHOTOGRAPH = 0X05;
    public static final int TYPE_TONE = 0X06;
    public static final int TYPE_ROTATE = 0X07;
    public static final int TYPE_RESOLUTION = 0X08;

    /**
     * Far outside the 1 to 8 range used by the real types, so a placeholder never matches any of
     * them.
     */
    public static final int TYPE_PLACEHOLDER = -100;

    private int type;
    private int normalRid;
    private int checkedRid;
    private boolean checked;
    private int stringRid;

    public ControlButtonVo(int normalRid, int checkedRid, int stringRid, int type, boolean checked) {
        this.normalRid = normalRid;
        this.checkedRid = checkedRid;
        this.stringRid = stringRid;
        this.type = type;
        this.checked = checked;
        this.stringRid = stringRid;
    }

    public int getType() {
        return type;
    }

    /**
     * For example, once setChecked(true) is called, the next call returns checkedRid; with checked
     * false it returns normalRid.
     */
    public int getImgRid() {
        return checked ? checkedRid : normalRid;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getStringRid() {
        return stringRid;
    }

    public void setStringRid(int stringRid) {
        this.stringRid = stringRid;
    }

    public void setNormalRid(int normalRid) {
        this.normalRid = normalRid;
    }

    public void setCheckedRid(int checkedRid) {
        this.checkedRid = checkedRid;
    }
}
