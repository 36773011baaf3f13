/*
 * Shows the screen where the user types a verification code sent to a new phone number or email,
 * with a 120-second countdown before a resend is allowed. The host activity calls setData once the
 * view exists. That fills in the message text and starts a Handler that ticks once a second. When
 * the count reaches zero, the countdown text turns into a clickable resend link. Button clicks
 * hand the code, or a resend request, to ChangeBindingInfoActivity along with the stored target,
 * area code and type.
 */
package com.tallario.smartlock.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.utils.Utils;

public class InputBindingCodeFragment extends Fragment implements View.OnClickListener {

    public final static String fragment_tag = "input_binding_code";
    private EditText etCode;
    private Button btnNext;
    private TextView tvCountdown;
    private TextView tvSendInfo;
    private String userData;
    private int area_code;
    private String type;
    private final int CODE_BEGIN_COUNTDOWN = 1;
    private int localtime;
    private final int TOATL_TIME = 120;


    /**
     * Each tick lowers localtime by one and reposts itself a second later. Starting from 120, the
     * last tick comes 120 seconds after setData: it shows 0, then at once replaces it with the
     * resend text, makes it clickable and recolours it. Returning false lets Handler's own
     * handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CODE_BEGIN_COUNTDOWN) {
                localtime--;
                tvCountdown.setText(localtime + "");
                if (localtime > 0) {
                    handler.sendEmptyMessageDelayed(CODE_BEGIN_COUNTDOWN, 1000);
                } else {
                    tvCountdown.setText(R.string.NewLanguage41);
                    tvCountdown.setOnClickListener(InputBindingCodeFragment.this);
                    tvCountdown.setTextColor(getResources().getColor(R.color.ColorTheme));
                }
            }
            return false;
        }
    });

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so no countdown message reaches the views after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    public InputBindingCodeFragment(String type) {
        super();
        this.type = type;
    }

    public InputBindingCodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_code, container, false);
        initView(view);
        return view;
    }

    /**
     * Needs onCreateView to have run first, because it writes to the views found there. Resets the
     * count to 120 and removes the click listener so a resend can't be requested while counting.
     * Then it posts the first tick one second out.
     */
    public void setData(String data, int area_code) {
        this.area_code = area_code;
        this.userData = data;
        tvSendInfo.setText(String.format(getString(R.string.NewLanguage34), data));
        localtime = TOATL_TIME;
        tvCountdown.setText("" + localtime);
        tvCountdown.setOnClickListener(null);
        tvCountdown.setTextColor(getResources().getColor(R.color.header));
        handler.sendEmptyMessageDelayed(CODE_BEGIN_COUNTDOWN, 1000);
    }

    private void initView(View view) {
        tvSendInfo = view.findViewById(R.id.tv_send_info);
        etCode = view.findViewById(R.id.et_code);
        btnNext = view.findViewById(R.id.btn_next);
        tvCountdown = view.findViewById(R.id.tv_countdown);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                String code = etCode.getText().toString();
                // An empty code only shows a toast; nothing is sent to the activity.
                if (TextUtils.isEmpty(code)) {
                    App.showToast(getString(R.string.RegisterViewLanguage33));
                    return;
                }
                if (getActivity() instanceof ChangeBindingInfoActivity) {
                    Utils.hideSoftInput(getContext(), etCode);
                    ((ChangeBindingInfoActivity) getActivity()).confirmGetCode(userData, code, type);
                }
                break;
            // Clickable only once the countdown has finished; asks the activity to send a fresh
            // code to the same target with the area code stored by setData.
            case R.id.tv_countdown:
                if (getActivity() instanceof ChangeBindingInfoActivity) {
                    Utils.hideSoftInput(getContext(), etCode);
                    ((ChangeBindingInfoActivity) getActivity()).doGetCode(area_code, userData, type);
                }
                break;

        }
    }
}
