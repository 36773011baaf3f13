/*
 * Lets the user hand a device's call to a friend. onCreate reads the device uid from the intent,
 * then getFriends collects the friend ids from the device's shares and calls getFriendNames.
 * Whether that request succeeds or fails, showFriends fills the list in friendIds order, so row
 * positions and ids line up. A tap calls transfer with the row position, which sends that friend's
 * id and the Base64 text from getTransferInfo, and closes the screen when the server answers
 * "success".
 */
package com.tallario.smartlock.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.model.ShareVo;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfers the call of device "uid" to one of the friends it is shared with. The friend gets a
 * transfer push whose info carries the device orientation and the child device; RESULT_OK tells
 * the live view that the call was handed on.
 */
public class TransferActivity extends BaseActivity {
    /**
     * Holds ids in the order the shares arrived, each once; index i is list row i, which transfer
     * relies on.
     */
    private final List<Long> friendIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String uid;
    /**
     * True while a transfer request is pending, so a second tap cannot start a second request.
     */
    private boolean isTransferring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        uid = getIntent().getStringExtra("uid");
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.LiveViewLanguage21);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ListView lvFriends = findViewById(R.id.lv_friends);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvFriends.setAdapter(adapter);
        // The row position is passed through unchanged, because rows are added in friendIds order.
        lvFriends.setOnItemClickListener((parent, view, position, id) -> transfer(position));
        getFriends();
    }

    /** The device's share rows give the friends; the friend list gives their names. */
    private void getFriends() {
        // bindUntilEvent ties the request to the activity, so it is disposed of when the activity
        // is destroyed.
        WXDoorbellAPI.getAPIInstance().getFriendsByUid(uid, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<ShareVo>, String>() {
            @Override
            public void onSuccess(List<ShareVo> shares) {
                if (shares != null) {
                    for (ShareVo share : shares) {
                        // Duplicate ids are skipped, so two shares to the same friend give one
                        // row.
                        Long friendId = Long.valueOf(share.getFriendId());
                        if (!friendIds.contains(friendId)) {
                            friendIds.add(friendId);
                        }
                    }
                }
                // When no friend remains, the list stays empty and no name request is made.
                if (friendIds.isEmpty()) {
                    App.showToast(getString(R.string.TransferViewLanguage6));
                    return;
                }
                getFriendNames();
            }

            @Override
            public void onFailed(String message) {
                App.showToast(getString(R.string.tips21));
            }
        });
    }

    private void getFriendNames() {
        WXDoorbellAPI.getAPIInstance().getFriendsListByType(0, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
            @Override
            public void onSuccess(List<FriendVo> friends) {
                showFriends(friends);
            }

            @Override
            public void onFailed(String message) {
                // On failure the rows still appear, each labelled with its bare id.
                showFriends(null);
            }
        });
    }

    /** A friend missing from the list is shown by id. */
    private void showFriends(List<FriendVo> friends) {
        // Clearing first means a second call replaces the rows instead of adding to them.
        adapter.clear();
        for (Long friendId : friendIds) {
            String name = String.valueOf(friendId);
            if (friends != null) {
                for (FriendVo friend : friends) {
                    // There is no break, so if several entries match, the last one names the row;
                    // an empty nickname falls back to the account.
                    if (friend.getFriendId() == friendId) {
                        name = TextUtils.isEmpty(friend.getNickName()) ? friend.getAccount() : friend.getNickName();
                    }
                }
            }
            adapter.add(name);
        }
    }

    private void transfer(int position) {
        // Also ignores a position past the id list.
        if (isTransferring || position >= friendIds.size()) {
            return;
        }
        isTransferring = true;
        WXDoorbellAPI.getAPIInstance().transferCall(uid, friendIds.get(position), getTransferInfo(), bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                // Cleared before the result is checked, so after a failure the user can tap again.
                isTransferring = false;
                // Any other answer, null included, counts as failure, and the screen stays open.
                if ("success".equals(result)) {
                    App.showToast(getString(R.string.screens_transfer_done));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    App.showToast(getString(R.string.screens_transfer_failed));
                }
            }
        });
    }

    /**
     * Base64 of {"orientation":o,"device":"{\"name\":n,\"id\":i}"}, the form that PushInfo and
     * EventInfo.getFireflyDeviceInfo read on the friend's side; "device" only for a child device.
     */
    private String getTransferInfo() {
        JSONObject info = new JSONObject();
        // JSONObject.put can throw JSONException; it is swallowed, and whatever was already put is
        // still encoded.
        try {
            info.put("orientation", getIntent().getIntExtra("orientation", 0));
            // -1 is the "no child device" marker, so "device" is left out.
            int childId = getIntent().getIntExtra("child_id", -1);
            if (childId != -1) {
                JSONObject device = new JSONObject();
                device.put("name", getIntent().getStringExtra("child_name"));
                device.put("id", childId);
                // "device" is stored as JSON text, not as an object, so its quotes appear escaped
                // inside info.
                info.put("device", device.toString());
            }
        } catch (Exception ignore) {
        }
        // Example: orientation 1 and child 5 named "Gate" encode
        // {"orientation":1,"device":"{\"name\":\"Gate\",\"id\":5}"}. NO_WRAP keeps the Base64 on
        // one line.
        return Base64.encodeToString(info.toString().getBytes(), Base64.NO_WRAP);
    }
}
