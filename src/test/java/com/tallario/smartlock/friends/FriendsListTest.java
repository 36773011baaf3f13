/*
 * Drives the friends tab against the test cloud in TestApp, with one logged-in user and three
 * others in a sent, a received and a mutual friendship. openTab builds that state, opens the tab
 * and stores its decor view in root, which text and click read, so each test calls it first or
 * sets root itself. Tests press row buttons and dialogs, then check row texts, toasts and the
 * count cached in the local friends database. The last test feeds a friend request push to the app
 * and follows its dialog back to the tab.
 */
package com.tallario.smartlock.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.tallario.libpush.PushManager;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.api.PushInfoManager;
import com.tallario.smartlock.room.friends.FriendsDB;
import com.tallario.smartlock.view.FriendsDialogActivity;
import com.tallario.smartlock.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The friends tab: the three lists, accept, remove / cancel / decline, a friend's remark name, the request push's dialog. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {
    private final String me = Screens.unique("fl"), sent = Screens.unique("fs"), asks = Screens.unique("fa"), pal = Screens.unique("fp");
    private View root;

    /**
     * Rows come out in the order sent, received, mutual, so in the tests below index 0 is sent, 1
     * is asks and 2 is pal.
     */
    private MainActivity openTab() {
        for (String u : new String[]{sent, asks, pal}) TestApp.cloud.addUser(u, "pw123456");
        MainActivity main = Screens.startMain(me);
        // The flag false leaves a pending request from the first user to the second, and true
        // makes them friends, as the first test's row texts show.
        TestApp.cloud.befriend(me, sent, false);
        TestApp.cloud.befriend(asks, me, false);
        TestApp.cloud.befriend(pal, me, true);
        main.findViewById(R.id.lt_friends).performClick();
        root = main.getWindow().getDecorView();
        // Screens.rows also lays the list out; without that the row helpers would find no child
        // views.
        assertTrue(Screens.rows(root, R.id.lv_friends, 3));
        return main;
    }

    private String text(int row, int id) {
        return ((TextView) Screens.row(root, R.id.lv_friends, row, id)).getText().toString();
    }

    private void click(int row, int id) {
        Screens.row(root, R.id.lv_friends, row, id).performClick();
    }

    /**
     * Counts the friends kept in the local database for the logged-in user and service, to check
     * that the cache follows the list.
     */
    private int cached() {
        return FriendsDB.getInstance().friendsDao()
                .getMyFriendsListOrderTypeCustomize(LoginActivity.getLoginId(), NetApi.getServiceId(), 1, 2).size();
    }

    @Test
    public void listsSentReceivedAndMutualAndKeepsThemInTheCache() {
        openTab();
        assertEquals("Waiting for confirmation", text(0, R.id.tv_name));
        assertEquals(sent, text(0, R.id.tv_nickname));
        assertEquals("Friend request", text(1, R.id.tv_name));
        assertEquals(asks, text(1, R.id.tv_nickname));
        assertEquals(pal, text(2, R.id.tv_nickname));
        assertEquals(View.VISIBLE, Screens.row(root, R.id.lv_friends, 2, R.id.btn_share).getVisibility());
        assertEquals(3, cached());
    }

    @Test
    public void acceptingARequestMakesAFriend() {
        openTab();
        click(1, R.id.btn_edit);
        // The accept goes through the cloud, so the test waits until row 1 shows the user name in
        // place of the status text.
        assertTrue(TestApp.waitFor(() -> Screens.rows(root, R.id.lv_friends, 3) && text(1, R.id.tv_name).equals(asks), 8000));
        assertEquals(View.VISIBLE, Screens.row(root, R.id.lv_friends, 1, R.id.btn_share).getVisibility());
        assertEquals(3, cached());
    }

    @Test
    public void declineCancelAndRemoveEmptyTheList() {
        openTab();
        // Declines row 1, then cancels row 0, leaving the friend at row 0; only removing that
        // friend asks for confirmation in a dialog.
        click(1, R.id.btn_delete);
        assertTrue(Screens.rows(root, R.id.lv_friends, 2));
        click(0, R.id.btn_delete);
        assertTrue(Screens.rows(root, R.id.lv_friends, 1));
        click(0, R.id.btn_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this friend?", ((TextView) confirm.findViewById(R.id.tv_dialog_content)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertTrue(Screens.rows(root, R.id.lv_friends, 0));
        assertEquals(0, cached());
    }

    @Test
    public void answersToAWithdrawnRequestFailWithTheError() throws Exception {
        openTab();
        // Index 1 of the cache is taken as the received request, as in the list; its id goes into
        // the cloud path.
        long request = FriendsDB.getInstance().friendsDao()
                .getMyFriendsListOrderTypeCustomize(LoginActivity.getLoginId(), NetApi.getServiceId(), 1, 2).get(1).getId();
        // asks withdraws the request directly at the cloud, so both answers to the stale row fail
        // with a toast and the row stays.
        assertEquals(200, Screens.asUser(asks, "DELETE", "v1/api/add/share/friend/" + request, null));
        click(1, R.id.btn_edit);
        assertTrue(TestApp.waitFor(() -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Clears the first toast so the next wait cannot pass on it.
        ShadowToast.reset();
        click(1, R.id.btn_delete);
        assertTrue(TestApp.waitFor(() -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(asks, text(1, R.id.tv_nickname));
    }

    @Test
    public void remarkNameIsCheckedThenSavedAndShown() {
        openTab();
        Screens.row(root, R.id.lv_friends, 2, R.id.ll_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_op1).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_group_name);
        rename.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // 33 characters, one over the limit: three runs of ten plus three.
        name.setText("abcdefghijabcdefghijabcdefghijabc");
        rename.findViewById(R.id.btn_confirm).performClick();
        assertEquals("The name may have at most 32 characters", ShadowToast.getTextOfLatestToast());
        name.setText("Next door");
        rename.findViewById(R.id.btn_confirm).performClick();
        assertTrue(TestApp.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(TestApp.waitFor(() -> Screens.rows(root, R.id.lv_friends, 3) && text(2, R.id.tv_name).equals("Next door"), 8000));
    }

    @Test
    public void friendRequestPushInFrontShowsTheDialogThatOpensTheFriendsTab() {
        TestApp.cloud.addUser(asks, "pw123456");
        // Android creates the manifest's lifecycle provider at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        MainActivity main = Screens.startMain(me);
        TestApp.cloud.befriend(asks, me, false);
        // The parsed JSON is handed to the app as a received push; it answers by starting the
        // friend dialog screen from the main screen.
        PushInfoManager.handlerPushInfo(main.getApplication(), PushManager.parsePushInfo("{\"uid\":\"\",\"type\":\"200\","
                + "\"other\":\"Friend request\",\"aps\":{\"alert\":\"" + asks + " wants to be your friend\"}}"), PushInfoManager.TYPE_PUSH_RECEIVED);
        FriendsDialogActivity dialog = Screens.open(main, FriendsDialogActivity.class);
        assertEquals("Friend request", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(asks + " wants to be your friend", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isFinishing());
        // Delivers the intent the confirmed dialog started to the running main screen, which turns
        // the pager to page 2.
        Screens.main.newIntent(Screens.next(dialog, MainActivity.class));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_body)).getCurrentItem());
        root = main.getWindow().getDecorView();
        // root is set above since openTab is not used here; the tab shows the single pending
        // request.
        assertTrue(Screens.rows(root, R.id.lv_friends, 1));
        assertEquals("Friend request", text(0, R.id.tv_name));
    }
}
