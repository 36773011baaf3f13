package com.tallario.smartlock.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A piece of music stored on the device, known by its number. Number 0 is "stop".
 */
public class MusicVo {

    private byte id;

    public MusicVo(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * Reads the music numbers from the device's list text (numbers separated by any other
     * characters, e.g. "1,2,3" or "[1,2,3]") and puts the stop entry first. Text without numbers
     * gives an empty list.
     */
    public static List<MusicVo> getMusicListWithStopFromString(String text) {
        List<MusicVo> list = new ArrayList<>();
        if (text == null) return list;
        Matcher m = Pattern.compile("[0-9]+").matcher(text);
        while (m.find()) {
            int id = Integer.parseInt(m.group());
            if (id > 0 && id < 128) list.add(new MusicVo((byte) id));
        }
        if (!list.isEmpty()) list.add(0, new MusicVo((byte) 0));
        return list;
    }
}
