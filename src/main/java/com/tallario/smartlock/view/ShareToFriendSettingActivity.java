/*
 * Lets a user choose which friends may use a device, and with which permissions and time window,
 * either creating a new share group or editing an existing one, then sends the group to the
 * server. initView builds the working ShareGroupVo from the intent according to the entrance mode,
 * and initData loads the friend list into the adapter. Row checkboxes, the permission screen and
 * the time screen all edit that same ShareGroupVo in place. Saving calls the add or modify API
 * with it, sets change flags on MyShareActivity and DeviceFragment, and finishes with RESULT_OK on
 * success.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.utils.LogUtils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class Provide The Function Of Share Device To Friends UI
 */
public class ShareToFriendSettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ltShareTime;
    private LinearLayout ltShareRights;
    private ListView lvFriends;
    private Button btnBack;
    private TextView tvSave;
    private TextView tvTitle;
    private SwipeRefreshLayout srl;
    private TextView tvShareTime;
    private TextView tvShareRihgts;
    /**
     * Renders friendVos and toggles each friend's id in shareGroupVo's friend id list.
     */
    private FriendsAdapter adapter;
    /**
     * Replaced as a whole by each successful load; the adapter, the group-name builder and the
     * preselection all read the current list.
     */
    private List<FriendVo> friendVos = new ArrayList<>();
    /**
     * Working model that every control on this screen edits and that is sent unchanged on save;
     * null only when initView could not build one.
     */
    private ShareGroupVo shareGroupVo;
    /**
     * Replaced by each showWaitDialog call; dismissed when a save reply arrives or the activity is
     * destroyed.
     */
    private AlertDialog waitDialog;
    private String TAG = "ShareToFriendSetting>>";
    // Use This Integer To Identify Share A Device Or Modify Share Group Info
    private int entrance = -1;
    /**
     * Request codes that let onActivityResult tell the permission screen's reply from the time
     * screen's.
     */
    private static final int REQUEST_CODE_SHARE_RIGHTS = 0;
    private static final int REQUEST_CODE_SHARE_TIME = 1;
    /**
     * Values the caller passes as the "entrance" extra; any other value leaves shareGroupVo null
     * and closes the screen.
     */
    public static final int ENTRANCE_ADD_SHARE = 0;
    public static final int ENTRANCE_MODIFY_SHARE = 1;
    // Device
    private BaseDevice device;
    // Friend passed in to be preselected in the share group, -100 when none
    private long friendId = -100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_friend_setting);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        // initView may call finish and leave the views unset, so wiring events and loading data
        // are skipped when no share group was built.
        initView();
        if (shareGroupVo == null) {
            return;
        }
        initEvent();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super so the wait dialog does not outlive its window if a save is still
        // pending.
        dismissWaitDialog();
        super.onDestroy();
    }

    private void initView() {
        entrance = getIntent().getIntExtra("entrance",-1);
        // Add mode builds a fresh group for the passed device, with addOtherPermission's defaults
        // and the device's uid. Modify mode edits the passed group and looks its device up by uid,
        // so device can be null there and the title is then left unset.
        if (entrance == ShareToFriendSettingActivity.ENTRANCE_ADD_SHARE) {
            device = (BaseDevice) getIntent().getSerializableExtra("device");
            shareGroupVo = new ShareGroupVo();
            shareGroupVo.addOtherPermission();
            shareGroupVo.setUid(device.getUid());
            friendId = getIntent().getLongExtra("friendId", -100);
        }else if (entrance == ShareToFriendSettingActivity.ENTRANCE_MODIFY_SHARE) {
            shareGroupVo = (ShareGroupVo) getIntent().getSerializableExtra("ShareGroupVo");
            if (shareGroupVo == null) {
                finish();
                return;
            }
            device = App.getDeviceByUid(shareGroupVo.getUid());
        }
        // Reached with a null group when the entrance extra matched neither mode.
        if (shareGroupVo == null) {
            App.showToast(getString(R.string.SetgingViewLanguage24));
            finish();
            return;
        }
        tvTitle = findViewById(R.id.tv_title);
        btnBack = findViewById(R.id.btn_back);
        ltShareTime = findViewById(R.id.lt_share_time);
        ltShareRights = findViewById(R.id.lt_share_permissions);
        lvFriends = findViewById(R.id.lv_friends);
        tvSave = findViewById(R.id.tv_confirm);
        srl = findViewById(R.id.srl);
        tvShareTime = findViewById(R.id.tv_share_time);
        tvShareRihgts = findViewById(R.id.tv_share_rights);

        // The labels are filled from the group, so a modified share opens showing its saved
        // permissions and time.
        tvShareRihgts.setText(getPermissionString(shareGroupVo.getPermissions()));
        tvShareTime.setText(getDisplayTimeString());
        tvSave.setText(R.string.ModifyDevNameLanguage5);

        adapter = new FriendsAdapter();
        lvFriends.setAdapter(adapter);
        if (device != null) {
            tvTitle.setText(device.getName());
        }
    }

    private void initData() {
        srl.setRefreshing(true);
        // Add mode asks for the friends this device can be shared with, keyed by the group's uid.
        // Both requests are bound to DESTROY so replies stop once the activity ends, and each
        // reply clears the refresh spinner.
        if (entrance == ShareToFriendSettingActivity.ENTRANCE_ADD_SHARE) {
            WXDoorbellAPI.getAPIInstance().getShareAbleFriendsList(shareGroupVo.getUid(), bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
                @Override
                public void onSuccess(List<FriendVo> mList) {
                    srl.setRefreshing(false);
                    if (mList!=null) {
                        friendVos = mList;
                        // Preselect the friend passed in, once
                        if (friendId != -100) {
                            addShareFriendId(friendId);
                            friendId = -100;
                        }
                        adapter.notifyDataSetChanged();
                        // An empty list still replaces the old one and is reported with a toast; a
                        // null list leaves the old one shown.
                        if (friendVos.size() == 0) {
                            App.showToast(getString(R.string.ShareSettingViewLanguage19));
                        }
                    }
                }

                @Override
                public void onFailed(String errorMsg) {
                    srl.setRefreshing(false);
                    App.showToast(getString(R.string.tips21));
                }
            });
        }else {
            // Modify mode lists friends of type 0 without preselecting anyone; current members
            // still show as checked because the adapter checks each row against the group's ids.
            WXDoorbellAPI.getAPIInstance().getFriendsListByType(0, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
                @Override
                public void onSuccess(List<FriendVo> list) {
                    srl.setRefreshing(false);
                    if (list!=null) {
                        friendVos = list;
                        adapter.notifyDataSetChanged();
                        if (friendVos.size() == 0) {
                            App.showToast(getString(R.string.ShareSettingViewLanguage19));
                        }
                    }
                }

                @Override
                public void onFailed(String errorMsg) {
                    srl.setRefreshing(false);
                    App.showToast(getString(R.string.tips21));
                }
            });
        }
    }

    /**
     * Times are minutes from midnight. Equal start and end, or a span of exactly 1440 minutes,
     * show the all-day label. An end after the start shows a plain range, e.g. 540 and 1080 give
     * "09:00 - 18:00". An end before the start adds the ShareSettingViewLanguage8 text in
     * parentheses, e.g. 1320 and 360 give "22:00 - 06:00(" plus that text plus ")".
     */
    private String getDisplayTimeString() {
        String str;
        if (shareGroupVo.getStartTime() == shareGroupVo.getEndTime() || shareGroupVo.getEndTime() - shareGroupVo.getStartTime() == 1440) {
            str = getString(R.string.ShareSettingViewLanguage16);
        } else {
            if (shareGroupVo.getEndTime() > shareGroupVo.getStartTime()) {
                str = longConvertToString(shareGroupVo.getStartTime()) + " - " + longConvertToString(shareGroupVo.getEndTime());
            }else {
                str = longConvertToString(shareGroupVo.getStartTime()) + " - " + longConvertToString(shareGroupVo.getEndTime()) + "(" + getString(R.string.ShareSettingViewLanguage8) + ")";
            }
        }
        return str;
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        ltShareRights.setOnClickListener(this);
        ltShareTime.setOnClickListener(this);
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LogUtils.d(TAG,"onItemClick: " + i);

            }
        });
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the list; the ids already selected in shareGroupVo survive the reload,
                // and the adapter re-checks rows from them.
                initData();
            }
        });
    }

    /**
     * Splits minutes into hours and minutes, each zero-padded to two digits, e.g. 75 gives "01:15"
     * and 1439 gives "23:59".
     */
    private String longConvertToString(long time) {
        String result;
        result = String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60);
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back :
                finish();
                break;
            case R.id.tv_confirm:
                //Entrance Define This Page For Modify Share Group Or Add A Share Group
                checkEntrance();
                break;
            case R.id.lt_share_permissions:
                // The current permissions go along so the permission screen starts from them; its
                // reply arrives in onActivityResult under REQUEST_CODE_SHARE_RIGHTS.
                Intent intent = new Intent(this, SharePermissionsActivity.class);
                intent.putExtra("permission", (Serializable) shareGroupVo.getPermissions());
                startActivityForResult(intent,REQUEST_CODE_SHARE_RIGHTS);
                break;
            case R.id.lt_share_time:
                // Start and end minutes go along so the time screen opens on the current window.
                Intent mShareTimeIntent = new Intent(this, ShareTimeActivity.class);
                mShareTimeIntent.putExtra("startTime",shareGroupVo.getStartTime());
                mShareTimeIntent.putExtra("endTime",shareGroupVo.getEndTime());
                startActivityForResult(mShareTimeIntent,REQUEST_CODE_SHARE_TIME);
                break;
            default:
                break;
        }
    }

    /**
     * A save needs at least one selected friend. The reply is a plain string: "success" flags both
     * share screens, closes with RESULT_OK; "Sharing upper limit" gets its own toast; any other
     * text counts as failure and leaves the screen open to try again. The wait dialog is dismissed
     * before any of these branches.
     */
    private void checkEntrance() {
        if (shareGroupVo.getFriendId().size() == 0) {
            App.showToast(getString(R.string.ShareSettingViewLanguage14));
            return;
        }
        showWaitDialog();
        switch (entrance) {
            case ShareToFriendSettingActivity.ENTRANCE_ADD_SHARE:
                // Only a new group gets a name, built from the selected friends; a modified group
                // keeps the name it came with.
                shareGroupVo.setGroupName(getGroupName());
                WXDoorbellAPI.getAPIInstance().shareDeviceToFriends(shareGroupVo, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        dismissWaitDialog();
                        if ("success".equals(result)) {
                            // Static flags set on the other screens to report that share data
                            // changed.
                            MyShareActivity.isDataChanged = true;
                            DeviceFragment.isDeviceDataChanged = true;
                            App.showToast(getString(R.string.ShareSettingViewLanguage11));
                            setResult(RESULT_OK);
                            finish();
                        }else if ("Sharing upper limit".equals(result)) {
                            App.showToast(getString(R.string.ShareSettingViewLanguage15));
                        }else {
                            App.showToast(getString(R.string.ShareSettingViewLanguage12));
                        }
                    }
                });
                break;
            case ShareToFriendSettingActivity.ENTRANCE_MODIFY_SHARE:
                LogUtils.d(TAG,"checkEntrance: " + shareGroupVo.getGroupName());
                WXDoorbellAPI.getAPIInstance().modifyShareGroupInfo(shareGroupVo, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        dismissWaitDialog();
                        if ("success".equals(result)) {
                            MyShareActivity.isDataChanged = true;
                            DeviceFragment.isDeviceDataChanged = true;
                            App.showToast(getString(R.string.ShareSettingViewLanguage9));
                            setResult(RESULT_OK);
                            finish();
                        }else if ("Sharing upper limit".equals(result)) {
                            App.showToast(getString(R.string.ShareSettingViewLanguage15));
                        }else {
                            App.showToast(getString(R.string.ShareSettingViewLanguage10));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * A new dialog is built on each call. setContentView comes after show because AlertDialog
     * installs its own layout when first shown, which would replace content set earlier. Touches
     * outside do not close it.
     */
    private void showWaitDialog() {
        waitDialog = new AlertDialog.Builder(this,R.style.StyleUnDimDialog).create();
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal,null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(mView);
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Joins the names of selected friends with commas, in the order of the selected ids. The first
     * name written is always the nickname; later ones fall back to the account when the nickname
     * is empty. An empty first nickname leaves the builder empty, so the next match is again
     * treated as first. Example: ids [3, 7], friend 3 nicknamed n1, friend 7 with no nickname and
     * account a7, give "n1,a7". Ids absent from friendVos are skipped; no match gives "".
     */
    private String getGroupName() {
        StringBuilder sb = new StringBuilder("");
        String mStr;
        for (int i = 0;i < shareGroupVo.getFriendId().size();i++) {
            for (int j = 0;j < friendVos.size();j++) {
                if (shareGroupVo.getFriendId().get(i) == friendVos.get(j).getFriendId()) {
                    if (TextUtils.isEmpty(sb.toString())) {
                        sb.append(friendVos.get(j).getNickName());
                    } else {
                        if (TextUtils.isEmpty(friendVos.get(j).getNickName())) {
                            sb.append(",").append(friendVos.get(j).getAccount());
                        } else {
                            sb.append(",").append(friendVos.get(j).getNickName());
                        }
                    }
                }
            }
        }
        mStr = sb.toString();
        return mStr;
    }

    /**
     * Adds the id only if that friend is among the loaded friendVos and the id is not already in
     * the group, so preselecting an id the server did not return, or the same id twice, changes
     * nothing.
     */
    private void addShareFriendId(long friendID) {
        boolean isAdd = false;
        List<Long> frdArray = shareGroupVo.getFriendId();
        boolean isFriend = false;
        for (int i = 0;i < friendVos.size();i++) {
            if (friendId == friendVos.get(i).getFriendId()) {
                isFriend = true;
            }
        }
        if (!isFriend) {
            return;
        }
        for (int i = 0;i < frdArray.size();i++) {
            if (frdArray.get(i) == friendID) {
                isAdd = true;
            }
        }
        if (!isAdd) {
            frdArray.add(friendID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null permission list in the reply clears the label but keeps the group's previous
        // permissions.
        if (requestCode == REQUEST_CODE_SHARE_RIGHTS) {
            if (resultCode == RESULT_OK) {
                String permissionStr = "";
                List<String> permissions = (List<String>) data.getSerializableExtra("permission");
                Log.d(TAG, "onActivityResult: " + new Gson().toJson(permissions));
                if (permissions != null) {
                    shareGroupVo.setPermissions(permissions);
                    permissionStr = getPermissionString(permissions);
                }
                tvShareRihgts.setText(permissionStr);
            }
        } else if (requestCode == REQUEST_CODE_SHARE_TIME) {
            if (resultCode == RESULT_OK) {
                // Missing extras default to 0, and a window of 0 to 0 is shown with the all-day
                // label by getDisplayTimeString.
                long  startTime = data.getLongExtra("startTime",0);
                long  endTime = data.getLongExtra("endTime",0);
                shareGroupVo.setStartTime(startTime);
                shareGroupVo.setEndTime(endTime);
                tvShareTime.setText(getDisplayTimeString());
            }
        }
    }

    /**
     * Looks for each known key as a substring of the list's toString text and appends its label
     * plus a space, in a fixed order whatever the list order. Example: ["Alarm_push", "See_video"]
     * gives the See_video label, a space, the Alarm_push label, a space. An empty list gives "".
     */
    private String getPermissionString(List<String> permissions) {
        String permissionsStr = "";
        StringBuilder sBuilder = new StringBuilder(permissionsStr);
        String mStr;
        if (permissions.toString().contains("See_video")) {
            sBuilder.append(getString(R.string.See_video)).append(" ");
        } 
        if (permissions.toString().contains("Replay_theater")) {
            sBuilder.append(getString(R.string.Replay_theater)).append(" ");
        } 
        if (permissions.toString().contains("Video_intercom")) {
            sBuilder.append(getString(R.string.Video_intercom)).append(" ");
        } 
        if (permissions.toString().contains("Alarm_push")) {
            sBuilder.append(getString(R.string.Alarm_push)).append(" ");
        }
        mStr = sBuilder.toString();
        return mStr;
    }

    /**
     * Later checks override earlier ones, so a non-empty mail wins over a phone, and a phone over
     * the account; with both phone and mail set, the mail is returned.
     */
    private String getAccount(FriendVo friendVo) {
        String account = friendVo.getAccount();
        if (!TextUtils.isEmpty(friendVo.getPhone())) {
            account = friendVo.getPhone();
        }
        if (!TextUtils.isEmpty(friendVo.getMail())) {
            account = friendVo.getMail();
        }
        return account;
    }

    /**
     * Row checkboxes read and edit shareGroupVo's friend ids directly, so each bind takes the
     * checked state from the group rather than from a recycled view.
     */
    private class FriendsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friendVos.size();
        }

        @Override
        public Object getItem(int i) {
            return friendVos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled through the view tag holding the ViewHolder; the new holder is
            // discarded when a recycled view is reused.
            ViewHolder holder = new ViewHolder();
            if (view == null) {
                view = View.inflate(ShareToFriendSettingActivity.this,R.layout.item_activity_share_to_friend_setting_friends,null);
                holder.tvNickName = view.findViewById(R.id.tv_nickname);
                holder.tvAccount = view.findViewById(R.id.tv_account);
                holder.cbShare = view.findViewById(R.id.cb_share);
                holder.ivHead = view.findViewById(R.id.iv_head);
                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }
            // The position is tagged before setChecked, so a listener left from an earlier binding
            // that fires during setChecked works on this row's friend; because the new state
            // equals that friend's current membership, the call leaves membership as it is.
            holder.cbShare.setTag(i);
            holder.cbShare.setChecked(shareGroupVo.getFriendId().contains(friendVos.get(i).getFriendId()));
            holder.tvNickName.setText(friendVos.get(i).getNickName());
            holder.tvAccount.setText(getAccount(friendVos.get(i)));
            // CheckBox Listener
            holder.cbShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    removeOrAddFriend(compoundButton, b);
                }
            });
            // The avatar is cropped to a circle; the default friend icon shows while loading and
            // when loading fails.
            Glide.with(ShareToFriendSettingActivity.this)
                    .load(friendVos.get(i).getAvatar())
                    .apply(RequestOptions
                            .bitmapTransform(new CircleCrop())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(R.mipmap.ic_is_friend)
                            .error(R.mipmap.ic_is_friend))
                    .into(holder.ivHead);
            // Clicking anywhere on the row clicks its checkbox, which toggles it and runs the
            // listener above; the row's tag is its ViewHolder.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.cbShare.performClick();
                }
            });
            return view;
        }

        /**
         * Syncs the id list with the checkbox of the row whose position is in its tag. Unchecking
         * removes matching entries; checking keeps the first match, removes later matches it
         * meets, and appends the id when none was found. Example: ids [5] and checking friend 9
         * give [5, 9]; unchecking 5 then gives [9]. The list is redrawn afterwards.
         */
        private void removeOrAddFriend(CompoundButton compoundButton, boolean b) {
            int index = (int) compoundButton.getTag();
            List<Long> shareFriends = shareGroupVo.getFriendId();
            long friendId = friendVos.get(index).getFriendId();
            boolean hasDistinct = false;
            for (int i = 0;i < shareFriends.size();i++) {
                if (shareFriends.get(i) == friendId) {
                    if (!b) {
                        shareFriends.remove(i);
                    } else {
                        if (hasDistinct) {
                            shareFriends.remove(i);
                        }
                        hasDistinct = true;
                    }
                }
            }
            if (b) {
                if (!hasDistinct) {
                    shareFriends.add(friendId);
                }
            }
            adapter.notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView tvNickName, tvAccount;
            private CheckBox cbShare;
            private ImageView ivHead;
        }
    }
}
