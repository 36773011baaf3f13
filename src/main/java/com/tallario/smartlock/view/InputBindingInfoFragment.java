/*
 * Shows the step where the user enters a new email address or phone number to bind. The type
 * string chooses the form: "email" gives the email form, and any other value gives the phone form
 * with a country-code picker. Tapping the picker opens PhoneCodeActivity. The chosen code comes
 * back as a broadcast, which this fragment's receiver (registered in onCreateView, unregistered in
 * onDestroy) stores in selectCode. On Next the input is checked, and if it passes it goes with
 * selectCode and type to ChangeBindingInfoActivity.doGetCode to request a verification code.
 */
package com.tallario.smartlock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.Utils;

public class InputBindingInfoFragment extends Fragment implements View.OnClickListener {
    private TextView tvPhoneArea;
    private LinearLayout llPhoneArea;
    private EditText etBinding;
    private Button btnNext;
    public final static String fragment_tag = "input_binding_info";
    private String type;
    /**
     * Country dialling code sent with the number; stays 86 until a broadcast supplies another.
     */
    private int selectCode = 86;
    private UserInfo userVo;

    public InputBindingInfoFragment() {

    }

    public InputBindingInfoFragment(String type) {
        super();
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input_binding_info, container, false);
        getActivity().registerReceiver(mReceiver, getFilter());
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    private void initData() {
        // Holds the current account so onClick can reject an entry equal to the address or number
        // already bound.
        userVo = App.getInstance().getUserInfo();
        if ("email".equals(type)) {
            etBinding.setHint(R.string.RegisterViewLanguage9);
            llPhoneArea.setVisibility(View.GONE);
        } else {
            etBinding.setHint(R.string.RegisterViewLanguage10);
            llPhoneArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the "phone_code" extra with -1 as the missing marker, so a broadcast without it leaves
     * selectCode and the label unchanged. With 44, for example, the label reads "+44".
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK".equals(intent.getAction())) {
                int phoneCode = intent.getIntExtra("phone_code", -1);
                if (phoneCode != -1) {
                    selectCode = phoneCode;
                    tvPhoneArea.setText("+" + selectCode);
                }
            }
        }
    };

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_REGISTER_PHONE_CODE_BACK");
        return filter;
    }

    private void initView(View view) {
        tvPhoneArea = view.findViewById(R.id.tv_phone_area);
        llPhoneArea = view.findViewById(R.id.ll_phone_area);
        etBinding = view.findViewById(R.id.et_binding);
        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        llPhoneArea.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_phone_area:
                startActivity(new Intent(getContext(), PhoneCodeActivity.class));
                break;
            case R.id.btn_next:
                // Trimmed before checking, so an entry of only spaces counts as empty.
                String info = etBinding.getText().toString().trim();
                // Checks run in a fixed order and stop at the first failure with a toast: empty,
                // then equal to the currently bound value, then format.
                if ("email".equals(type)) {
                    if (TextUtils.isEmpty(info)) {
                        App.showToast(getString(R.string.RegisterViewLanguage9));
                        return;
                    }
                    if (userVo.getEmail().equals(info)) {
                        App.showToast(getString(R.string.NewLanguage39));
                        return;
                    }
                    if (!Utils.isEmail(info)) {
                        App.showToast(getString(R.string.RegisterViewLanguage12));
                        return;
                    }

                } else {
                    if (TextUtils.isEmpty(info)) {
                        App.showToast(getString(R.string.RegisterViewLanguage10));
                        return;
                    }
                    if (userVo.getPhone().equals(info)) {
                        App.showToast(getString(R.string.NewLanguage40));
                        return;
                    }
                    if (!Utils.isPhone(info)) {
                        App.showToast(getString(R.string.RegisterViewLanguage10));
                        return;
                    }
                }
                // Nothing is sent unless the host is ChangeBindingInfoActivity. The email branch
                // also passes selectCode, which holds whatever code was last set.
                if (getActivity() instanceof ChangeBindingInfoActivity) {
                    Utils.hideSoftInput(getContext(), etBinding);
                    ((ChangeBindingInfoActivity) getActivity()).doGetCode(selectCode, info, type);
                }
                break;
        }
    }
}
