/*
 * Walks the registration and password-reset forms reached from the login screen. Each form lives
 * in a MyFragmentActivity that shows the phone form first; a button swaps in the email form. The
 * test cloud hands back the last code it sent to each account and records the calling code each
 * SMS went out with, so both a picked area code and the default can be checked. pickAreaCode
 * serves the phone flows: it follows the PhoneCodeActivity the form started and taps the matching
 * row. Success is judged by the form closing, its result, and then the cloud's stored account or a
 * login it accepts.
 */
package com.tallario.smartlock.account;

import static com.tallario.smartlock.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.fragment.forget.ForgetByEmailFragment;
import com.tallario.smartlock.fragment.forget.ForgetByPhoneFragment;
import com.tallario.smartlock.fragment.register.RegisterByEmailFragment;
import com.tallario.smartlock.fragment.register.RegisterByPhoneFragment;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.MyFragmentActivity;
import com.tallario.smartlock.view.PhoneCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New accounts by phone or email, a picked country calling code, and a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** Picks the calling code in the list the cloud sends: the row showing "+code". */
    static void pickAreaCode(int code) {
        // The code list is the screen the area field has just started.
        PhoneCodeActivity list = next(PhoneCodeActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv);
        // A one-slot array holds the found row, because the lambda can only capture effectively
        // final variables.
        View[] row = new View[1];
        waitFor(() -> {
            // Each poll lets 20 ms pass so that rows bound from the cloud's answer can appear.
            // Only attached children are scanned, and if several show the code the last one wins.
            later(20);
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (("+" + code).equals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_phone_code)).getText().toString())) {
                    row[0] = rv.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        // waitFor's own result is ignored, so a missing code fails here instead, with the code
        // named in the message.
        assertNotNull("no +" + code + " in the list", row[0]);
        row[0].performClick();
        // Tapping a row closes the list; the 10 ms let queued work run before the form is read.
        assertTrue(list.isFinishing());
        later(10);
    }

    /**
     * Taps a link on the login screen and returns the MyFragmentActivity it started; next() checks
     * the type.
     */
    private static MyFragmentActivity open(LoginActivity login, int link) {
        tap(login, link);
        return next(MyFragmentActivity.class);
    }

    @Test
    public void registerByPhoneWithPickedAreaCodeAndSmsCode() {
        LoginActivity login = LoginTest.loginScreen();
        MyFragmentActivity register = open(login, R.id.tv_register_new_count);
        View form = view(register, RegisterByPhoneFragment.class);
        tap(form, R.id.tv_phone_area);
        pickAreaCode(44);
        assertEquals("+44", text(form, R.id.tv_phone_area));
        type(form, R.id.et_account, "7700900123");
        tap(form, R.id.tv_captcha);
        // RegisterViewLanguage34 is the toast for a sent code; the cloud recorded the SMS with
        // area code 44, without the plus sign.
        assertTrue(toast(R.string.RegisterViewLanguage34));
        assertEquals("44", TestApp.cloud.smsAreaCode("7700900123"));
        type(form, R.id.et_password, "newpass123");
        // The code typed is whatever the cloud last sent to this number.
        type(form, R.id.et_code, TestApp.cloud.lastCaptcha("7700900123"));
        // Even with every field filled, the button stays disabled until the agreement box is
        // ticked.
        assertFalse(form.findViewById(R.id.btn_register).isEnabled());
        tap(form, R.id.cb_agreement);
        tap(form, R.id.btn_register);
        assertTrue(toast(R.string.RegisterViewLanguage42));
        // On success the form closes with RESULT_OK, and the cloud now holds a user keyed by the
        // phone number.
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("7700900123", TestApp.cloud.user("7700900123").getPhone());

        // Handing the result to the login screen fills its account field with the new number, so
        // only the password still has to be typed.
        backWithResult(register, login);
        assertEquals("7700900123", text(login, R.id.et_count));
        later(600);
        type(login, R.id.et_pwd, "newpass123");
        tap(login, R.id.btn_login);
        next(MainActivity.class);
    }

    @Test
    public void registrationRefusedForShortPasswordWrongCodeOrTakenNumber() {
        // The number already belongs to an account, so asking for a code gives
        // RegisterViewLanguage41 and no code is recorded.
        TestApp.cloud.addUser("7700900999", "password1");
        TestApp.cloud.user("7700900999").setPhone("7700900999");
        MyFragmentActivity register = open(LoginTest.loginScreen(), R.id.tv_register_new_count);
        View form = view(register, RegisterByPhoneFragment.class);
        type(form, R.id.et_account, "7700900999");
        tap(form, R.id.tv_captcha);
        assertTrue(toast(R.string.RegisterViewLanguage41));
        assertNull(TestApp.cloud.lastCaptcha("7700900999"));

        type(form, R.id.et_account, "7700900124");
        tap(form, R.id.tv_captcha);
        assertTrue(toast(R.string.RegisterViewLanguage34));
        // With no area code picked, the SMS goes out with 86.
        assertEquals("86", TestApp.cloud.smsAreaCode("7700900124"));
        tap(form, R.id.cb_agreement);
        type(form, R.id.et_password, "short");
        // The typed code is always wrong: "111111" if the sent code happens to be "000000",
        // otherwise "000000".
        type(form, R.id.et_code, "000000".equals(TestApp.cloud.lastCaptcha("7700900124")) ? "111111" : "000000");
        tap(form, R.id.btn_register);
        // The five-letter password is refused with RegisterViewLanguage27 while the code is also
        // wrong. With a longer password, the wrong code is then refused with ForgetViewLanguage15.
        assertTrue(toast(R.string.RegisterViewLanguage27));
        type(form, R.id.et_password, "newpass123");
        tap(form, R.id.btn_register);
        assertTrue(toast(R.string.ForgetViewLanguage15));
        assertFalse(register.isFinishing());
        // After both refusals the form stays open, and the cloud has no user for the number.
        assertNull(TestApp.cloud.user("7700900124"));
    }

    @Test
    public void registerByEmailWithEmailedCode() {
        MyFragmentActivity register = open(LoginTest.loginScreen(), R.id.tv_register_new_count);
        // The email form replaces the phone form; the 10 ms let the fragment change run before the
        // form is looked up.
        tap(view(register, RegisterByPhoneFragment.class), R.id.btn_register_by_email);
        later(10);
        View form = view(register, RegisterByEmailFragment.class);
        type(form, R.id.et_account, "not-an-address");
        tap(form, R.id.tv_captcha);
        // A malformed address gets the RegisterViewLanguage12 toast.
        assertTrue(toast(R.string.RegisterViewLanguage12));
        type(form, R.id.et_account, "bea@mail.example");
        tap(form, R.id.tv_captcha);
        assertTrue(toast(R.string.RegisterViewLanguage34));
        type(form, R.id.et_password, "newpass123");
        type(form, R.id.et_code, TestApp.cloud.lastCaptcha("bea@mail.example"));
        tap(form, R.id.cb_agreement);
        tap(form, R.id.btn_register);
        assertTrue(toast(R.string.RegisterViewLanguage42));
        // The result intent carries the registered address as the "user" extra.
        assertEquals("bea@mail.example", shadowOf(register).getResultIntent().getStringExtra("user"));
        assertEquals("bea@mail.example", TestApp.cloud.user("bea@mail.example").getEmail());
    }

    @Test
    public void resetForgottenPasswordByPhoneThenLogIn() {
        // The account is found by its phone number, but the final login uses the user name, so the
        // reset must change that same account.
        TestApp.cloud.addUser("cat.phone", "password1");
        TestApp.cloud.user("cat.phone").setPhone("7700900200");
        LoginActivity login = LoginTest.loginScreen();
        MyFragmentActivity forget = open(login, R.id.tv_forget_password);
        View form = view(forget, ForgetByPhoneFragment.class);
        type(form, R.id.et_account, "7700900201");
        tap(form, R.id.tv_captcha);
        // This refusal is matched as literal text rather than as a string resource.
        assertTrue(toast("手机号不存在"));
        tap(form, R.id.tv_phone_area);
        // The reset SMS goes out with the picked code, 49.
        pickAreaCode(49);
        type(form, R.id.et_account, "7700900200");
        tap(form, R.id.tv_captcha);
        assertTrue(toast(R.string.RegisterViewLanguage34));
        assertEquals("49", TestApp.cloud.smsAreaCode("7700900200"));
        type(form, R.id.et_password, "changed123");
        type(form, R.id.et_code, TestApp.cloud.lastCaptcha("7700900200"));
        tap(form, R.id.btn_ok);
        // ForgetViewLanguage16 confirms the reset and the form closes; the login screen underneath
        // is reused without a result being handed back.
        assertTrue(toast(R.string.ForgetViewLanguage16));
        assertTrue(forget.isFinishing());

        type(login, R.id.et_count, "cat.phone");
        later(600);
        type(login, R.id.et_pwd, "changed123");
        tap(login, R.id.btn_login);
        next(MainActivity.class);
    }

    @Test
    public void resetForgottenPasswordByEmail() {
        TestApp.cloud.addUser("dan.mail", "password1");
        TestApp.cloud.user("dan.mail").setEmail("dan@mail.example");
        LoginActivity login = LoginTest.loginScreen();
        MyFragmentActivity forget = open(login, R.id.tv_forget_password);
        tap(view(forget, ForgetByPhoneFragment.class), R.id.btn_forget_by_email);
        later(10);
        View form = view(forget, ForgetByEmailFragment.class);
        // An address with no account also gets RegisterViewLanguage12, the same toast as a
        // malformed address.
        type(form, R.id.et_account, "nobody@mail.example");
        tap(form, R.id.tv_captcha);
        assertTrue(toast(R.string.RegisterViewLanguage12));
        type(form, R.id.et_account, "dan@mail.example");
        tap(form, R.id.tv_captcha);
        // ForgetViewLanguage4 is the toast for a mailed code.
        assertTrue(toast(R.string.ForgetViewLanguage4));
        type(form, R.id.et_password, "changed123");
        // A code with an extra leading "x" is refused with ForgetViewLanguage15, and the form
        // stays open for the right code.
        type(form, R.id.et_code, "x" + TestApp.cloud.lastCaptcha("dan@mail.example"));
        tap(form, R.id.btn_ok);
        assertTrue(toast(R.string.ForgetViewLanguage15));
        type(form, R.id.et_code, TestApp.cloud.lastCaptcha("dan@mail.example"));
        tap(form, R.id.btn_ok);
        assertTrue(toast(R.string.ForgetViewLanguage16));
        assertTrue(forget.isFinishing());

        // The email address works as the account name at login.
        type(login, R.id.et_count, "dan@mail.example");
        later(600);
        type(login, R.id.et_pwd, "changed123");
        tap(login, R.id.btn_login);
        next(MainActivity.class);
    }
}
