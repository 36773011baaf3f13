package com.tallario.smartlock.account;

import static com.tallario.smartlock.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.qrcode.QRCodeReader;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.model.QRCodeVo;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.view.AboutActivity;
import com.tallario.smartlock.view.ChangeBindingInfoActivity;
import com.tallario.smartlock.view.DeleteAccount2Activity;
import com.tallario.smartlock.view.DeleteAccountActivity;
import com.tallario.smartlock.view.FeedBackActivity;
import com.tallario.smartlock.view.ImageActivity;
import com.tallario.smartlock.view.InputBindingCodeFragment;
import com.tallario.smartlock.view.InputBindingInfoFragment;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.MineFragment;
import com.tallario.smartlock.view.ModifyPasswordActivity;
import com.tallario.smartlock.view.ModifyUserNameActivity;
import com.tallario.smartlock.view.MyQrcodeActivity;
import com.tallario.smartlock.view.UserActivity;
import com.tallario.smartlock.view.WebActivity;

import net.arvin.selector.SelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.ArrayList;

/** The main screen's tabs, the Mine tab and everything behind the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The Mine tab of a logged-in user, once the profile came in. */
    private static View mine(MainActivity main) {
        tap(main, R.id.lt_mine);
        // The Mine tab shows data from the profile, so the test waits until the app holds it.
        assertTrue(waitFor(() -> App.getInstance().getUserInfo() != null));
        later(10);
        return view(main, MineFragment.class);
    }

    /** The account screen, from the Mine tab's profile row. */
    private static UserActivity account(String user) {
        // Goes from this user's main screen through the Mine tab to the profile row.
        tap(mine(main(user)), R.id.lt_user_info);
        return next(UserActivity.class);
    }

    @Test
    public void mainScreenSwitchesTabsAndLeavesOnSecondBack() {
        MainActivity main = main("eve.tabs");
        ViewPager pager = main.findViewById(R.id.vp_body);
        int[] tabs = {R.id.lt_live, R.id.lt_friends, R.id.lt_mine, R.id.lt_device};
        // The expected page is one ahead of the tab's index: live gives 1, friends 2, mine 3, and
        // device wraps to 0.
        for (int i = 0; i < tabs.length; i++) {
            tap(main, tabs[i]);
            assertEquals((i + 1) % 4, pager.getCurrentItem());
        }
        // The first back press only shows the press-again toast.
        main.onBackPressed();
        assertTrue(toast(R.string.tv_press_again_exist));
        later(2100);
        // A press after later(2100) must not finish the activity, so it counts as a first press
        // again. The press after a further later(500) does finish it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        later(500);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mineTabShowsProfileAndOpensFeedback() {
        // The user is made on the cloud with an email and an unread count of 2 before the app
        // loads the profile.
        TestApp.cloud.addUser("eve.mine", "password1");
        UserInfo cloudUser = TestApp.cloud.user("eve.mine");
        cloudUser.setEmail("eve@mail.example");
        cloudUser.setUnread(2);
        MainActivity main = main("eve.mine");
        View mine = mine(main);
        assertEquals("eve.mine", text(mine, R.id.tv_name));
        assertEquals("eve@mail.example", text(mine, R.id.tv_other_msg));
        // A non-zero unread count shows the reminder on the feedback row.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.cv_fb_reminder).getVisibility());

        tap(mine, R.id.lt_feedback);
        WebActivity list = next(WebActivity.class);
        // The URL is passed as the assertion message so that a failure shows it.
        assertTrue(list.getIntent().getStringExtra("webUrl"), list.getIntent().getStringExtra("webUrl").contains("/help/main.html?userid=" + cloudUser.getId()));
        // The unread count drops to 0 on the cloud before returning, and the test then waits for
        // the reminder to hide.
        cloudUser.setUnread(0);
        backTo(main);
        assertTrue(waitFor(() -> mine.findViewById(R.id.cv_fb_reminder).getVisibility() == View.GONE));
        // With nothing unread, the same row opens FeedBackActivity with the content page instead
        // of the list page.
        tap(mine, R.id.lt_feedback);
        FeedBackActivity form = next(FeedBackActivity.class);
        assertTrue(form.getIntent().getStringExtra("webUrl").contains("/help/content.html?userid=" + cloudUser.getId()));

        tap(mine, R.id.lt_about);
        AboutActivity about = next(AboutActivity.class);
        // Only the start of the text is compared with str(R.string.AboutViewLanguage1, ""), so the
        // version number itself is not pinned.
        assertTrue(text(about, R.id.tv_app_ver).startsWith(str(R.string.AboutViewLanguage1, "")));
        tap(mine, R.id.lt_help);
        // The help page gets its title as a string resource id in the title extra.
        assertEquals(R.string.MyViewLanguage7, next(WebActivity.class).getIntent().getIntExtra("title", 0));
    }

    @Test
    public void accountScreenShowsDetailsAndQrCard() throws Exception {
        TestApp.cloud.addUser("fay.card", "password1");
        TestApp.cloud.user("fay.card").setPhone("13812345678");
        TestApp.cloud.user("fay.card").setRealm("Fay");
        UserActivity user = account("fay.card");
        assertEquals("fay.card", text(user, R.id.tv_count));
        assertEquals("Fay", text(user, R.id.tv_nickname));
        // The phone is masked to its first three and last four digits: 13812345678 shows as
        // 138****5678.
        assertEquals("138****5678", text(user, R.id.tv_phone));
        // With no email bound, the row shows the NewLanguage31 text.
        assertEquals(str(R.string.NewLanguage31), text(user, R.id.tv_email));

        tap(user, R.id.lt_qrcode);
        MyQrcodeActivity card = next(MyQrcodeActivity.class);
        ImageView qr = card.findViewById(R.id.iv_qrcode);
        // The check calls later(20) on each pass, since the image is set some time after the
        // screen opens.
        assertTrue(waitFor(() -> {
            later(20);
            return qr.getDrawable() instanceof BitmapDrawable;
        }));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The bitmap's pixels are read as ARGB ints for ZXing's RGBLuminanceSource. The
        // PURE_BARCODE hint tells the reader that the image holds only the code, unrotated.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text is parsed with the app's QRCodeVo, whose data must carry the user name
        // under a and the cloud id under i.
        QRCodeVo vo = QRCodeVo.decode(payload);
        assertEquals(1000, vo.getType());
        JSONObject data = (JSONObject) vo.getData();
        assertEquals("fay.card", data.getString("a"));
        assertEquals(TestApp.cloud.user("fay.card").getId(), data.getLong("i"));
    }

    @Test
    public void changeAvatarWithAPickedPictureThenViewItFullSize() throws Exception {
        UserActivity user = account("gus.face");
        // Permissions are granted first so that the avatar tap starts the picture picker, which
        // must be SelectorActivity.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(user, R.id.civ_head);
        Intent picker = started();
        assertEquals(SelectorActivity.class.getName(), picker.getComponent().getClassName());

        // A blank 40 x 40 PNG in the cache directory is the picture the picker returns.
        File picture = new File(App.getInstance().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // The picker's result reaches the account screen as RESULT_OK, with the path list under
        // key_back_pictures.
        shadowOf(user).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("key_back_pictures", picked));
        assertTrue(toast(R.string.ShareSettingViewLanguage17));
        String uploaded = TestApp.cloud.user("gus.face").getAvatar();
        // The cloud keeps the upload under its own base URL, and the app's profile must come to
        // hold the same URL.
        assertTrue(uploaded, uploaded.startsWith(TestApp.cloud.baseUrl()));
        assertTrue(waitFor(() -> uploaded.equals(App.getInstance().getUserInfo().getAvatar())));

        backTo(user);
        // A long press on the avatar opens the full-size viewer with that URL.
        user.findViewById(R.id.civ_head).performLongClick();
        ImageActivity image = next(ImageActivity.class);
        assertEquals(uploaded, image.getIntent().getStringExtra("EXTRA_PATH"));
    }

    @Test
    public void userNameChangesOnceAndFollowsTheRules() {
        TestApp.cloud.addUser("taken_name", "password1");
        UserActivity user = account("hal.name");
        tap(user, R.id.lt_account);
        ModifyUserNameActivity rename = next(ModifyUserNameActivity.class);
        // The test checks these name rules in turn. Five characters leave confirm unclickable, and
        // 12345678 is refused with NewLanguage119. hal-name! is refused with
        // RegisterViewLanguage45, and a name another user holds is refused with
        // RegisterViewLanguage41 after the confirm dialog.
        type(rename, R.id.et_account, "short");
        assertFalse(rename.findViewById(R.id.tv_confirm).isClickable());
        type(rename, R.id.et_account, "12345678");
        tap(rename, R.id.tv_confirm);
        assertTrue(toast(R.string.NewLanguage119));
        type(rename, R.id.et_account, "hal-name!");
        tap(rename, R.id.tv_confirm);
        assertTrue(toast(R.string.RegisterViewLanguage45));
        type(rename, R.id.et_account, "taken_name");
        tap(rename, R.id.tv_confirm);
        tapDialog(R.id.btn_confirm);
        assertTrue(toast(R.string.RegisterViewLanguage41));

        type(rename, R.id.et_account, "hal_renamed");
        tap(rename, R.id.tv_confirm);
        tapDialog(R.id.btn_confirm);
        assertTrue(toast(R.string.ShareSettingViewLanguage17));
        // After the rename screen returns its result, the account screen must show the new name.
        backWithResult(rename, user);
        assertEquals("hal_renamed", text(user, R.id.tv_count));
        // The cloud records one rename, and the account row's arrow is then hidden.
        assertEquals(1, TestApp.cloud.user("hal_renamed").getNumber());
        backTo(user);
        assertEquals(View.GONE, user.findViewById(R.id.iv_more_account).getVisibility());
    }

    @Test
    public void changePasswordChecksOldAndRepeatedPassword() {
        UserActivity user = account("ida.pass");
        tap(user, R.id.lt_modify_password);
        ModifyPasswordActivity change = next(ModifyPasswordActivity.class);
        // Typed text stays in each field between tries. First the new and repeated passwords
        // differ, then the old password is wrong, and then all three fit and the screen finishes.
        type(change, R.id.et_oldpsd, "password1");
        type(change, R.id.et_newpsd, "changed123");
        type(change, R.id.et_newpsd_confirm, "changed124");
        tap(change, R.id.tv_confirm);
        assertTrue(toast(R.string.ForgetViewLanguage14));
        type(change, R.id.et_oldpsd, "password9");
        type(change, R.id.et_newpsd_confirm, "changed123");
        tap(change, R.id.tv_confirm);
        assertTrue(toast(R.string.ModifyPWDViewLanguage6));
        type(change, R.id.et_oldpsd, "password1");
        tap(change, R.id.tv_confirm);
        assertTrue(toast(R.string.ModifyPWDViewLanguage12));
        assertTrue(change.isFinishing());
        // The cloud now accepts changed123 for this user.
        assertTrue(TestApp.cloud.passwordIs("ida.pass", "changed123"));
    }

    @Test
    public void bindEmailThenPhoneWithCodes() {
        // Another user holds this address first, so binding it to jan.bind is refused with
        // NewLanguage38.
        TestApp.cloud.addUser("other.user", "password1");
        TestApp.cloud.user("other.user").setEmail("used@mail.example");
        UserActivity user = account("jan.bind");
        tap(user, R.id.lt_email);
        ChangeBindingInfoActivity bind = next(ChangeBindingInfoActivity.class);
        assertEquals(str(R.string.NewLanguage33), text(bind, R.id.tv_title));
        View info = view(bind, InputBindingInfoFragment.class);
        type(info, R.id.et_binding, "used@mail.example");
        tap(info, R.id.btn_next);
        assertTrue(toast(R.string.NewLanguage38));
        type(info, R.id.et_binding, "jan@mail.example");
        tap(info, R.id.btn_next);
        View code = view(bind, InputBindingCodeFragment.class);
        // The code page appears some time after the address is accepted, so the test waits for it.
        assertTrue(waitFor(() -> code.isShown()));
        assertEquals(str(R.string.NewLanguage34, "jan@mail.example"), text(code, R.id.tv_send_info));
        type(code, R.id.et_code, "x");
        tap(code, R.id.btn_next);
        assertTrue(toast(R.string.RegisterViewLanguage39));
        // lastCaptcha returns the code the cloud issued for that address, which must pass where x
        // failed.
        type(code, R.id.et_code, TestApp.cloud.lastCaptcha("jan@mail.example"));
        tap(code, R.id.btn_next);
        assertTrue(toast(R.string.ShareSettingViewLanguage17));
        assertTrue(bind.isFinishing());
        assertEquals("jan@mail.example", TestApp.cloud.user("jan.bind").getEmail());
        assertEquals("jan@mail.example", App.getInstance().getUserInfo().getEmail());

        tap(user, R.id.lt_phone);
        bind = next(ChangeBindingInfoActivity.class);
        info = view(bind, InputBindingInfoFragment.class);
        tap(info, R.id.ll_phone_area);
        // Area code 33 is picked from the list before the number is typed, and the cloud must have
        // received it with the SMS request.
        RegisterTest.pickAreaCode(33);
        type(info, R.id.et_binding, "612345678");
        tap(info, R.id.btn_next);
        View phoneCode = view(bind, InputBindingCodeFragment.class);
        assertTrue(waitFor(() -> phoneCode.isShown()));
        assertEquals("33", TestApp.cloud.smsAreaCode("612345678"));
        type(phoneCode, R.id.et_code, TestApp.cloud.lastCaptcha("612345678"));
        tap(phoneCode, R.id.btn_next);
        assertTrue(toast(R.string.ShareSettingViewLanguage17));
        assertEquals("612345678", TestApp.cloud.user("jan.bind").getPhone());
    }

    @Test
    public void logOutEndsTheSession() {
        UserActivity user = account("kim.out");
        tap(user, R.id.tv_logout);
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging out starts the login screen with FLAG_ACTIVITY_CLEAR_TASK and leaves an empty
        // stored token.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(App.getLocalHttpTokenAndKey()[0].isEmpty());
    }

    @Test
    public void deleteAccountWithEmailCodeOnceNoDeviceIsLeft() {
        TestApp.cloud.addUser("lea.gone", "password1");
        TestApp.cloud.user("lea.gone").setEmail("lea@mail.example");
        // A device bound on the cloud makes the first delete attempt fail with NewLanguage2 once
        // the app has loaded the device list.
        TestApp.cloud.addDevice("lea.gone", "TLDEL0001", "TLBELL01", "Door");
        UserActivity user = account("lea.gone");
        assertTrue(waitFor(() -> !App.devices.isEmpty()));
        tap(user, R.id.lt_delete_account);
        assertTrue(toast(R.string.NewLanguage2));
        // Only the app's local device list is emptied, and the second tap then goes through.
        App.devices.clear();

        tap(user, R.id.lt_delete_account);
        DeleteAccountActivity choose = next(DeleteAccountActivity.class);
        // With no phone bound, only the email way can be chosen.
        assertFalse(choose.findViewById(R.id.lt_phone).isEnabled());
        tap(choose, R.id.lt_email);
        DeleteAccount2Activity confirm = next(DeleteAccount2Activity.class);
        assertEquals("lea@mail.example", text(confirm, R.id.tv_binding_info));
        tap(confirm, R.id.tv_get_code);
        assertTrue(toast(R.string.RegisterViewLanguage34));
        // A wrong code is rejected after the confirm dialog; the code the cloud sent then deletes
        // the account.
        type(confirm, R.id.et_code, "x");
        tap(confirm, R.id.bt_next);
        tapDialog(R.id.btn_confirm);
        assertTrue(toast(R.string.RegisterViewLanguage39));
        type(confirm, R.id.et_code, TestApp.cloud.lastCaptcha("lea@mail.example"));
        tap(confirm, R.id.bt_next);
        tapDialog(R.id.btn_confirm);
        assertTrue(toast(R.string.NewLanguage10));
        // Deletion returns to the login screen, removes the user from the cloud and clears the
        // stored token.
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertNull(TestApp.cloud.user("lea.gone"));
        assertTrue(App.getLocalHttpTokenAndKey()[0].isEmpty());
    }

    @Test
    public void deleteAccountWithoutEmailOrPhone() {
        UserActivity user = account("max.gone");
        // Without an email or phone, the delete tap asks only for confirmation, with no code step.
        tap(user, R.id.lt_delete_account);
        tapDialog(R.id.btn_confirm);
        assertTrue(toast(R.string.NewLanguage10));
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertNull(TestApp.cloud.user("max.gone"));
    }
}
