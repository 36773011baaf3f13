package com.tallario.smartlock.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renvovio.libpush.api.PushInfo;
import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;

/**
 * Dialog for the friend pushes that arrive while the app is in front: 200 (an invitation) and
 * 201 (an invitation refused). Confirm opens the friends tab of MainActivity with the push.
 */
public class FriendsDialogActivity extends Activity implements View.OnClickListener {
    /**
     * Set by PushInfoManager before each launch: the dialog then belongs to that push and closes
     * only by the user's choice or by the next push's intent. Cleared when it closes.
     */
    public static boolean isUserOrNewIntentCancel;
    private PushInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = (PushInfo) getIntent().getSerializableExtra("pushInfo");
        if (info == null) {
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friends_dialog);
        setFinishOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_title)).setText(info.getOther());
        ((TextView) findViewById(R.id.tv_dialog_content)).setText(info.getAlert());
        Button btnCancel = findViewById(R.id.btn_cancel);
        Button btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel.setText(R.string.ConfigViewLanguage12);
        btnConfirm.setText(R.string.ConfigViewLanguage1);
        // A refusal only informs, so it has the one button.
        btnCancel.setVisibility(PushInfo.TYPE_ADD.equals(info.getType()) ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            // Closes a live view kept open behind the dialog, as NotifyDialogActivity does.
            App.getInstance().sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_DIALOG_ACCEPT"));
            // The same extras as a tap on the notification: MainActivity shows the friends tab.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TYPE_PUSH_CLICKED", 2);
            intent.putExtra("notify_time", System.currentTimeMillis());
            intent.putExtra("pushInfo", info);
            intent.putExtra("uid", info.getUid());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void finish() {
        isUserOrNewIntentCancel = false;
        super.finish();
    }
}
