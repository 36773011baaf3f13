/*
 * Walks the add-friend flow from the main screen's friends tab. An account is typed, the echoed
 * "Search: ..." row is tapped, and the add button on the first result answers with a dialog or a
 * toast whose text each test compares. Users and friendships are set up directly on TestApp.cloud
 * before each search. The scan test draws another user's QR card with MyQrcodeActivity, saves it
 * as a PNG, and passes it through the camera permission prompt and the scanner's album pick,
 * handing each result back by hand.
 */
package com.tallario.smartlock.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallario.libscan.activity.CaptureActivity;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.view.AddFriendActivity;
import com.tallario.smartlock.view.MyQrcodeActivity;
import com.tallario.smartlock.view.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Adding a friend: by account (found, not found, a friend already, my own account) and by scanning a QR card. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {
    private final String me = Screens.unique("am"), other = Screens.unique("ao");
    /**
     * Kept after openAddFriend so a test can check the friends tab once the add screen has closed.
     */
    private MainActivity main;

    /**
     * Registers the other user first, so every test can find them, then goes main screen, friends
     * tab, add button, and builds the add screen from the intent that was started.
     */
    private AddFriendActivity openAddFriend() {
        TestApp.cloud.addUser(other, "pw123456");
        main = Screens.startMain(me);
        main.findViewById(R.id.lt_friends).performClick();
        main.findViewById(R.id.bt_add).performClick();
        return Robolectric.buildActivity(AddFriendActivity.class, Screens.next(main, AddFriendActivity.class)).setup().get();
    }

    /** Types the account, taps the "Search: ..." row and waits for the answer: true when a user is listed. */
    private boolean search(AddFriendActivity add, String account) {
        type(add, account);
        View root = add.getWindow().getDecorView();
        // Waits up to 8 s for either the no-data view or one listed row, then returns true only
        // when no-data is hidden, so both a timeout and "not found" give false.
        return TestApp.waitFor(() -> add.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE
                || Screens.rows(root, R.id.lv_friends, 1), 8000) && add.findViewById(R.id.tv_no_data).getVisibility() != View.VISIBLE;
    }

    private static void type(AddFriendActivity add, String account) {
        ((EditText) add.findViewById(R.id.et_count)).setText(account);
        // The search row must echo the typed account before it is tapped; otherwise a stale row
        // could be searched.
        assertEquals("Search: " + account, ((TextView) add.findViewById(R.id.tv_show_search)).getText().toString());
        add.findViewById(R.id.tv_show_search).performClick();
    }

    private String addFirstRow(AddFriendActivity add) {
        // Dialogs and toasts from earlier steps are cleared so the text returned belongs to this
        // tap.
        ShadowDialog.reset();
        ShadowToast.reset();
        Screens.row(add.getWindow().getDecorView(), R.id.lv_friends, 0, R.id.btn_add).performClick();
        // The wait's result is not checked; if neither a dialog nor a toast appears, the latest
        // toast text is returned, which the caller's assertEquals then fails on.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null, 8000);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null ? ((TextView) d.findViewById(R.id.tv_content)).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void foundUserGetsARequestThatTheFriendsTabShows() {
        AddFriendActivity add = openAddFriend();
        assertTrue(search(add, other));
        assertEquals(other, ((TextView) Screens.row(add.getWindow().getDecorView(), R.id.lv_friends, 0, R.id.tv_nickname)).getText().toString());
        assertEquals("Request sent, waiting for " + other + " to accept", addFirstRow(add));
        // Cancelling the confirmation dialog is expected to close the add screen.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(TestApp.waitFor(add::isFinishing, 2000));
        View tab = main.getWindow().getDecorView();
        assertTrue(TestApp.waitFor(() -> Screens.rows(tab, R.id.lv_friends, 1), 8000));
        // The pending request shows in the friends tab as a single row waiting for confirmation.
        assertEquals("Waiting for confirmation", ((TextView) Screens.row(tab, R.id.lv_friends, 0, R.id.tv_name)).getText().toString());
    }

    @Test
    public void notFoundOwnAccountFriendAlreadyAndRequestToMe() {
        // A third user who will ask to become a friend of me, so the test can check the case of a
        // request sent to me.
        String asks = Screens.unique("aa");
        TestApp.cloud.addUser(asks, "pw123456");
        AddFriendActivity add = openAddFriend();
        assertTrue(!search(add, "nobody" + other));
        type(add, me);
        // Searching one's own account opens the user's own profile screen instead of listing a
        // result.
        Screens.next(add, UserActivity.class);
        // With this friendship on the cloud, adding the other user again is expected to report
        // that they are already a friend.
        TestApp.cloud.befriend(other, me, true);
        assertTrue(search(add, other));
        assertEquals(other + " is already your friend", addFirstRow(add));
        // After this call, adding the asking user is expected to make the friendship at once with
        // "Friend added".
        TestApp.cloud.befriend(asks, me, false);
        assertTrue(search(add, asks));
        assertEquals("Friend added", addFirstRow(add));
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(TestApp.waitFor(add::isFinishing, 2000));
    }

    @Test
    public void scannedCardFromTheAlbumFindsTheUser() throws Exception {
        AddFriendActivity add = openAddFriend();
        // Builds the other user's QR card screen directly from their cloud record and waits until
        // the code is drawn as a bitmap.
        Intent card = new Intent().putExtra("UserInfo", TestApp.cloud.user(other));
        MyQrcodeActivity qr = Robolectric.buildActivity(MyQrcodeActivity.class, card).setup().get();
        ImageView code = qr.findViewById(R.id.iv_qrcode);
        assertTrue(TestApp.waitFor(() -> code.getDrawable() instanceof BitmapDrawable, 8000));
        // The drawn code is saved as a PNG in the app's cache so the scanner can later load it as
        // an album image.
        File png = new File(add.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            ((BitmapDrawable) code.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        add.findViewById(R.id.bt_add).performClick();
        String[] camera = {Manifest.permission.CAMERA};
        assertEquals(camera[0], shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 100 is passed back by hand; a denial is expected only to toast, and no
        // scanner is started.
        add.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        // The permission is granted to the application before the granted result is sent, so the
        // scanner can start.
        shadowOf(add.getApplication()).grantPermissions(camera);
        add.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = Screens.next(add, CaptureActivity.class);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        capture.findViewById(R.id.tv_choose_from_album).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        // The album result points at the saved PNG; the scanner decodes it and finishes with the
        // account as its result.
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(capture.isFinishing());
        // The scanner's result is handed back to the add screen with the intent that started it,
        // and the add screen then fills in the account and searches for it.
        shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(other, ((EditText) add.findViewById(R.id.et_count)).getText().toString());
        assertTrue(TestApp.waitFor(() -> Screens.rows(add.getWindow().getDecorView(), R.id.lv_friends, 1), 8000));
    }
}
