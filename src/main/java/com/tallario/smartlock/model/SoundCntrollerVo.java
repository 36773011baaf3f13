package com.tallario.smartlock.model;

/**
 * One voice-changer choice: its icon, its label and its type (1 original, 2 lolita, 3 uncle).
 */
public class SoundCntrollerVo {

    private int imageId;
    private int stringId;
    private int type;

    public SoundCntrollerVo(int imageId, int stringId, int type) {
        this.imageId = imageId;
        this.stringId = stringId;
        this.type = type;
    }

    public int getImageId() {
        return imageId;
    }

    public int getStringId() {
        return stringId;
    }

    public int getType() {
        return type;
    }
}
