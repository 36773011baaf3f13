/*
 * Drives the live screen of a device registered on the StandInDevice under Robolectric. The
 * playback button asks the device for its recording list, and the test checks the result through
 * toast texts and through how often given command codes appear in the device's command log.
 * Playing moves the PlaybackView ruler. The order tests drag the first control button onto the
 * second in edit mode, close everything, reopen the screen and expect the moved label first, both
 * for an owned device and for one shared to a friend.
 */
package com.tallario.smartlock.live;

import static com.tallario.smartlock.live.Live.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.view.LiveViewActivity;
import com.tallario.smartlock.widget.PlaybackView;
import com.tallario.standin.device.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

/** The device's SD-card recordings from the live screen, and the user's order of its control buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackAndOrderTest {
    /**
     * One second in microseconds. Recording times are the day start plus seconds times S, so 3600
     * * S is one hour into the day.
     */
    private static final long S = 1_000_000;

    @After
    public void leave() {
        closeAll();
    }

    @Test
    public void playRecordingsFromSdCard() throws Exception {
        StandInDevice.Dev dev = own("pb_play", "PBPLAY01", "2");
        long day = TimeUtils.getMinMicrosInDay(new Date());
        // Two recordings today: one second long at one hour after day start, and half a second
        // long at two hours.
        dev.addRecord(day + 3600 * S, day + 3600 * S + S, 1, null);
        dev.addRecord(day + 7200 * S, day + 7200 * S + S / 2, 1, null);
        // an H.264 frame besides the JPEG one: the time line follows the video frames' times (played JPEG is not shown)
        File dir = Files.createTempDirectory("h264").toFile();
        // The existing frame files are copied first, so the new directory still holds the JPEG
        // frame next to the added one.
        for (File f : frames().listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        Files.write(new File(dir, "c.h264").toPath(), new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x42});
        // From here on the device serves its frames from the temporary directory.
        TestApp.device.setFramesDir(dir);
        LiveViewActivity a = open("PBPLAY01");
        View playback = a.findViewById(R.id.btn_playback);
        assertTrue(playback.isShown() && playback.isClickable());
        playback.performClick();
        // The toast reports how many recordings were found, two here.
        assertTrue(toast(str(R.string.LiveViewLanguage9, 2)));
        // playing follows the device's stream on the time line, to the end of the recordings
        a.findViewById(R.id.cb_play).performClick();
        // The ruler must reach the first recording's start, one hour into the day, before the test
        // waits for the end-of-recordings toast.
        assertTrue(until(() -> ((PlaybackView) a.findViewById(R.id.pbv_rule)).getValueInMicros() >= day + 3600 * S));
        assertTrue(until(() -> str(R.string.tv_tip_no_more_video).equals(ShadowToast.getTextOfLatestToast())));
        // closing the panel goes back to the live video
        a.findViewById(R.id.iv_history_back).performClick();
        // Going back shows up as a second command 20 in the device's log, with the live video
        // playing again.
        assertTrue(until(() -> Collections.frequency(dev.commands, 20) == 2 && playing(a)));
    }

    @Test
    public void recordListComesInPagesAndAnEmptyPageEndsIt() throws Exception {
        StandInDevice.Dev dev = own("pb_page", "PBPAGE01", "2");
        long day = TimeUtils.getMinMicrosInDay(new Date());
        // Sixty 30-second recordings, one minute apart, which is more than one page holds.
        for (int i = 0; i < 60; i++) dev.addRecord(day + i * 60 * S, day + i * 60 * S + 30 * S, 1, null);
        LiveViewActivity a = open("PBPAGE01");
        a.findViewById(R.id.btn_playback).performClick();
        // 50 a page: the second page starts after the first one's last recording
        assertTrue(toast(str(R.string.LiveViewLanguage9, 60)));
        // 60 = 50 + 10, so the device receives command 116 exactly twice.
        assertEquals(2, Collections.frequency(dev.commands, 116));
        // a page without a record (only a header) ends the list
        int shown = ShadowToast.shownToastCount();
        // A payload of only four bytes, pushed as command 117, is the page with no record.
        TestApp.device.push("PBPAGE01", 2, 117, new byte[4]);
        assertTrue(until(() -> ShadowToast.shownToastCount() > shown));
        // The total stays 60 because the empty page adds nothing.
        assertEquals(str(R.string.LiveViewLanguage9, 60), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rearrangedButtonsStayInOrder() throws Exception {
        own("ord_own", "ORDOWN01", "2");
        // drag checks both the starting order and the moved order. Closing everything makes the
        // next open read the order that was kept.
        drag(open("ORDOWN01"));
        closeAll();
        assertEquals(str(R.string.LiveViewLanguage27), label(open("ORDOWN01"), 0));
    }

    @Test
    public void orderOfSharedDeviceWithoutPermissionsIsKept() throws Exception {
        own("ord_owner", "ORDSHR01", "2");
        TestApp.cloud.addUser("ord_friend", "password1");
        TestApp.cloud.befriend("ord_owner", "ord_friend", true);
        TestApp.cloud.share("ord_owner", "ord_friend", "ORDSHR01");
        own("ord_friend", "ORDFRND1", "2");
        drag(open("ORDSHR01"));
        closeAll();
        assertEquals(str(R.string.LiveViewLanguage27), label(open("ORDSHR01"), 0));
    }

    /**
     * Reads the label of the control button at adapter position pos in the control list.
     */
    private static String label(LiveViewActivity a, int pos) {
        return ((TextView) item(a.findViewById(R.id.rv_control), pos).findViewById(R.id.tv_control)).getText().toString();
    }

    /** In edit mode, drags the first button (Record) onto the second (Snapshot), then leaves edit mode. */
    private static void drag(LiveViewActivity a) {
        assertEquals(str(R.string.LiveViewLanguage26), label(a, 0));
        a.findViewById(R.id.iv_order).performClick();
        RecyclerView rv = a.findViewById(R.id.rv_control);
        pass(300);
        View from = item(rv, 0), to = item(rv, 1);
        // The touch starts at the centre of the first item.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        // The move overshoots the distance to the second item by 30%. For example, items 200 px
        // apart give a 260 px move, so the drop lands past the second item's centre.
        float dx = (to.getLeft() - from.getLeft()) * 1.3f, dy = (to.getTop() - from.getTop()) * 1.3f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten move events, 20 ms apart in event time, each covering a tenth of the way, with a
        // pause after each so the drag can follow.
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            pass(60);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        pass(300);
        // The second tap on the order button leaves edit mode.
        a.findViewById(R.id.iv_order).performClick();
        assertEquals(str(R.string.LiveViewLanguage27), label(a, 0));
    }
}
