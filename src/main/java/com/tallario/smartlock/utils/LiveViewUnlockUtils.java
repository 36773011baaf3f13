package com.tallario.smartlock.utils;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.trello.rxlifecycle3.LifecycleProvider;
import com.trello.rxlifecycle3.android.ActivityEvent;

/**
 * Has the user prove they own the phone before the door is unlocked from live view: with a
 * fingerprint dialog when a fingerprint is enrolled (its password button and a phone without
 * fingerprints use the phone's own lock-screen check, started by the caller for result), and with
 * a plain confirm dialog when the phone has no screen lock at all.
 */
public class LiveViewUnlockUtils {
    private final Activity activity;
    private final OnVerificationCallback callback;
    private boolean checkStatus = true;
    private AlertDialog tipDialog, fingerprintDialog;
    private CancellationSignal cancellationSignal;

    public interface OnVerificationCallback {
        void onSuccess(boolean checkStatus);

        /** Start the intent for result; RESULT_OK means the user was verified. */
        void onRequestPassword(Intent intent);
    }

    public LiveViewUnlockUtils(Activity activity, LifecycleProvider<ActivityEvent> lifecycle, OnVerificationCallback callback) {
        this.activity = activity;
        this.callback = callback;
        lifecycle.lifecycle().filter(e -> e == ActivityEvent.DESTROY).take(1).subscribe(e -> {
            dismissTipDialog();
            dismissFingerprintDialog();
        });
    }

    /** Passed back through onSuccess. */
    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    /** Asks whether to unlock; yes goes on to the verification. */
    public void showTipUnlockDialog() {
        showTip(() -> unlocked(false));
    }

    /** Verifies the user; showTip asks for confirmation first when the phone has no screen lock. */
    public void unlocked(boolean showTip) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (canUseFingerprint()) {
            showFingerprintDialog(km);
        } else if (km != null && km.isKeyguardSecure()) {
            requestPassword(km);
        } else if (showTip) {
            showTip(() -> callback.onSuccess(checkStatus));
        } else {
            callback.onSuccess(checkStatus);
        }
    }

    public void dismissFingerprintDialog() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) fingerprintDialog.dismiss();
        fingerprintDialog = null;
    }

    /** Shows that a check failed: in the fingerprint dialog when it is open, else as a toast. */
    public void verificationFailedFingerprintDialog() {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.setMessage(activity.getString(R.string.unlock_fingerprint_failed));
        } else {
            App.showToast(activity.getString(R.string.LiveViewLanguage8));
        }
    }

    private void showTip(Runnable onConfirm) {
        dismissTipDialog();
        tipDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.LiveViewLanguage22)
                .setPositiveButton(R.string.ConfigViewLanguage1, (d, w) -> onConfirm.run())
                .setNegativeButton(R.string.ConfigViewLanguage12, null)
                .show();
    }

    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) tipDialog.dismiss();
        tipDialog = null;
    }

    private void requestPassword(KeyguardManager km) {
        Intent intent = km.createConfirmDeviceCredentialIntent(activity.getString(R.string.LiveViewLanguage22), null);
        if (intent != null) {
            callback.onRequestPassword(intent);
        } else {
            dismissFingerprintDialog();
            callback.onSuccess(checkStatus);
        }
    }

    private FingerprintManager fingerprintManager() {
        if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return null;
        return (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    private boolean canUseFingerprint() {
        FingerprintManager fm = fingerprintManager();
        try {
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    private void showFingerprintDialog(KeyguardManager km) {
        dismissFingerprintDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.LiveViewLanguage22)
                .setMessage(R.string.unlock_fingerprint_hint)
                .setCancelable(false)
                .setNegativeButton(R.string.ConfigViewLanguage12, (d, w) -> dismissFingerprintDialog());
        boolean password = km != null && km.isKeyguardSecure();
        if (password) builder.setNeutralButton(R.string.unlock_use_password, null);
        fingerprintDialog = builder.show();
        // The password check runs over the dialog, which stays open for its result.
        if (password) fingerprintDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener((View v) -> requestPassword(km));
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager().authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dismissFingerprintDialog();
                callback.onSuccess(checkStatus);
            }

            @Override
            public void onAuthenticationFailed() {
                verificationFailedFingerprintDialog();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!signal.isCanceled() && fingerprintDialog != null && fingerprintDialog.isShowing())
                    fingerprintDialog.setMessage(errString);
            }
        }, null);
    }
}
