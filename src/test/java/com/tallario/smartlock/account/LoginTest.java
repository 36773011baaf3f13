/*
 * Drives the account screens from the app's first start through the Screens helpers. Each test
 * first builds its own state in the test cloud or in the saved preferences, then launches the
 * guide screen and follows every screen that gets started. loginScreen is the shared entry point,
 * and the region and register tests reuse it; it returns only after the terms dialog is confirmed,
 * so every caller starts with the terms flag set. Results are checked in three places: the views,
 * the app's preferences and stored token, and what the cloud recorded.
 */
package com.tallario.smartlock.account;

import static com.tallario.smartlock.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.LoginActivity;
import com.tallario.smartlock.view.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Start, the terms dialog, a saved session, the login itself and the agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Fresh install: the app's start ends on the login screen; the terms are agreed to. */
    static LoginActivity loginScreen() {
        // With no saved login, the guide opened as if from the launcher must start LoginActivity,
        // and next() asserts that it did.
        launch();
        LoginActivity login = next(LoginActivity.class);
        // The terms dialog appears on a fresh install; confirming it sets
        // has_read_service_and_policy, which the login test then checks.
        tapDialog(R.id.btn_confirm);
        return login;
    }

    @Test
    public void logInWithAccountAndPassword() {
        // The account exists only in the test cloud, so the login answer comes from there.
        TestApp.cloud.addUser("ann.login", "password1");
        LoginActivity login = loginScreen();
        assertTrue(App.getInstance().getBoolean("has_read_service_and_policy", false));
        type(login, R.id.et_count, "ann.login");
        later(600);
        type(login, R.id.et_pwd, "password1");
        // With remember ticked, the screen keeps both the account and the password in preferences
        // under USER_COUNT and USER_PASSWORD.
        tap(login, R.id.cb_remember);
        tap(login, R.id.btn_login);
        next(MainActivity.class);
        // A successful login starts the main screen and finishes the login screen.
        assertTrue(login.isFinishing());
        // The first element of the local token pair is filled once the login answer is stored; the
        // refusal test expects it to stay empty.
        assertFalse(App.getLocalHttpTokenAndKey()[0].isEmpty());
        assertEquals("ann.login", App.getInstance().getString(LoginActivity.USER_COUNT, ""));
        assertEquals("password1", App.getInstance().getString(LoginActivity.USER_PASSWORD, ""));
    }

    @Test
    public void loginRefusedWithEmptyFieldsWrongPasswordOrUnknownUser() {
        TestApp.cloud.addUser("ann.wrong", "password1");
        LoginActivity login = loginScreen();
        type(login, R.id.et_count, "ann.wrong");
        later(600);
        // The button takes no clicks while only the account is filled in; it becomes clickable
        // once a password is typed as well.
        assertFalse(login.findViewById(R.id.btn_login).isClickable());
        type(login, R.id.et_pwd, "password2");
        assertTrue(login.findViewById(R.id.btn_login).isClickable());
        tap(login, R.id.btn_login);
        // A wrong password and an unknown user both give the LoginViewLanguage7 toast, and the
        // wrong password also clears the password field.
        assertTrue(toast(R.string.LoginViewLanguage7));
        assertEquals("", text(login, R.id.et_pwd));
        type(login, R.id.et_count, "nobody.here");
        later(600);
        type(login, R.id.et_pwd, "password1");
        tap(login, R.id.btn_login);
        assertTrue(toast(R.string.LoginViewLanguage7));
        assertFalse(login.isFinishing());
        assertTrue(App.getLocalHttpTokenAndKey()[0].isEmpty());
        // The account is emptied while the password stays typed, and this refusal comes with a
        // different message, LoginViewLanguage5.
        type(login, R.id.et_count, "");
        tap(login, R.id.btn_login);
        assertTrue(toast(R.string.LoginViewLanguage5));
    }

    @Test
    public void declinedTermsCloseTheApp() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        // Cancel on the terms dialog finishes the login screen and leaves the terms flag unset.
        tapDialog(R.id.btn_cancel);
        assertTrue(login.isFinishing());
        assertFalse(App.getInstance().getBoolean("has_read_service_and_policy", false));
    }

    @Test
    public void savedLoginOpensTheMainScreen() {
        // With a saved login stored, the guide skips the login screen and starts the main screen
        // directly.
        seed("ann.saved");
        GuideActivity guide = launch();
        next(MainActivity.class);
        assertTrue(guide.isFinishing());
        // The app stores the default locale as language-country, for example "en-US" for English
        // in the United States.
        String locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        assertEquals(locale, App.getInstance().getString("local_language", ""));
    }

    @Test
    public void adPageFromTheCloudCountsDownOrOpensItsLink() {
        seed("ann.ad");
        // The first start still ends on the main screen; it fetches the published ad page in the
        // background and stores has_ad_page and the business config, which waitFor polls for.
        App.getInstance().saveString("last_config_uid", "TLAD0001");
        GuideVo ad = new GuideVo();
        ad.setGuidePage(TestApp.cloud.baseUrl() + "ad/page.png");
        ad.setGuideUrl("https://shop.example/offer");
        TestApp.cloud.publishGuide(ad);
        launch();
        next(MainActivity.class);
        assertTrue(waitFor(() -> App.getInstance().getBoolean("has_ad_page", false)
                && !App.getInstance().getSharedPreferences("PageDataConfig", 0).getString("business", "").isEmpty()));

        // On the second start the stored ad shows a countdown label ending in 2, then 1 a second
        // later; after one more second the guide starts the main screen by itself.
        GuideActivity guide = launch();
        assertEquals(str(R.string.ConfigViewLanguage34) + " 2", text(guide, R.id.tv_countdown));
        later(1000);
        assertEquals(str(R.string.ConfigViewLanguage34) + " 1", text(guide, R.id.tv_countdown));
        later(1000);
        next(MainActivity.class);

        // A third guide, opened with an empty intent, stays on screen so that its ad can be
        // tapped.
        ActivityController<GuideActivity> second = open(GuideActivity.class, new Intent());
        tap(second.get(), R.id.iv_ad);
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/offer", link.getDataString());
        // While the link's screen is on top, no screen is started within three seconds.
        later(3000);
        assertEquals(null, shadowOf(App.getInstance()).peekNextStartedActivity());
        // Coming back from the link (pause, stop, restart, start, resume) makes the guide go on to
        // the main screen within 300 ms.
        second.pause().stop().restart().start().resume();
        later(300);
        next(MainActivity.class);
    }

    @Test
    public void agreementAndPrivacyPagesOpenInTheWebScreen() {
        LoginActivity login = loginScreen();
        tap(login, R.id.tv_protocol);
        WebActivity web = next(WebActivity.class);
        // The WebView's shadow reports the last URL it was asked to load.
        String url = shadowOf(findWebView(web)).getLastLoadedUrl();
        // The agreement page is list-61.html, with the same language-country tag as the one stored
        // at start.
        assertTrue(url, url.endsWith("list-61.html?language=" + Locale.getDefault().getLanguage() + "-"
                + Locale.getDefault().getCountry()));
        tap(web, R.id.btn_back);
        assertTrue(web.isFinishing());

        // Opened without an address, the web screen closes at once.
        ActivityController<WebActivity> empty = Robolectric.buildActivity(WebActivity.class, new Intent());
        // create() alone is enough, because the screen is already finishing when onCreate returns
        // without an address.
        empty.create();
        assertTrue(empty.get().isFinishing());
        empty.destroy();
    }

    /**
     * Follows the first child of each group down from ll_web_parent until that child is a WebView.
     * A first child that is neither a group nor a WebView ends in a ClassCastException; an empty
     * group ends in a NullPointerException on the next pass.
     */
    private static WebView findWebView(WebActivity web) {
        android.view.ViewGroup v = web.findViewById(R.id.ll_web_parent);
        while (!(v.getChildAt(0) instanceof WebView)) {
            v = (android.view.ViewGroup) v.getChildAt(0);
        }
        return (WebView) v.getChildAt(0);
    }
}
