/*
 * Groups media items under a date label with a total count and separate picture and video counts.
 * The counts are set in the constructor and are not derived from the list. removeItem lowers only
 * the picture or video count, and the total changes only through setCount or addCount.
 */
package com.tallario.smartlock.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaGroupVo implements Serializable {
    private String date;
    private int count;
    private int pictureNum = 0;
    private int videoNum = 0;
    private ArrayList<MediaVo> mediaVos = new ArrayList<>();

    public MediaGroupVo(String date, int count, int pictureNum, int videoNum) {
        this.date = date;
        this.count = count;
        this.pictureNum = pictureNum;
        this.videoNum = videoNum;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    /**
     * Adds i to the total, which can be negative; nothing clamps the result.
     */
    public void addCount(int i) {
        this.count += i;
    }

    public ArrayList<MediaVo> getMediaVos() {
        return mediaVos;
    }


    /**
     * An index outside the list throws from ArrayList.remove. Counters never drop below 0, an item
     * that is neither image nor video changes no counter, and the total count is never adjusted
     * here.
     */
    public void removeItem(int i) {
        MediaVo vo = mediaVos.remove(i);
        if (vo != null) {
            if (vo.isImage()) {
                pictureNum--;
                if (pictureNum < 0) {
                    pictureNum = 0;
                }
            } else if (vo.isVideo()) {
                videoNum--;
                if (videoNum < 0) {
                    videoNum = 0;
                }
            }
        }
    }

    public int getPictureNum() {
        return pictureNum;
    }

    public int getVideoNum() {
        return videoNum;
    }
}
