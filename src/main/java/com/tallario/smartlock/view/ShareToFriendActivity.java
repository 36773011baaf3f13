/*
 * Shows the names of the user's own devices, loaded from the cloud on opening and on each
 * swipe-refresh, and opens ShareToFriendSettingActivity with the tapped device to add a share. On
 * every successful load, devices and the adapter are cleared and refilled in the same order, so a
 * row position indexes both. A RESULT_OK from the settings screen ends this screen with RESULT_OK
 * as well.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.DeviceInfo;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the user's own devices to share, then opens ShareToFriendSettingActivity for it,
 * with the friend of the "friendId" extra preselected when there is one.
 */
public class ShareToFriendActivity extends BaseActivity {
    private static final int REQUEST_CODE_SHARE = 0;
    private final List<MainDeviceInfo> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private SwipeRefreshLayout srl;
    /**
     * Friend to preselect; -100 when the extra is absent, and passed on unchanged either way.
     */
    private long friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_friend);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        friendId = getIntent().getLongExtra("friendId", -100);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_share_pick_device);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ListView lvDevices = findViewById(R.id.lv_devices);
        // Starts from an empty mutable ArrayList, since ArrayAdapter.clear and add need a list
        // that can change.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvDevices.setAdapter(adapter);
        lvDevices.setOnItemClickListener((parent, view, position, id) -> share(position));
        srl = findViewById(R.id.srl);
        srl.setOnRefreshListener(this::getDevices);
        getDevices();
    }

    private void getDevices() {
        srl.setRefreshing(true);
        // Binding to DESTROY drops the callback once the activity is destroyed, so it never
        // touches views that are gone.
        WXDoorbellAPI.getAPIInstance().getDeviceAndShareList(bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<DeviceInfo, String>() {
            @Override
            public void onSuccess(DeviceInfo result) {
                srl.setRefreshing(false);
                // Both lists are cleared before the refill, so a refresh does not duplicate rows.
                devices.clear();
                adapter.clear();
                // Only own devices can be shared; devices shared with the user are left out.
                if (result != null && result.getMainList() != null) {
                    devices.addAll(result.getMainList());
                }
                for (MainDeviceInfo device : devices) {
                    adapter.add(device.getName());
                }
                if (devices.isEmpty()) {
                    App.showToast(getString(R.string.screens_share_no_device));
                }
            }

            @Override
            public void onFailed(String message) {
                srl.setRefreshing(false);
                // On failure the list already shown stays as it is and only a generic toast
                // appears.
                App.showToast(getString(R.string.tips21));
            }
        });
    }

    private void share(int position) {
        // A tap during a refresh that shrank the list can carry a stale position, so rows past the
        // end are ignored.
        if (position >= devices.size()) {
            return;
        }
        Intent intent = new Intent(this, ShareToFriendSettingActivity.class);
        intent.putExtra("entrance", ShareToFriendSettingActivity.ENTRANCE_ADD_SHARE);
        // The settings screen gets the device object itself as a Serializable extra, with
        // ENTRANCE_ADD_SHARE marking this as a new share.
        intent.putExtra("device", devices.get(position));
        intent.putExtra("friendId", friendId);
        startActivityForResult(intent, REQUEST_CODE_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved share ends the choice and tells the caller.
        if (requestCode == REQUEST_CODE_SHARE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
