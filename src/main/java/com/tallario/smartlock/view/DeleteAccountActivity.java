/*
 * First step of account deletion: it shows a message naming the current user and lets them choose
 * phone or email verification. The choice opens DeleteAccount2Activity with a matching "type"
 * extra. An option is enabled only when the user has that contact stored, and the screen closes at
 * once when there is no user or neither contact is set.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.UserInfo;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class DeleteAccountActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    private TextView tvInfo;
    private LinearLayout ltPhone;
    private LinearLayout ltEmail;
    private UserInfo vo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(-1))
                .light(true)
                .applyStatusBar();
        initView();
    }

    private void initView() {
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvInfo = findViewById(R.id.tv_info);
        ltPhone = (LinearLayout) findViewById(R.id.lt_phone);
        ltEmail = (LinearLayout) findViewById(R.id.lt_email);
        btnBack.setOnClickListener(this);
        ltPhone.setOnClickListener(this);
        ltEmail.setOnClickListener(this);
        // This is the same check the second step makes, so neither screen proceeds without a phone
        // or email to verify.
        vo = App.getInstance().getUserInfo();
        if (vo == null || (TextUtils.isEmpty(vo.getPhone()) && TextUtils.isEmpty(vo.getEmail()))) {
            finish();
        } else {
            tvTitle.setText(R.string.NewLanguage1);
            if (TextUtils.isEmpty(vo.getPhone())) {
                enAbleClick(ltPhone, false);
            } else {
                enAbleClick(ltPhone, true);
            }
            if (TextUtils.isEmpty(vo.getEmail())) {
                enAbleClick(ltEmail, false);
            } else {
                enAbleClick(ltEmail, true);
            }
            // The colour span starts at the first index where the username appears in the
            // formatted text and covers its length. For example, a username of length 3 found at
            // index 8 gets the theme colour on characters 8 to 10.
            String info = String.format(getString(R.string.NewLanguage3), vo.getUsername());
            SpannableStringBuilder builder = new SpannableStringBuilder(info);
            builder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.ColorTheme)), info.indexOf(vo.getUsername()), info.indexOf(vo.getUsername()) + vo.getUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvInfo.setText(builder);
        }
    }

    private void enAbleClick(View view, boolean isEnable) {
        // Disabled views fire no click listeners, so onClick never receives a tap on an option
        // whose contact is empty. Half opacity shows that it is greyed out.
        view.setEnabled(isEnable);
        if (isEnable) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0.5f);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.lt_phone:
                Intent intent = new Intent(this, DeleteAccount2Activity.class);
                // DeleteAccount2Activity reads this extra; there, "email" picks the email path and
                // any other value picks the phone path.
                intent.putExtra("type", "phone");
                startActivity(intent);
                break;
            case R.id.lt_email:
                intent = new Intent(this, DeleteAccount2Activity.class);
                intent.putExtra("type", "email");
                startActivity(intent);
                break;
        }

    }

}
