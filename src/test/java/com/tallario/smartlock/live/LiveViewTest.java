package com.tallario.smartlock.live;

import static com.tallario.smartlock.live.Live.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.dialog.AlertDialogFragment;
import com.tallario.smartlock.model.MediaVo;
import com.tallario.smartlock.utils.FileManager;
import com.tallario.smartlock.view.LiveViewActivity;
import com.tallario.smartlock.view.LiveViewPortraitActivity;
import com.tallario.smartlock.view.adapter.ResolutionAdapter;
import com.tallario.standin.device.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** Watching a device and the live screen's controls, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    @After
    public void leave() {
        // Destroys every screen built through Live, newest first, so connections and audio from
        // one test cannot leak into the next.
        closeAll();
    }

    @Test
    public void watchLiveWithSound() throws Exception {
        StandInDevice.Dev dev = own("lv_watch", "LVWATCH1", "2");
        AtomicBoolean sound = new AtomicBoolean();
        // Registered before open, so audio written while the video starts is not missed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) if (b != 0) sound.set(true);
        });
        LiveViewActivity a = open("LVWATCH1");
        // the device's JPEG frame is shown at its size, its tone is played, the link type is shown and logged
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_live).getVisibility());
        assertEquals(64, a.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getInt("LVWATCH1_W", 0));
        assertTrue(until(sound::get));
        assertEquals(str(R.string.LiveViewLanguage49), text(a, R.id.tv_show_info));
        assertTrue(until(() -> TestApp.cloud.calls().contains("link LVWATCH1 0")));
        // The traffic text starts with "0" until bytes have been counted.
        assertTrue(until(() -> !text(a, R.id.tv_flow).startsWith("0")));
        assertTrue(dev.commands.containsAll(Arrays.asList(20, 114, 154)));
    }

    @Test
    public void talkToVisitor() throws Exception {
        StandInDevice.Dev dev = own("lv_talk", "LVTALK01", "2");
        LiveViewActivity a = open("LVTALK01");
        control(a, R.string.LiveViewLanguage23).performClick();
        // dev.talk collects the audio bytes the app sends while talking; more than 1600 shows
        // streaming has begun.
        assertTrue(until(() -> dev.talk.size() > 1600));
        later(900);
        control(a, R.string.LiveViewLanguage23).performClick();
        // Stopped means no growth across a 300 ms pass; until retries this because bytes already
        // queued may still arrive after the second tap.
        assertTrue(until(() -> {
            int sent = dev.talk.size();
            pass(300);
            return sent == dev.talk.size();
        }));
    }

    @Test
    public void changeVoice() throws Exception {
        own("lv_voice", "LVVOICE1", "2");
        LiveViewActivity a = open("LVVOICE1");
        control(a, R.string.LiveViewLanguage55).performClick();
        // Picks the second entry of the voice panel; the panel must then close and voice change
        // must be on.
        item(a.findViewById(R.id.rv_sound_controller), 1).findViewById(R.id.btn_control).performClick();
        assertTrue(until(() -> a.findViewById(R.id.rv_sound_controller) == null));
        assertTrue(a.audioPlayer.hasOpenVoiceChange());
        // control throws an AssertionError when no control carries this label, so this line
        // asserts that the grid now shows LiveViewLanguage57.
        control(a, R.string.LiveViewLanguage57);
    }

    @Test
    public void muteDevice() throws Exception {
        own("lv_mute", "LVMUTE01", "2");
        LiveViewActivity a = open("LVMUTE01");
        assertTrue(a.audioPlayer.isEnable());
        a.findViewById(R.id.cb_voice).performClick();
        assertFalse(a.audioPlayer.isEnable());
        AtomicBoolean sound = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) if (b != 0) sound.set(true);
        });
        // This until is limited to 1000 ms and must time out: no nonzero sample may be written for
        // a second after muting.
        assertFalse(until(sound::get, 1000));
    }

    @Test
    public void snapshotGoesToAlbum() throws Exception {
        own("lv_snap", "LVSNAP01", "2");
        LiveViewActivity a = open("LVSNAP01");
        control(a, R.string.LiveViewLanguage27).performClick();
        // A second tap directly after the first must not add a file: exactly one PNG named
        // "<uid>_..." must be in the album folder.
        control(a, R.string.LiveViewLanguage27).performClick();
        File[] shots = new File(MediaVo.folder()).listFiles((d, n) -> n.startsWith("LVSNAP01_") && n.endsWith(".png"));
        assertEquals(1, shots.length);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_thumbnail).getVisibility());
        // The thumbnail is shown right after the shot and hides again by itself.
        assertTrue(until(() -> a.findViewById(R.id.iv_thumbnail).getVisibility() == View.GONE));
    }

    @Test
    public void unlockDoor() throws Exception {
        StandInDevice.Dev dev = own("lv_unlock", "LVUNLOCK", "2");
        LiveViewActivity a = open("LVUNLOCK");
        control(a, R.string.LiveViewLanguage22).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears only after the confirm dialog's positive button.
        assertTrue(toast(str(R.string.LiveViewLanguage7)));
        assertEquals(1, dev.unlocks);
        assertEquals("lv_unlock", dev.username);
    }

    @Test
    public void soundAlarm() throws Exception {
        // Type "4" is used here and for infrared; the alarm button is tapped directly, not through
        // the control grid.
        StandInDevice.Dev dev = own("lv_alarm", "LVALARM1", "4");
        LiveViewActivity a = open("LVALARM1");
        a.findViewById(R.id.btn_alarm).performClick();
        assertTrue(until(() -> dev.alarms == 1));
    }

    @Test
    public void setInfraredNightVision() throws Exception {
        StandInDevice.Dev dev = own("lv_ir", "LVIR0001", "4");
        LiveViewActivity a = open("LVIR0001");
        // The IR row appears only after the device has reported its state.
        assertTrue(until(() -> a.findViewById(R.id.lt_ir).getVisibility() == View.VISIBLE));
        // Refused by the device: the button goes back to "off".
        dev.irRefused = true;
        a.findViewById(R.id.btn_ir).performClick();
        popupItem(2);
        // getTag returns an Object, so a boxed Byte is compared; the tag must return to 0 after
        // the refusal.
        assertTrue(until(() -> Byte.valueOf((byte) 0).equals(a.findViewById(R.id.btn_ir).getTag())));
        assertEquals(0, dev.irMode);
        dev.irRefused = false;
        a.findViewById(R.id.btn_ir).performClick();
        popupItem(2);
        assertTrue(until(() -> dev.irMode == 2));
        // On success the button's tag holds the mode the device accepted.
        assertEquals((byte) 2, a.findViewById(R.id.btn_ir).getTag());
    }

    @Test
    public void changeResolution() throws Exception {
        StandInDevice.Dev dev = own("lv_res", "LVRES001", "6");
        LiveViewActivity a = open("LVRES001");
        // The expected label for resolution value 1 on device type "6", which must be shown first.
        String mid = ResolutionAdapter.getTextByResolution((byte) 1, a, "6");
        // The tag is set once the device has answered with its resolution, so the label check runs
        // after that.
        assertTrue(until(() -> a.findViewById(R.id.tv_resolution).getTag() != null));
        assertEquals(mid, text(a, R.id.tv_resolution));
        a.findViewById(R.id.tv_resolution).performClick();
        popupItem(0);
        // Item 0 of the popup must set the device to resolution 2 and update the label.
        assertTrue(until(() -> dev.resolution == 2));
        assertEquals(ResolutionAdapter.getTextByResolution((byte) 2, a, "6"), text(a, R.id.tv_resolution));
    }

    @Test
    public void flipPicture() throws Exception {
        StandInDevice.Dev dev = own("lv_flip", "LVFLIP01", "2");
        LiveViewActivity a = open("LVFLIP01");
        assertTrue(until(() -> a.findViewById(R.id.lt_rotate).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.cb_rotate).performClick();
        // One tap on the flip box must leave the device with rotation value 3.
        assertTrue(until(() -> dev.rotate == 3));
    }

    @Test
    public void switchCamera() throws Exception {
        StandInDevice.Dev dev = own("lv_cam", "LVCAM001", "7");
        // Children map camera id to name; the first one is shown on opening.
        dev.children.put(1, "Garden");
        dev.children.put(2, "Gate");
        LiveViewActivity a = open("LVCAM001");
        assertEquals("Garden", text(a, R.id.tv_device));
        a.findViewById(R.id.tv_device).performClick();
        popupItem(1);
        assertTrue(until(() -> dev.child == 2));
        assertEquals("Gate", text(a, R.id.tv_device));
        long id = TestApp.cloud.user("lv_cam").getId();
        // The chosen camera id is stored per user and device under "<user id>-<uid>"; the default
        // -1 makes a missing key fail.
        assertEquals(2, a.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getInt(id + "-LVCAM001", -1));
    }

    @Test
    public void playMusicOnDevice() throws Exception {
        StandInDevice.Dev dev = own("lv_music", "LVMUSIC1", "7");
        dev.children.put(1, "Garden");
        dev.musicList = "1,2,3";
        LiveViewActivity a = open("LVMUSIC1");
        assertTrue(until(() -> a.findViewById(R.id.lt_music).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.btn_music).performClick();
        popupItem(2);
        // Popup item 2 must make the device play 2, and the screen must show "2" in a visible info
        // line.
        assertTrue(until(() -> dev.music == 2));
        assertEquals("2", text(a, R.id.tv_music_info));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_music_info).getVisibility());
    }

    @Test
    public void fullScreenAndSteerCamera() throws Exception {
        StandInDevice.Dev dev = own("lv_pad", "LVPAD001", "7");
        dev.children.put(1, "Garden");
        LiveViewActivity a = open("LVPAD001");
        a.findViewById(R.id.cb_orientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Robolectric does not reconfigure by itself: the qualifier and configurationChange apply
        // the landscape that was requested.
        RuntimeEnvironment.setQualifiers("+land");
        controller(a).configurationChange();
        assertEquals(View.GONE, a.findViewById(R.id.lt_title).getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View pad = a.findViewById(R.id.dcv);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // a press on the pad's upper part steers up, the release stops
        assertTrue(until(() -> pad.getWidth() > 0));
        long t = SystemClock.uptimeMillis();
        // Just right of centre, at a tenth of the height: on a 400x400 pad, (201, 40), in the
        // upper part and away from the centre.
        float x = pad.getWidth() / 2f + 1, y = pad.getHeight() / 10f;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(until(() -> dev.pad == 1));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
        // After release, pad must be 0 and command 216 must have arrived at least twice:
        // lastIndexOf past indexOf proves a second copy.
        assertTrue(until(() -> dev.pad == 0 && dev.commands.lastIndexOf(216) > dev.commands.indexOf(216)));
        // a press while the centre tap's zoom still runs is released too
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 360, MotionEvent.ACTION_UP, x, y, 0));
        // Four 216 commands in all: two from the first press and two from this one, so this press
        // was also released.
        assertTrue(until(() -> dev.pad == 0 && Collections.frequency(dev.commands, 216) == 4));
        // the control bar hides after 5 s and a tap on the picture shows it again
        later(5100);
        assertEquals(View.GONE, a.findViewById(R.id.lt_control).getVisibility());
        View pic = a.findViewById(R.id.iv_live);
        t = SystemClock.uptimeMillis();
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pic.getWidth() / 2f, pic.getHeight() / 2f, 0));
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pic.getWidth() / 2f, pic.getHeight() / 2f, 0));
        // The tap is recognised only after the clock moves on, so the bar is checked 500 ms later.
        later(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lt_control).getVisibility());
    }

    @Test
    public void volumeKeysSwipesAndDoubleTapZoom() throws Exception {
        own("lv_zoom", "LVZOOM01", "2");
        LiveViewActivity a = open("LVZOOM01");
        View pic = a.findViewById(R.id.iv_live);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // each press of a volume key is one step
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One key press must change the music stream by exactly one step.
        assertEquals(before + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(before, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume 7 leaves room above it for the swipe to raise it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // a swipe up on the right half turns the volume up and shows the level
        float x = pic.getWidth() * 0.75f, h = pic.getHeight();
        long t = SystemClock.uptimeMillis();
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
        // Moves up from 80% to 30% of the height in five 10% steps, 20 ms apart.
        for (int i = 1; i <= 5; i++) pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, h * (0.8f - 0.1f * i), 0));
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, h * 0.3f, 0));
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > 7);
        ProgressBar level = a.findViewById(R.id.progress_bar);
        // The bar must show the volume times 17, within 17: for example, volume 9 expects 153 and
        // accepts 136 to 170.
        assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 17, level.getProgress(), 17);
        // a double tap zooms in four times, and the zoom is shown on the picture
        t = SystemClock.uptimeMillis();
        // Two 50 ms taps 100 ms apart make the double tap.
        for (int i = 0; i < 2; i++) {
            pic.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, x, h / 2, 0));
            pic.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 50, MotionEvent.ACTION_UP, x, h / 2, 0));
        }
        // The zoom label may be any TextView under rt_video, so shows searches the tree.
        assertTrue(until(() -> shows(a.findViewById(R.id.rt_video), "4.0X")));
    }

    private static boolean shows(View v, String text) {
        // A TextView matches only on exactly equal text; other non-group views never match.
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        // Children are searched depth first, stopping at the first match.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void recordToPhone() throws Exception {
        own("lv_rec", "LVREC001", "2");
        LiveViewActivity a = open("LVREC001");
        control(a, R.string.LiveViewLanguage26).performClick();
        // Recorded frames are kept as JPEG files in subfolders of this root.
        File root = new File(FileManager.getJpeg2Mp4RootFile());
        // while recording the timer runs and the device's frames are kept for the MP4
        assertTrue(until(() -> a.findViewById(R.id.lt_rec_status).getVisibility() == View.VISIBLE));
        // More than three frames, counted by frames below, show that recording keeps the device's
        // frames.
        assertTrue(until(() -> frames(root) > 3));
        // The timer must show a time from 00:01 to 00:09, so it has started counting.
        assertTrue(until(() -> text(a, R.id.tv_rec_time).matches("00:0[1-9]")));
        control(a, R.string.LiveViewLanguage26).performClick();
        // stopping shows the last frame and hands the recording to the encoder (MediaCodec, which
        // Robolectric lacks: no MP4 here), which then clears the frames
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_thumbnail).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lt_rec_status).getVisibility());
        // The frames must all be deleted after the recording is handed on.
        assertTrue(until(() -> frames(root) == 0));
    }

    private static int frames(File root) {
        int n = 0;
        // Counts .jpg files only one level below root; a null from listFiles, such as for a
        // missing root, counts as 0.
        File[] dirs = root.listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs) n += d.list((f, name) -> name.endsWith(".jpg")).length;
        return n;
    }

    @Test
    public void statusAndWarnings() throws Exception {
        StandInDevice.Dev dev = own("lv_stat", "LVSTAT01", "2");
        dev.battery = 80;
        // With battery 80 and RSSI -70, the screen must pick ic_wifi_2 and show the battery level.
        dev.rssi = -70;
        LiveViewActivity a = open("LVSTAT01");
        // battery and Wi-Fi bars from the device's answers
        assertTrue(until(() -> a.findViewById(R.id.iv_wifi).getVisibility() == View.VISIBLE));
        assertEquals(R.mipmap.ic_wifi_2, shadowOf(((ImageView) a.findViewById(R.id.iv_wifi)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.blv_level).getVisibility());
        // the device becomes busy: the video stops with its message
        TestApp.device.push("LVSTAT01", 2, 153, new byte[]{3});
        assertTrue(until(() -> str(R.string.LiveViewLanguage73).equals(text(a, R.id.tv_show_info))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_play).getVisibility());
        // Stopping the video also drops the client, which playing checks.
        assertNull(a.client);
    }

    @Test
    public void reconnectAfterNetworkChangeOrDrop() throws Exception {
        StandInDevice.Dev dev = own("lv_net", "LVNET001", "2");
        LiveViewActivity a = open("LVNET001");
        // the phone changes network type: asked, the user reconnects
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Picks the network type that is not active, so the broadcast reports a change.
        int other = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, other, 0, true, NetworkInfo.State.CONNECTED)));
        // The change is answered with a dialog asking to reconnect.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second command 20 and playing video show that the positive button made a new
        // connection; 21 must also have been sent.
        assertTrue(until(() -> Collections.frequency(dev.commands, 20) == 2 && playing(a)));
        assertTrue(dev.commands.contains(21));
        // the device drops the session: its message and the play button, which connects again
        TestApp.device.push("LVNET001", 2, 27, null);
        assertTrue(until(() -> str(R.string.LiveViewLanguage16).equals(text(a, R.id.tv_show_info))));
        a.findViewById(R.id.btn_play).performClick();
        // The play button makes the third connection.
        assertTrue(until(() -> Collections.frequency(dev.commands, 20) == 3 && playing(a)));
        // a phone call closes the live view
        a.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(until(a::isFinishing));
    }

    @Test
    public void portraitLiveAndUnlock() throws Exception {
        // Type "13" opens LiveViewPortraitActivity; open's generic return type takes that class.
        StandInDevice.Dev dev = own("lv_port", "LVPORT01", "13");
        LiveViewPortraitActivity a = open("LVPORT01");
        a.findViewById(R.id.btn_unlock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toast(str(R.string.LiveViewLanguage7)));
        assertEquals(1, dev.unlocks);
    }

    @Test
    public void deviceRefusesVideo() throws Exception {
        // too low on power: the video stops, a dialog offers to leave
        own("lv_low", "LVLOW001", "2").battery = 3;
        // tapDevice, not open, because open would fail waiting for video that never comes.
        LiveViewActivity low = tapDevice("LVLOW001");
        assertTrue(until(() -> str(R.string.LiveViewLanguage5).equals(text(low, R.id.tv_show_info))));
        // The offer to leave is a dialog fragment tagged "dialog", added asynchronously.
        assertTrue(until(() -> low.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        AlertDialogFragment dialog = (AlertDialogFragment) low.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(low::isFinishing));
        // in use by another user: shown by the name the server knows
        TestApp.cloud.addUser("lv_other", "password1");
        TestApp.cloud.user("lv_other").setRealm("Grandma");
        own("lv_low", "LVBUSY01", "2").busyUser = "lv_other";
        LiveViewActivity busy = tapDevice("LVBUSY01");
        // The message carries the other user's realm from the cloud, "Grandma", not the login
        // name.
        assertTrue(until(() -> str(R.string.LiveViewLanguage6, "Grandma").equals(text(busy, R.id.tv_show_info))));
        assertNull(busy.client);
        // no live permission: no video, only unlocking, after which the screen closes
        StandInDevice.Dev dev = own("lv_low", "LVNOLIV1", "2");
        dev.live = 0;
        LiveViewActivity lock = tapDevice("LVNOLIV1");
        assertTrue(until(() -> lock.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE));
        View unlock = control(lock, R.string.LiveViewLanguage22);
        // Unlock is enabled only once the device has answered.
        assertTrue(until(unlock::isEnabled));
        unlock.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toast(str(R.string.LiveViewLanguage7)));
        // No frame ever arrived, so no width was stored under "<uid>_W".
        assertEquals(0, lock.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE).getInt("LVNOLIV1_W", 0));
        assertTrue(until(lock::isFinishing));
    }

    @Test
    public void theLowPowerDialogKeepsItsTextWhenTheScreenIsRecreated() throws Exception {
        own("lv_low", "LVLOW002", "2").battery = 3;
        LiveViewActivity low = tapDevice("LVLOW002");
        assertTrue(until(() -> low.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        // The screen is rebuilt from its saved state, as after a process restore.
        Bundle state = new Bundle();
        // Saves the state of the live screen while its dialog is showing.
        controller(low).saveInstanceState(state);
        // Built directly, not through Live.build, so this screen is not among those closeAll
        // destroys.
        ActivityController<LiveViewActivity> rebuilt = Robolectric.buildActivity(LiveViewActivity.class, low.getIntent()).setup(state);
        LiveViewActivity again = rebuilt.get();
        AlertDialogFragment dialog = (AlertDialogFragment) again.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(until(() -> dialog.getDialog() != null));
        // The restored dialog must keep the low-power text; the expected string is compared with
        // its line breaks removed.
        assertEquals(str(R.string.LiveViewLanguage5).replace("\n", ""), shadowOf((android.app.AlertDialog) dialog.getDialog()).getMessage().toString());
        // Torn down by hand for that reason, so its session ends.
        rebuilt.pause().stop().destroy();
    }
}
