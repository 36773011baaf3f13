/*
 * Tests the first launch under Robolectric. GuideActivity starts as the launcher activity, and the
 * test waits up to 5 s for it to start another activity and checks that this is LoginActivity. It
 * then builds LoginActivity from that same intent and checks that the latest dialog is showing,
 * printing both screens to the output.
 */
package com.tallario.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tallario.smartlock.view.GuideActivity;
import com.tallario.smartlock.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start on a fresh install: the splash, then the login screen with the terms-and-privacy dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallEndsOnLoginWithPolicyDialog() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println(TestApp.describe(guide));
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        TestApp.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // A condition that never holds makes waitFor run the main looper for the whole 500 ms,
        // which gives queued work time to show the dialog.
        TestApp.waitFor(() -> false, 500);
        System.out.println(TestApp.describe(login));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
