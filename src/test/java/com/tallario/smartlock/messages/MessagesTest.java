/*
 * Exercises the message tab of MainActivity against the test cloud and the StandInDevice, on a
 * tall screen under Robolectric. Helpers seed a logged-in user with one device, open the tab, and
 * find views by their shown text by walking the view tree. The tests then poll with
 * TestApp.waitFor until the expected rows or toasts appear. Covered areas are day selection, type
 * and device filters, paging, the offline cache, deleting and renaming events, the picture viewer,
 * clip download and playback, the local album, and cache cleanup.
 */
package com.tallario.smartlock.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.db.EventInfoDataBase;
import com.tallario.smartlock.db.MessageGroupDataBase;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.FileVo;
import com.tallario.smartlock.model.MediaVo;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.utils.CacheClearManager;
import com.tallario.smartlock.view.ImageActivity;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.VideoActivity;
import com.tallario.standin.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The message tab: cloud events by day, the day picker, the album page, and the ways into the tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MessagesTest {
    /**
     * Current time in seconds, taken once for the class. Event times are offsets back from it in
     * seconds.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    /** Event pictures: a closed port on this machine, so each shows its error image. */
    static final String IMG = "http://127.0.0.1:1/event.jpg";

    /** A user with one device, logged in. */
    static void seed(String user, String uid, String name) {
        // statics that outlive a test: the first test's preferences and device list
        ReflectionHelpers.setStaticField(LoginActivity.class, "preferences", null);
        // Without this, devices left over from an earlier test would appear in this user's lists.
        App.devices.clear();
        TestApp.seedLogin(user, "pw123456");
        TestApp.cloud.addDevice(user, uid, "1", name);
    }

    static MainActivity openMessages() {
        // setup() runs create, start and resume, so the tab control can be clicked at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In these tests, clicking lt_live is what brings the message tab forward.
        main.findViewById(R.id.lt_live).performClick();
        return main;
    }

    static boolean shows(Activity a, String text) {
        // The text must be followed by a newline in TestApp.describe's output, so a longer text
        // that only begins with it does not count.
        return TestApp.describe(a).contains(text + "\n");
    }

    /** The texts of the event rows. */
    static String rows(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.findViewById(R.id.rv_message), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        // Only TextViews that are currently shown add a line, so a hidden view never matches.
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** A tap on the text: the nearest view that takes clicks gets it. */
    static void tap(View root, String text) {
        // Runs pending main-thread work first, so the view with the text exists.
        ShadowLooper.idleMainLooper();
        View v = viewWithText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The event row that shows the text. */
    static View row(Activity a, String text) {
        View v = viewWithText(a.findViewById(R.id.rv_message), text);
        while (v.getId() != R.id.ll_event) v = (View) v.getParent();
        return v;
    }

    static void tab(Activity a, String title) {
        ((View) viewWithText(a.findViewById(R.id.tl_type), title).getParent()).performClick();
    }

    /** The server setting points at a closed port (true) or back at the cloud. */
    static void cloudDown(Context c, boolean down) {
        // Port 1 on localhost is expected to be closed, so every request fails as a network error.
        // Passing false restores the test cloud's base URL.
        NetApi.saveCurrentNetApi(c, new NetApi(down ? "http://127.0.0.1:1/" : TestApp.cloud.baseUrl(), "127.0.0.1", "127.0.0.1", 0));
    }

    static View popup(Activity a) {
        // Dropdowns open as PopupWindows, so their content is reached through the application's
        // latest popup.
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
    }

    static View viewWithText(View v, String text) {
        // contentEquals compares against the CharSequence, so styled text matches too. The first
        // match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test
    public void eventsOfTodayThenOfAnotherDayThenTheAlbum() {
        seed("msgbrowse", "MSGBROWSE00000000001", "Front door");
        TestApp.cloud.addEvent("MSGBROWSE00000000001", "1", NOW - 60, IMG, "{}");
        TestApp.cloud.addEvent("MSGBROWSE00000000001", "0", NOW - 90, IMG, "{}");
        // Three days back is outside today, so this event only appears after that day is picked.
        TestApp.cloud.addEvent("MSGBROWSE00000000001", "4", NOW - 3 * 86400, IMG, "{}");
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Motion detected"), 5000));
        assertTrue(shows(main, "今天") && rows(main).contains("Doorbell call") && rows(main).contains("Front door"));
        assertFalse(rows(main).contains("Low battery"));

        main.findViewById(R.id.cl_date).performClick();
        // The picker is tapped by the two-digit day of the month, for example "05", using the
        // default time zone.
        String day = new SimpleDateFormat("dd").format(new Date((NOW - 3 * 86400) * 1000));
        tap(popup(main), day);
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Low battery"), 5000));
        assertFalse(rows(main).contains("Doorbell call"));
        // After the pick, the header shows that day followed by 日.
        assertTrue(shows(main, day + "日"));

        tab(main, "Album");
        // A condition that never holds turns waitFor into a 300 ms pause while the page switches.
        TestApp.waitFor(() -> false, 300);
        assertTrue(main.findViewById(R.id.srl).isShown());
        assertFalse(main.findViewById(R.id.srl_message).isShown());
    }

    @Test
    public void aPushWhileTheAppIsAwayTurnsTheMessagesBackToTheServerPage() {
        seed("msgaway", "MSGAWAY0000000000001", "Gate");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        main.findViewById(R.id.lt_live).performClick();
        tab(main, "Album");
        // The activity is stopped before the broadcast, so the page change has to be applied while
        // away and be visible after resume.
        app.pause().stop();
        main.sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NEED_CHANGE_PAGE"));
        ShadowLooper.idleMainLooper();
        app.start().resume();
        TestApp.waitFor(() -> false, 300);
        assertTrue(main.findViewById(R.id.srl_message).isShown());
    }

    @Test
    public void aPushTapOpensTheAppOnTheMessages() {
        seed("msgpush", "MSGPUSH0000000000001", "Back door");
        TestApp.cloud.addEvent("MSGPUSH0000000000001", "1", NOW - 60, IMG, "{}");
        PushInfo push = new PushInfo("MSGPUSH0000000000001", "1", "0", "", "", "", "", "", "", "");
        // The pushInfo extra on the launch intent is what brings the app up on the messages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("pushInfo", push)).setup().get();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Doorbell call"), 5000));
    }

    @Test
    public void refreshBeforeTheDaysHaveLoaded() {
        seed("msgrefresh", "MSGREFRESH0000000001", "Gate");
        TestApp.cloud.addEvent("MSGREFRESH0000000001", "0", NOW - 60, IMG, "{}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refresh arrives before the tab is opened and before the days have loaded. The later
        // refresh must still end with rows showing.
        main.sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH"));
        TestApp.waitFor(() -> false, 300);
        SwipeRefreshLayout srl = main.findViewById(R.id.srl_message);
        // The listener comes from SwipeRefreshLayout's private mListener field, so the refresh
        // runs as if the user had swiped.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
        main.findViewById(R.id.lt_live).performClick();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Motion detected"), 5000));
    }

    @Test
    public void filterByTypeAndByDevice() {
        seed("msgfilter", "MSGFILTERA0000000001", "Porch");
        TestApp.cloud.addDevice("msgfilter", "MSGFILTERB0000000001", "1", "Garage");
        TestApp.cloud.addEvent("MSGFILTERA0000000001", "1", NOW - 60, IMG, "{}");
        TestApp.cloud.addEvent("MSGFILTERA0000000001", "0", NOW - 70, IMG, "{}");
        TestApp.cloud.addEvent("MSGFILTERB0000000001", "0", NOW - 80, IMG, "{}");
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Garage"), 5000));

        main.findViewById(R.id.cl_message_type).performClick();
        tap(popup(main), "Motion detection");
        assertTrue(TestApp.waitFor(() -> !rows(main).contains("Doorbell call"), 3000));
        // Occurrences are counted with split: n occurrences give n + 1 pieces. Each text ends with
        // a newline, so no trailing empty piece is dropped. 2 means both motion events, one from
        // each device, remain.
        assertEquals(rows(main), 2, rows(main).split("Motion detected").length - 1);
        assertEquals("Motion detection", ((TextView) main.findViewById(R.id.tv_message_type)).getText().toString().trim());

        // Closes the type list before the device list is opened.
        shadowOf(main.getApplication()).getLatestPopupWindow().dismiss();
        main.findViewById(R.id.cl_device).performClick();
        tap(popup(main), "Garage");
        assertTrue(TestApp.waitFor(() -> !rows(main).contains("Porch"), 3000));
        // Only Garage's single motion event remains.
        assertEquals(rows(main), 1, rows(main).split("Motion detected").length - 1);
        assertTrue(rows(main).contains("Garage"));
    }

    @Test
    public void moreThanOnePageOfEventsLoadsAsTheListEnds() {
        seed("msgpaging", "MSGPAGING00000000001", "Hall");
        // 25 events, 5 s apart, all older than two minutes.
        for (int i = 0; i < 25; i++) TestApp.cloud.addEvent("MSGPAGING00000000001", "0", NOW - 120 - 5 * i, IMG, "{}");
        MainActivity main = openMessages();
        RecyclerView rv = main.findViewById(R.id.rv_message);
        // The counts include one item beyond the events: 21 after a first page of 20, and 26 once
        // all 25 are in.
        assertTrue(TestApp.waitFor(() -> rv.getAdapter().getItemCount() == 21, 5000));
        // Scrolling to the last item starts loading the next page.
        rv.scrollToPosition(20);
        assertTrue(TestApp.waitFor(() -> rv.getAdapter().getItemCount() == 26, 10000));
    }

    @Test
    public void cachedEventsShowWhenTheCloudCannotBeReached() {
        seed("msgoffline", "MSGOFFLINE0000000001", "Shed");
        // Older than a minute by the server's clock, so the app keeps it in its cache.
        TestApp.cloud.addEvent("MSGOFFLINE0000000001", "1", NOW - 120, IMG, "{}");
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Doorbell call"), 5000));
        // Finished so that the offline open is a fresh activity that has only the cache to read.
        main.finish();

        cloudDown(main, true);
        MainActivity offline = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(offline).contains("Doorbell call"), 5000));
        offline.finish();

        // A second user with nothing cached gets the reload control and a network error instead of
        // rows.
        seed("msgoffline2", "MSGOFFLINE0000000002", "Barn");
        TestApp.cloud.addEvent("MSGOFFLINE0000000002", "0", NOW - 60, IMG, "{}");
        MainActivity nothing = openMessages();
        View reload = nothing.findViewById(R.id.tv_reload);
        assertTrue(TestApp.waitFor(() -> reload.isShown(), 5000));
        assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
        // Restores the cloud URL before the reload. main serves only as a Context here.
        cloudDown(main, false);
        reload.performClick();
        assertTrue(TestApp.waitFor(() -> rows(nothing).contains("Motion detected"), 5000));
    }

    @Test
    public void deleteAnEvent() {
        seed("msgdelete", "MSGDELETE00000000001", "Door");
        // The id is kept to check that the cloud really removed this event.
        long id = TestApp.cloud.addEvent("MSGDELETE00000000001", "1", NOW - 60, IMG, "{}");
        TestApp.cloud.addEvent("MSGDELETE00000000001", "0", NOW - 70, IMG, "{}");
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Doorbell call"), 5000));
        View row = row(main, "Doorbell call");
        row.performLongClick();
        assertTrue(TestApp.describe(main).contains("Delete this message?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> !rows(main).contains("Doorbell call"), 5000));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(TestApp.cloud.eventIds("MSGDELETE00000000001").contains(id));
        assertTrue(rows(main).contains("Motion detected"));

        // With the cloud unreachable, the second delete must fail and its row must stay.
        cloudDown(main, true);
        row = row(main, "Motion detected");
        row.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> "Could not delete".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(rows(main).contains("Motion detected"));
    }

    @Test
    public void nameALockUserFromTheirEvent() {
        seed("msgremark", "MSGREMARK00000000001", "Lock");
        String lock = "{\"user_id\":\"7\",\"user_name\":\"u7\",\"event_type\":\"8\",\"event_device\":\"LOCK_PUSH\",\"content\":\"00\",\"other\":\"\"}";
        // A lock event whose user_id is 7. Renaming gives that user a name, which then appears in
        // the event text.
        TestApp.cloud.addEvent("MSGREMARK00000000001", "6", NOW - 60, IMG, lock);
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("unlocked under duress"), 5000));
        View row = row(main, "Lock");
        row.performLongClick();
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_group_name);
        rename.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // 33 characters, one more than the 32 allowed.
        name.setText("abcdefghijklmnopqrstuvwxyz1234567");
        rename.findViewById(R.id.btn_confirm).performClick();
        assertEquals("The name may have at most 32 characters", ShadowToast.getTextOfLatestToast());
        name.setText("Grandma");
        rename.findViewById(R.id.btn_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Grandma unlocked under duress"), 5000));
    }

    @Test
    public void fullScreenPictureOfAnEventSwipeSaveAndShare() {
        seed("msgpicture", "MSGPICTURE0000000001", "Porch");
        TestApp.cloud.addEvent("MSGPICTURE0000000001", "1", NOW - 60, IMG, "{}");
        TestApp.cloud.addEvent("MSGPICTURE0000000001", "0", NOW - 70, IMG, "{}");
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Motion detected"), 5000));
        View row = row(main, "Doorbell call");
        row.findViewById(R.id.iv_preview).performClick();
        // getNextStartedActivity records the launch without running ImageActivity, so the test
        // builds the activity from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());

        // Write permission is granted so that Save can write the file.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, next).setup().get();
        TextView count = image.findViewById(R.id.tv_count);
        assertEquals("1/2", count.getText().toString());
        ViewPager pager = image.findViewById(R.id.vp_image);
        // Moving to the second page updates the counter to 2/2.
        pager.setCurrentItem(1);
        assertEquals("2/2", count.getText().toString());
        // getChildAt(1) relies on the pager holding both pages as children.
        assertTrue(TestApp.waitFor(() -> ((ImageView) pager.getChildAt(1).findViewById(R.id.iv_event)).getDrawable() != null, 5000));

        tap(image.getWindow().getDecorView(), "More");
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "Save");
        EventInfo shown = ((List<EventInfo>) next.getSerializableExtra("images")).get(1);
        // The saved file's name is built from the second event's date and time, matching the page
        // shown.
        File saved = new File(MediaVo.folder(), MediaVo.nameFormat("MSGPICTURE0000000001", shown.getDate(), shown.getTimeWithoutDate(), ".png"));
        assertTrue(saved.getPath(), saved.length() > 0);
        // The toast shows the album folder path.
        assertEquals(MediaVo.folder(), ShadowToast.getTextOfLatestToast());

        tap(image.getWindow().getDecorView(), "More");
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "Share");
        // Share starts a chooser, and its EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(image).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file name starts with share_ followed by today's date.
        assertTrue(file.toString(), file.getLastPathSegment().startsWith("share_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }

    @Test
    public void downloadAnEventClipFromTheDeviceThenPlayPauseSeekAndShareIt() throws Exception {
        String uid = "MSGVIDEO000000000001";
        seed("msgvideo", uid, "Porch");
        long id = TestApp.cloud.addEvent(uid, "1", NOW - 60, IMG, "{}");
        // The clip spans ten seconds, in microseconds, the same span as the record on the device.
        TestApp.cloud.eventVideo(id, (NOW - 60) * 1000000L, (NOW - 50) * 1000000L);
        StandInDevice.Dev dev = TestApp.device.add(uid, "1.0", 64);
        byte[] clip = new byte[20000];
        // A seeded Random gives the same 20000 bytes on every run, and the download is compared
        // against them byte for byte.
        new Random(1).nextBytes(clip);
        // The MKV flag on the record goes with the .mkv path checked below.
        dev.addRecord((NOW - 60) * 1000000L, (NOW - 50) * 1000000L, 1, clip).flag = FileVo.FLAG_MKV;
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Porch"), 5000));
        View row = row(main, "Doorbell call");
        View play = row.findViewById(R.id.apv_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();

        assertTrue(TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        String path = next.getStringExtra("EXTRA_PATH");
        assertTrue(path, path.endsWith(".mkv"));
        assertArrayEquals(clip, Files.readAllBytes(new File(path).toPath()));
        // The token the device received must equal the one the cloud issued for it.
        assertEquals(TestApp.cloud.deviceToken(uid), dev.token);
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());

        // ShadowMediaPlayer reports 65000 ms for this file, which is 65 s and shows as 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(65000, 0));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
        TestApp.waitFor(() -> false, 300);
        assertEquals("01:05", ((TextView) video.findViewById(R.id.tv_all_time)).getText().toString());
        video.findViewById(R.id.iv_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(video)).getState());
        SeekBar bar = video.findViewById(R.id.sb_progress);
        // The start and stop tracking calls bracket setProgress, so the seek to 30000 ms is
        // applied on stop and shows as 00:30.
        video.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        video.onStopTrackingTouch(bar);
        assertTrue(TestApp.waitFor(() -> player(video).getCurrentPosition() == 30000, 2000));
        assertEquals("00:30", ((TextView) video.findViewById(R.id.tv_current_time)).getText().toString());
        video.findViewById(R.id.bt_more).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "Share");
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
    }

    static MediaPlayer player(VideoActivity video) {
        // The player is reached through private fields: VideoActivity's mediaPlayer, then that
        // object's player field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mediaPlayer"), "player");
    }

    @Test
    public void theAlbumByDateOpenAPictureAndAVideoDeleteAPicture() throws Exception {
        seed("msgalbum", "MSGALBUM000000000001", "Porch");
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(MediaVo.folder());
        dir.mkdirs();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File photo = new File(dir, "MSGALBUM000000000001_" + today + "_10_00_00.png");
        File clip = new File(dir, "MSGALBUM000000000001_" + today + "_10_05_00.mp4");
        // Its date lies in the past, so it forms its own group. note.txt does not follow the
        // naming pattern.
        File older = new File(dir, "MSGALBUM000000000001_2024-03-05_08_00_00.png");
        File note = new File(dir, "note.txt");
        for (File f : new File[]{photo, clip, older, note}) Files.write(f.toPath(), new byte[]{1, 2, 3});
        // The clip is given 65 s, so its cell shows 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        MainActivity main = openMessages();
        tab(main, "Album");
        View album = main.findViewById(R.id.rv);
        assertTrue(TestApp.waitFor(() -> viewWithText(album, "2024/03/05") != null, 5000));
        // Today's group counts one picture and one video. 2024/03/05's group counts one picture.
        assertNotNull(viewWithText(album, "（1 pictures，1 videos）"));
        assertNotNull(viewWithText(album, "（1 pictures）"));
        assertNotNull(viewWithText(album, "01:05"));
        // Loading the album removes the file that does not fit the pattern.
        assertFalse(note.exists());

        View clipCell = viewWithText(album, "01:05");
        while (clipCell.getId() != R.id.cl_item) clipCell = (View) clipCell.getParent();
        clipCell.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getPath(), play.getStringExtra("EXTRA_PATH"));
        // The photo cell is the sibling right after the clip cell, with 10:05 listed before 10:00.
        View photoCell = ((ViewGroup) clipCell.getParent()).getChildAt(((ViewGroup) clipCell.getParent()).indexOfChild(clipCell) + 1);
        photoCell.performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(photo.getPath(), show.getStringExtra("EXTRA_PATH"));

        photoCell.findViewById(R.id.iv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(viewWithText(confirm.findViewById(android.R.id.content), "Delete the selected files?"));
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertFalse(photo.exists());
        // Only the selected photo is deleted.
        assertTrue(clip.exists() && older.exists());
    }

    static void cache(long id, long daysAgo) {
        // Writes one event and its day group straight into the local databases, dated daysAgo days
        // before NOW. For example, daysAgo 40 gives NOW - 3456000 s.
        long t = NOW - daysAgo * 86400;
        EventInfo e = new EventInfo(id, "MSGCACHE000000000001", "g" + id, "1", "2020-01-01 00:00:00", "", t, t, 0, "", t);
        e.setEventUserId("");
        e.setRemarks("");
        EventInfoDataBase.getInstance().save(e);
        MessageGroupDataBase.getInstance().saveMessageGroupData(Collections.singletonList(
                new MsgGroupDateVo(new SimpleDateFormat("yyyy-MM-dd").format(new Date(t * 1000)), 1)));
    }

    static List<Long> cachedIds() {
        List<Long> ids = new ArrayList<>();
        // Any cached event up to one day after NOW, for the logged-in user.
        for (EventInfo e : EventInfoDataBase.getInstance().getEventInfoListBeforeTimeStampWithUser(NOW + 86400)) ids.add(e.getId());
        return ids;
    }

    @Test
    public void cachedMessagesOlderThan31DaysGoAtStartAndAllOfAUserOnAccountDeletion() throws Exception {
        seed("msgcache", "MSGCACHE000000000001", "Porch");
        cache(9001, 40);
        cache(9002, 2);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The cleanup at startup drops the 40-day-old event, which is over 31 days, and keeps the
        // 2-day-old one.
        assertTrue(TestApp.waitFor(() -> cachedIds().equals(Collections.singletonList(9002L)), 5000));
        assertEquals(1, MessageGroupDataBase.getInstance().getAllDataByUserID().size());

        // A second user, so the test can show that the deletion spares the first user's cache.
        seed("msgcache2", "MSGCACHE000000000002", "Gate");
        cache(9003, 1);
        CountDownLatch done = new CountDownLatch(1);
        // The latch lets the test wait up to 5 s for the clear manager's callback.
        new CacheClearManager(App.getInstance(), true, -1, done::countDown).start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(cachedIds().isEmpty() && MessageGroupDataBase.getInstance().getAllDataByUserID().isEmpty());
        seed("msgcache", "MSGCACHE000000000001", "Porch");
        // Logging back in as the first user shows that 9002 is still cached.
        assertEquals(Collections.singletonList(9002L), cachedIds());
    }

    @Test
    public void noClipWhenTheDeviceIsOffline() {
        String uid = "MSGVIDEO000000000002";
        seed("msgvideo2", uid, "Porch");
        long id = TestApp.cloud.addEvent(uid, "1", NOW - 60, IMG, "{}");
        TestApp.cloud.eventVideo(id, (NOW - 60) * 1000000L, (NOW - 50) * 1000000L);
        // The device is registered but offline.
        TestApp.device.add(uid, "1.0", 64).online = false;
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMessages();
        assertTrue(TestApp.waitFor(() -> rows(main).contains("Porch"), 5000));
        View row = row(main, "Doorbell call");
        row.findViewById(R.id.apv_play).performClick();
        // the app waits 1.5 s for the device before it gives up
        assertTrue(TestApp.waitFor(() -> {
            // Each check advances the main looper by 300 ms, so the app's wait for the device can
            // run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return "Could not connect to the device".equals(ShadowToast.getTextOfLatestToast());
        }, 5000));
        // No video screen is started after the failure.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
