/*
 * Reads the ringer mode and the default ringtone and notification sounds through the App
 * singleton's context and RingtoneManager.
 */
package com.tallario.smartlock.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.tallario.smartlock.App;

/**
 * Phone Audio系统
 */
public class PhoneAudioHelper {
    public static int getDefultRingerMode() {
        AudioManager audioManager = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            // -1 matches none of AudioManager's ringer modes and signals that the audio service is
            // unavailable.
            return -1;
        }
        return audioManager.getRingerMode();
    }

    public static Uri getDefultRingtone() {

        // getDefaultUri gives a settings URI that follows the user's default, not a fixed sound
        // file.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    public static Uri getDefultRingNotification() {

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * @return 返回系统默认铃声的Uri
     */
    public static Uri getSystemDefaultRingtoneUri() {
        Uri uri;
        try {
            // Unlike getDefultRingtone, this resolves the actually chosen sound; an exception
            // yields null.
            uri = RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_RINGTONE);
        } catch (Exception e) {
            uri = null;
        }
        return uri;
    }
}
