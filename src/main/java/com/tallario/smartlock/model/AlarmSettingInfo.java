/*
 * Carries five alarm settings (two byte sensitivities, a start and end time, and a byte delay) so
 * they can be passed between Android components as a Parcelable. An instance is filled through
 * either constructor or the setters. writeToParcel flattens the fields, and CREATOR rebuilds an
 * instance through the protected Parcel constructor. Both sides must use the same order and widths
 * (byte, byte, long, long, byte); a mismatch shifts and corrupts every field read after it.
 */
package com.tallario.smartlock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmSettingInfo implements Parcelable{

    private byte motionSen;
    private byte voiceSen;
    private long startTime;
    private long endTime;
    private byte delay;

    public AlarmSettingInfo(){}

    public AlarmSettingInfo(byte motionSen, byte voiceSen, long startTime, long endTime, byte delay) {
        this.motionSen = motionSen;
        this.voiceSen = voiceSen;
        this.startTime = startTime;
        this.endTime = endTime;
        this.delay = delay;
    }

    public byte getMotionSen() {
        return motionSen;
    }

    public void setMotionSen(byte motionSen) {
        this.motionSen = motionSen;
    }

    public byte getVoiceSen() {
        return voiceSen;
    }

    public void setVoiceSen(byte voiceSen) {
        this.voiceSen = voiceSen;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public byte getDelay() {
        return delay;
    }

    public void setDelay(byte delay) {
        this.delay = delay;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; CREATOR calls this.
     */
    protected AlarmSettingInfo(Parcel in) {
        motionSen = in.readByte();
        voiceSen = in.readByte();
        startTime = in.readLong();
        endTime = in.readLong();
        delay = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(motionSen);
        dest.writeByte(voiceSen);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeByte(delay);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors or other special objects are written.
        return 0;
    }

    /**
     * The Parcelable contract requires this public static field under this exact name; the
     * framework uses it to rebuild instances and arrays.
     */
    public static final Creator<AlarmSettingInfo> CREATOR = new Creator<AlarmSettingInfo>() {
        @Override
        public AlarmSettingInfo createFromParcel(Parcel in) {
            return new AlarmSettingInfo(in);
        }

        @Override
        public AlarmSettingInfo[] newArray(int size) {
            return new AlarmSettingInfo[size];
        }
    };
}
