/*
 * Splits a frame header into fixed-offset fields taken from its first 40 bytes and renders them as
 * JSON-shaped hex text for logging. Multi-byte fields are kept as raw byte slices with no
 * byte-order decoding, so width, bitrate and the rest are never turned into numbers.
 */
package com.tallario.smartlock.model;

import com.tallario.smartlock.utils.Utils;

import java.util.Arrays;

public class FrameInfo {

    /**
     * Holds the caller's array itself, not a copy, including any bytes past offset 40.
     */
    private byte[] data;

    private byte[] flag;
    private byte encid;
    private byte frame_num;
    private byte block_num;
    private byte block_flag;
    private byte[] block_len;
    private byte[] timestamp;
    private byte avopt;
    private byte vformat;
    private byte aformat;
    private byte restart;

    private byte[] width;
    private byte[] height;
    private byte[] bitrate;
    private byte[] frame_len;
    private byte frame_rate;
    private byte audio_info;
    private byte alarm_info;
    private byte reserved;

    public FrameInfo(byte[] data) {
        // Shorter or null input returns early, leaving every field null or zero.
        if(data==null || data.length<40) return;
        this.data = data;
        // Layout by offset: 0–3 flag, 4–7 single bytes, 8–11 block_len, 12–19 timestamp, 20–23
        // format bytes, 24–25 width, 26–27 height, 28–31 bitrate, 32–35 frame_len, 36–39 single
        // bytes.
        this.flag = Arrays.copyOfRange(data, 0, 4);
        this.encid = data[4];
        this.frame_num = data[5];
        this.block_num = data[6];
        this.block_flag = data[7];
        this.block_len = Arrays.copyOfRange(data, 8, 12);
        this.timestamp = Arrays.copyOfRange(data, 12, 20);
        this.avopt = data[20];
        this.vformat = data[21];
        this.aformat = data[22];
        this.restart = data[23];
        this.width = Arrays.copyOfRange(data, 24, 26);
        this.height = Arrays.copyOfRange(data, 26, 28);
        this.bitrate = Arrays.copyOfRange(data, 28, 32);
        this.frame_len = Arrays.copyOfRange(data, 32, 36);
        this.frame_rate = data[36];
        this.audio_info = data[37];
        this.alarm_info = data[38];
        this.reserved = data[39];

    }

    @Override
    public String toString() {
        // Every value is written as a quoted hex string, and the full data array comes first, so
        // the text grows with the whole payload, not just the 40-byte header.
        return "{" +
                "\"data\":\"" + Utils.bytesToHexString(data) + "\", " +
                "\"flag\":\"" + Utils.bytesToHexString(flag) + "\", " +
                "\"encid\":\"" + Utils.byteToHex(encid) + "\", " +
                "\"frame_num\":\"" + Utils.byteToHex(frame_num) + "\", " +
                "\"block_num\":\"" + Utils.byteToHex(block_num) + "\", " +
                "\"block_flag\":\"" + Utils.byteToHex(block_flag) + "\", " +
                "\"block_len\":\"" + Utils.bytesToHexString(block_len) + "\", " +
                "\"timestamp\":\"" + Utils.bytesToHexString(timestamp) + "\", " +
                "\"avopt\":\"" + Utils.byteToHex(avopt) + "\", " +
                "\"vformat\":\"" + Utils.byteToHex(vformat) + "\", " +
                "\"aformat\":\"" + Utils.byteToHex(aformat) + "\", " +
                "\"restart\":\"" + Utils.byteToHex(restart) + "\", " +
                "\"width\":\"" + Utils.bytesToHexString(width) + "\", " +
                "\"height\":\"" + Utils.bytesToHexString(height) + "\", " +
                "\"bitrate\":\"" + Utils.bytesToHexString(bitrate) + "\", " +
                "\"frame_len\":\"" + Utils.bytesToHexString(frame_len) + "\", " +
                "\"frame_rate\":\"" + Utils.byteToHex(frame_rate) + "\", " +
                "\"audio_info\":\"" + Utils.byteToHex(audio_info) + "\", " +
                "\"alarm_info\":\"" + Utils.byteToHex(alarm_info) + "\", " +
                "\"reserved\":\"" + Utils.byteToHex(reserved) + "\"" +
                '}';
    }
}
