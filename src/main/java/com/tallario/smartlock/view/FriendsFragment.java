/*
 * Shows the signed-in user's friend entries in a pull-to-refresh list whose rows can be swiped
 * sideways to reveal action buttons. A refresh sends three requests one after another, for types
 * 1, 2 and then 0. Each non-null response replaces that type's cached rows in the local friends
 * database. After the last step the display list is read back from the database. The isGetData
 * flag keeps refreshes from overlapping. A broadcast receiver, the row dialogs and the row buttons
 * all lead to rename, accept, delete or share calls, and each successful change starts a fresh
 * refresh. The fields lastPoistion and scrollView track the one row whose buttons are currently
 * revealed.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.room.friends.FriendsDB;
import com.tallario.smartlock.room.friends.FriendsEntity;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup happens in onCreateView, where the receiver is registered, the views are bound and
 * isCreate is set. The first load waits for setUserVisibleHint to report the page as visible.
 */
public class FriendsFragment extends RxFragment implements View.OnClickListener {

    private TextView tvTitle;
    private LinearLayout activityFriends;
    private ImageView btAdd;
    private ListView lvFriends;
    /**
     * Horizontal scroller of the row touched most recently. Closing it on list scroll, row click
     * or hide keeps at most one row open.
     */
    private HorizontalScrollView scrollView;
    /**
     * True only between registration in onCreateView and unregistration in onDestroyView, so the
     * receiver is never unregistered twice.
     */
    private boolean isRegister = false;
    private FriendsAdapter adapter;
    /**
     * Backing list for the adapter and the target of every position index. After the final fetch
     * it is replaced with a new list from the database rather than changed in place.
     */
    private List<FriendsEntity> friendVos = new ArrayList<>();
    /**
     * Adapter position of the row whose buttons are revealed, or -1 when no row is open.
     */
    private int lastPoistion = -1;
    /**
     * Set only in setUserVisibleHint. While false, showToast drops every message, so no toast
     * appears until the page has been shown.
     */
    private boolean isInterfaceCanView = false;
    private SwipeRefreshLayout srl;
    /**
     * Width of the root layout, measured after the first layout pass. It stays 0 until then, and
     * getView falls back to the screen width.
     */
    private int layoutWidth = 0;
    /**
     * True from onCreateView until onDestroy. setUserVisibleHint returns early while it is false,
     * because initData touches srl, which exists only once the view is built.
     */
    private boolean isCreate = false;
    /**
     * Refresh-in-progress guard. initData sets it, and it is cleared on any failure or when the
     * final type-0 request succeeds. A refresh asked for while one is running is dropped, not
     * queued.
     */
    private boolean isGetData = false;
    /**
     * The "message" extra is checked before the action. An "invalid token" message logs out
     * whatever the action is. An empty action only shows the generic error toast. The
     * friends-changed action starts a refresh.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String msg = intent.getStringExtra("message");
            if (!TextUtils.isEmpty(msg) && msg.equals("invalid token")) {
                App.getInstance().logout(getActivity(), getString(R.string.LoginViewLanguage9));
                return;
            }
            if (TextUtils.isEmpty(action)) {
                showToast(getString(R.string.tips21));
                return;
            }
            if ("com.tallario.smartlock.api.ACTION_FRIENDS_LIST_CHANGED".equals(action)) {
                initData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_friends, container, false);
        // Registered once per view creation and balanced by the unregister in onDestroyView, so a
        // recreated view registers again without leaking.
        getActivity().registerReceiver(receiver, getFilter());
        isRegister = true;
        initView(rootView);
        initEvents();
        isCreate = true;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView(View rootView) {
        tvTitle = rootView.findViewById(R.id.tv_title);
        activityFriends = rootView.findViewById(R.id.activity_friends);
        btAdd = rootView.findViewById(R.id.bt_add);
        lvFriends = rootView.findViewById(R.id.lv_friends);
        srl = rootView.findViewById(R.id.srl);
        adapter = new FriendsAdapter();
        lvFriends.setDividerHeight(0);
        lvFriends.setAdapter(adapter);
        tvTitle.setText(R.string.MyViewLanguage3);
        // Pull-to-refresh goes through initData. If a refresh is already running the call returns
        // at once and the spinner is left to the running chain.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        lvFriends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires on every movement of the list, so any scroll snaps the open row
                // shut and forgets it.
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, 0);
                    lastPoistion = -1;
                }
            }
        });

        // post runs after the pending layout pass, so getWidth returns the measured width instead
        // of 0.
        activityFriends.post(new Runnable() {
            @Override
            public void run() {
                layoutWidth = activityFriends.getWidth();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isRegister) {
            getActivity().unregisterReceiver(receiver);
            isRegister = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isCreate = false;
    }

    /**
     * Builds the long-click style action sheet for one row, with labels chosen by the row's type.
     * Type 0 shows the first option, delete and share. Type 1 and unknown types show only delete.
     * Type 2 shows the first option and delete, each with its own labels.
     */
    private void showOperatingDialog(int position) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.StyleDimDialog).create();
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_friends_long_click, null);
        TextView voiceDose = contentView.findViewById(R.id.tv_op1);
        TextView tvDelete = contentView.findViewById(R.id.tv_delete);
        TextView tvShare = contentView.findViewById(R.id.tv_share);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        // The type and position are captured when the dialog opens. If friendVos is replaced while
        // the dialog is open, position indexes into the new list.
        int type = friendVos.get(position).getType();
        switch (type) {
            case 0:
                tvShare.setVisibility(View.VISIBLE);
                voiceDose.setText(getString(R.string.FriendManagerViewLanguage10));
                tvDelete.setText(getString(R.string.ShareManagerLanguage2));
                break;
            case 1:
                tvShare.setVisibility(View.GONE);
                voiceDose.setVisibility(View.GONE);
                tvDelete.setText(getString(R.string.ShareManagerLanguage2));
                break;
            case 2:
                tvShare.setVisibility(View.GONE);
                voiceDose.setText(getString(R.string.FriendManagerViewLanguage16));
                tvDelete.setText(getString(R.string.FriendManagerViewLanguage17));
                break;
            default:
                tvShare.setVisibility(View.GONE);
                voiceDose.setVisibility(View.GONE);
                tvDelete.setText(getString(R.string.ShareManagerLanguage2));
                break;
        }

        //修改备注
        voiceDose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The first option means rename for type 0 and accept for type 2. Type 1 does
                // nothing, since that option is hidden for it.
                switch (type) {
                    case 0:

                        showRenameDialog(position, getNickName(friendVos.get(position)));
                        break;
                    case 1:
                        break;
                    case 2:
                        agreeAddFriend(friendVos.get(position).getFriendId());
                        break;
                    default:
                        break;
                }
            }
        });

        //删除好友
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // hasDialog is true here, so a type 0 delete first asks for confirmation, while
                // other types are sent straight away.
                deleteListByType(type, friendVos.get(position).getId(), true);
            }
        });

        //将设备分享给好友
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                doShareOperate(position);
            }
        });

        //取消操作
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        // The dialog is shown before setContentView, so the custom layout replaces the
        // AlertDialog's default content. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard
        // work for input fields inside the custom view.
        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        alertDialog.setContentView(contentView);
    }

    private void agreeAddFriend(long friendId) {

        // Bound until DESTROY, so no callback reaches this fragment after it has been destroyed.
        WXDoorbellAPI.getAPIInstance().agreeAddFriend(friendId, bindUntilEvent(FragmentEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                doOnDataChanged(result);
            }
        });
    }

    /**
     * Shared handler for simple "success"/other results. On success the whole list is refetched.
     * On failure the refresh guard and spinner are reset as well, in case a chain was running.
     */
    private void doOnDataChanged(String result) {
        if ("success".equals(result)) {
            initData();
        } else {
            isGetData = false;
            srl.setRefreshing(false);
            showToast(getString(R.string.tips21));
        }
    }

    private void doShareOperate(int position) {
        Intent intent = new Intent(getContext(), ShareToFriendActivity.class);
        // Sharing and accepting use getFriendId, while rename and delete use getId. The entity
        // carries both identifiers.
        intent.putExtra("friendId", friendVos.get(position).getFriendId());
        getActivity().startActivity(intent);
    }

    private void initEvents() {
        btAdd.setOnClickListener(FriendsFragment.this);
    }

    /**
     * First step of the refresh chain. The spinner and guard are set here, and each step's
     * onSuccess calls the next step. Any onFailed ends the chain and leaves friendVos as it was.
     */
    private void initData() {
        if (isGetData) {
            return;
        }
        srl.setRefreshing(true);
        isGetData = true;
        WXDoorbellAPI.getAPIInstance().getFriendsListByType(
                1,
                bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
                    @Override
                    public void onSuccess(List<FriendVo> objo) {
                        if (objo != null) {
                            // Delete-then-insert swaps in this type's cached rows for the current
                            // login and service. A null response leaves the old cached rows in
                            // place but still goes on to the next step.
                            FriendsDB.getInstance().friendsDao().deleteByUserIdAndType(LoginActivity.getLoginId(), NetApi.getServiceId(), 1);
                            List<FriendsEntity> list = new ArrayList<>();
                            for (int i = 0; i < objo.size(); i++) {
                                FriendsEntity friendsEntity = objo.get(i).getFriendsEntity(i);
                                list.add(friendsEntity);
                            }
                            FriendsDB.getInstance().friendsDao().insert(list);
                        }
                        getOtherFriendsList();
                    }

                    @Override
                    public void onFailed(String msg) {
                        // A failure here skips the type 2 and type 0 requests, so the database
                        // keeps only the type 1 rows already written.
                        isGetData = false;
                        srl.setRefreshing(false);
                        showToast(getString(R.string.tips21));
                    }
                }
        );
    }

    private void getOtherFriendsList() {
        WXDoorbellAPI.getAPIInstance().getFriendsListByType(
                2,
                bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
                    @Override
                    public void onSuccess(List<FriendVo> objo) {
                        if (objo != null) {
                            FriendsDB.getInstance().friendsDao().deleteByUserIdAndType(LoginActivity.getLoginId(), NetApi.getServiceId(), 2);
                            List<FriendsEntity> list = new ArrayList<>();
                            for (int i = 0; i < objo.size(); i++) {
                                FriendsEntity friendsEntity = objo.get(i).getFriendsEntity(i);
                                list.add(friendsEntity);
                            }
                            FriendsDB.getInstance().friendsDao().insert(list);
                        }
                        getBothFriendsList();
                    }

                    @Override
                    public void onFailed(String msg) {
                        isGetData = false;
                        srl.setRefreshing(false);
                        showToast(getString(R.string.tips21));
                    }
                }
        );
    }

    /**
     * Last step of the chain. Only here does the list shown on screen change.
     */
    private void getBothFriendsList() {
        WXDoorbellAPI.getAPIInstance().getFriendsListByType(
                0,
                bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<List<FriendVo>, String>() {
                    @Override
                    public void onSuccess(List<FriendVo> objo) {
                        // The guard and spinner are cleared before the database work, so a refresh
                        // can start again even if the response is null.
                        isGetData = false;
                        srl.setRefreshing(false);
                        if (objo != null) {
                            FriendsDB.getInstance().friendsDao().deleteByUserIdAndType(LoginActivity.getLoginId(), NetApi.getServiceId(), 0);
                            List<FriendsEntity> list = new ArrayList<>();
                            for (int i = 0; i < objo.size(); i++) {
                                FriendsEntity friendsEntity = objo.get(i).getFriendsEntity(i);
                                list.add(friendsEntity);
                            }
                            FriendsDB.getInstance().friendsDao().insert(list);
                            // Rows are read back from the database rather than from the responses,
                            // so the rows cached by the two earlier steps appear too. With a null
                            // response the list is not reread and the adapter is not notified.
                            friendVos = FriendsDB.getInstance().friendsDao().getMyFriendsListOrderTypeCustomize(LoginActivity.getLoginId(), NetApi.getServiceId(), 1, 2);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        isGetData = false;
                        srl.setRefreshing(false);
                        showToast(getString(R.string.tips21));
                    }
                }
        );
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_FRIENDS_LIST_CHANGED");
        return filter;
    }

    /**
     * Toasts from background callbacks are dropped while the page is hidden.
     */
    private void showToast(String message) {
        if (isInterfaceCanView) {
            App.showToast(message);
        }
    }

    /**
     * The load is lazy. Data is fetched when the page becomes visible with an empty list. For
     * example, a user with no friends triggers a fetch each time the page is shown, while a
     * non-empty list is kept until a refresh.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isCreate) {
            return;
        }
        // Leaving the page closes any open row, so the page never comes back with a row's buttons
        // revealed.
        if (!isVisibleToUser) {
            isInterfaceCanView = false;
            if (scrollView != null) {
                scrollView.smoothScrollTo(0, 0);
                lastPoistion = -1;
            }
        } else {
            isInterfaceCanView = true;
            if (null == friendVos) {
                initData();
            } else {
                if (friendVos.size() == 0) {
                    initData();
                }
            }
        }
    }

    /**
     * Rename dialog built on the shared rename/delete layout with only the rename section shown.
     * The current nickname is used as the hint, so the input starts empty.
     */
    private void showRenameDialog(final int position, String title) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.StyleDimDialog).create();
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        LinearLayout ltRename = contentView.findViewById(R.id.lt_rename);
        LinearLayout ltDelete = contentView.findViewById(R.id.lt_delete);
        Button btnDialogConfirm = contentView.findViewById(R.id.btn_confirm);
        View verticalLayout = contentView.findViewById(R.id.v_layout);
        verticalLayout.setVisibility(View.VISIBLE);
        Button btnDialogCancel = contentView.findViewById(R.id.btn_cancel);
        TextView dialogTitle = contentView.findViewById(R.id.tv_title);
        final EditText etGroupName = contentView.findViewById(R.id.et_group_name);
        ltDelete.setVisibility(View.GONE);
        ltRename.setVisibility(View.VISIBLE);
        btnDialogConfirm.setText(R.string.ConfigViewLanguage1);
        dialogTitle.setText(R.string.FriendManagerViewLanguage22);
        etGroupName.setHint(title);
        etGroupName.setBackgroundResource(R.drawable.bg_edittext_dialog);

        // The cancel listener gets its dialog back from the button's tag.
        btnDialogCancel.setTag(alertDialog);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog tagDialog = (AlertDialog) v.getTag();
                tagDialog.cancel();
            }
        });
        btnDialogConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etGroupName.getText().toString();
                // Checks run in order: empty, then longer than 32 characters, then any change made
                // by Utils.stringFilter2. For example, a 33-character name gets the length toast
                // with 32 put into the format. A name the filter would change is rejected, not
                // cleaned. On any failure the dialog stays open so the user can correct the name.
                if ("".equals(name)) {
                    showToast(FriendsFragment.this.getString(R.string.FriendManagerViewLanguage24));
                    return;
                }
                if (name.length() > 32) {
                    showToast(String.format(FriendsFragment.this.getString(R.string.ModifyDevNameLanguage8), 32));
                    return;
                }
                if (!name.equals(Utils.stringFilter2(name))) {
                    showToast(FriendsFragment.this.getString(R.string.ModifyDevNameLanguage9));
                    return;
                }
                // The entry's getId is sent, and the dialog closes only after validation passes.
                // The result is handled in renameFriends.
                renameFriends(name, friendVos.get(position).getId());
                alertDialog.cancel();
            }
        });

        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        alertDialog.setContentView(contentView);
    }

    /**
     * Reads friendVos on every call, so reassigning that field and then calling
     * notifyDataSetChanged is enough to show new data.
     */
    private class FriendsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friendVos.size();
        }

        @Override
        public Object getItem(int position) {
            return friendVos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on every call but is replaced by the tagged one when a view
            // is recycled.
            ViewHolder holder = new ViewHolder();
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_activity_my_friends, null);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvNickName = convertView.findViewById(R.id.tv_nickname);
                holder.btnDelete = convertView.findViewById(R.id.btn_delete);
                holder.btnShare = convertView.findViewById(R.id.btn_share);
                holder.btnEdit = convertView.findViewById(R.id.btn_edit);
                holder.ltGroup = convertView.findViewById(R.id.lt_group);
                holder.llItem = convertView.findViewById(R.id.ll_item);
                holder.hsvGroup = convertView.findViewById(R.id.hsv_group);
                holder.ivHead = convertView.findViewById(R.id.iv_head);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is stored in the holder because the one shared touch listener looks up
            // its row through the scroller's tag.
            holder.position = position;
            // Each bind snaps the row closed and clears lastPoistion, so rebinding any row forgets
            // which row was open.
            int width = holder.ltGroup.getWidth();
            holder.hsvGroup.smoothScrollTo(0, 0);
            lastPoistion = -1;

            int screenWidth = Utils.getScreenWidthAndHeight(getContext())[0];
            // The content part is widened to fill the visible width, so the buttons to its right
            // start off-screen until swiped in. For example, with a 1080 screen and layoutWidth 0
            // (not yet measured), the width becomes 1080. A freshly inflated view reports width 0,
            // so this always runs on first bind.
            if (width != screenWidth) {
                if (layoutWidth > screenWidth) {
                    holder.ltGroup.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                } else {
                    holder.ltGroup.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                }

            }
            int type = friendVos.get(position).getType();
            // The buttons carry the type in their tags, refreshed on every bind, so their
            // listeners read the current row's type when clicked.
            holder.btnDelete.setTag(type);
            holder.btnShare.setTag(type);
            holder.btnEdit.setTag(type);
            switch (type) {
                case 0:
                    loadBitmap(holder.ivHead, R.mipmap.ic_is_friend, friendVos.get(position).getAvatar());
                    holder.tvName.setText(getNickName(friendVos.get(position)));
                    holder.tvNickName.setText(getAccount(friendVos.get(position)));
                    holder.btnDelete.setText(R.string.ShareManagerLanguage2);
                    holder.btnShare.setText(R.string.MyViewLanguage4);
                    holder.btnShare.setVisibility(View.VISIBLE);
                    holder.btnEdit.setText(R.string.ShareManagerLanguage5);
                    holder.btnEdit.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    loadBitmap(holder.ivHead, R.mipmap.ic_will_be_friend, friendVos.get(position).getAvatar());
                    holder.tvNickName.setText(getAccount(friendVos.get(position)));
                    holder.tvName.setText(R.string.FriendManagerViewLanguage21);
                    holder.btnDelete.setText(R.string.ShareManagerLanguage2);
                    holder.btnEdit.setVisibility(View.GONE);
                    holder.btnShare.setVisibility(View.GONE);
                    break;
                default:
                    loadBitmap(holder.ivHead, R.mipmap.ic_will_be_friend, friendVos.get(position).getAvatar());
                    holder.tvNickName.setText(getAccount(friendVos.get(position)));
                    holder.tvName.setText(R.string.FriendManagerViewLanguage20);
                    holder.btnDelete.setText(R.string.FriendManagerViewLanguage17);
                    holder.btnEdit.setText(R.string.FriendManagerViewLanguage16);
                    holder.btnEdit.setVisibility(View.VISIBLE);
                    holder.btnShare.setVisibility(View.GONE);
                    break;
            }

            // A tap on the row body closes the open row before showing the action sheet.
            holder.llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, 0);
                        lastPoistion = -1;
                    }
                    showOperatingDialog(position);
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int type = ((int) v.getTag());
                    deleteListByType(type, friendVos.get(position).getId(), true);
                }
            });
            // The edit button accepts a request for type 2 and renames for type 0. For type 1 it
            // is hidden.
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int type = ((int) v.getTag());
                    if (type == 2) {
                        agreeAddFriend(friendVos.get(position).getFriendId());
                    } else if (type == 0) {
                        showRenameDialog(position, getNickName(friendVos.get(position)));
                    }
                }
            });
            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doShareOperate(position);
                }
            });

            // The holder is stored on the scroller so onTouchListener can reach its buttons and
            // position.
            holder.hsvGroup.setTag(holder);

            holder.hsvGroup.setOnTouchListener(onTouchListener);
            return convertView;
        }

        /**
         * One listener instance serves every row. downX is kept between events, which works
         * because one gesture is handled at a time.
         */
        private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private int downX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HorizontalScrollView scrollView = (HorizontalScrollView) v;
                ViewHolder holder = ((ViewHolder) v.getTag());
                Button btnDelete = holder.btnDelete;
                int position = holder.position;
                // Touching a different row closes the row tracked before, so only one row is open
                // at a time.
                if (FriendsFragment.this.scrollView != null && FriendsFragment.this.scrollView != scrollView) {
                    FriendsFragment.this.scrollView.smoothScrollTo(0, 0);
                    lastPoistion = -1;
                }
                FriendsFragment.this.scrollView = scrollView;

                // The reveal width assumes the buttons are equally wide: three button widths minus
                // one for each hidden button. With 200-pixel buttons, type 0 gives 600, type 2
                // gives 400 and type 1 gives 200.
                int deleteWidth = btnDelete.getWidth() * 3;
                int visibility = holder.btnEdit.getVisibility();
                if (visibility == View.GONE) {
                    deleteWidth -= btnDelete.getWidth();
                }
                int shareVisibility = holder.btnShare.getVisibility();
                if (shareVisibility == View.GONE) {
                    deleteWidth -= btnDelete.getWidth();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The scroll offset at touch-down is the baseline for measuring the swipe
                        // on release.
                        downX = scrollView.getScrollX();
                        // A new touch on another row closes the row recorded as open, found by
                        // getViewByPosition. If no view is found, lastPoistion is kept.
                        if (lastPoistion != -1 && lastPoistion != position) {
                            View view = getViewByPosition(lvFriends, lastPoistion);
                            if (null != view) {
                                HorizontalScrollView hsv = view.findViewById(R.id.hsv_group);
                                hsv.smoothScrollTo(0, 0);
                                lastPoistion = -1;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // x is how far the row scrolled during the gesture, and a quarter of
                        // deleteWidth is the threshold. With deleteWidth 600, a drag of 200 passes
                        // the 150 threshold. It snaps open if no row is open and closed otherwise.
                        // A smaller positive move snaps closed, a smaller negative one snaps open,
                        // and x of 0 (a tap) closes the row.
                        int x = scrollView.getScrollX() - downX;
                        if (x > 0) {
                            if (x > deleteWidth / 4) {
                                if (lastPoistion == -1) {
                                    lastPoistion = position;
                                    scrollView.smoothScrollTo(deleteWidth, 0);

                                } else {
                                    scrollView.smoothScrollTo(0, 0);
                                    lastPoistion = -1;
                                }

                            } else {
                                scrollView.smoothScrollTo(0, 0);
                                lastPoistion = -1;
                            }
                        } else if (x < 0) {
                            if (-x > deleteWidth / 4) {
                                if (lastPoistion == -1) {
                                    lastPoistion = position;
                                    scrollView.smoothScrollTo(deleteWidth, 0);

                                } else {
                                    scrollView.smoothScrollTo(0, 0);
                                    lastPoistion = -1;
                                }
                            } else {
                                scrollView.smoothScrollTo(deleteWidth, 0);
                                lastPoistion = position;
                            }
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                            lastPoistion = -1;
                        }
                        // Consuming UP and CANCEL stops the scroller's own fling, so
                        // smoothScrollTo alone sets where the row rests. Other events return false
                        // so dragging still works.
                        return true;
                }
                return false;
            }
        };

        private class ViewHolder {
            private TextView tvName;
            private TextView tvNickName;
            private Button btnDelete;
            private Button btnEdit;
            private Button btnShare;
            private LinearLayout ltGroup;
            private HorizontalScrollView hsvGroup;
            private ImageView ivHead;
            private LinearLayout llItem;
            private int position;
        }

    }

    /**
     * getChildAt returns null when the index is outside the children currently attached, and the
     * caller checks for that.
     */
    private View getViewByPosition(ListView listView, int position) {
        return listView.getChildAt(position);
    }

    /**
     * On success a confirmation toast is shown and the list is refetched. On failure the refresh
     * guard and spinner are reset.
     */
    private void renameFriends(String name, long id) {

        WXDoorbellAPI.getAPIInstance().renameFriendNickName(
                name,
                id,
                bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        if ("success".equals(result)) {
                            showToast(getString(R.string.ShareSettingViewLanguage17));
                            initData();
                        } else {
                            isGetData = false;
                            srl.setRefreshing(false);
                            showToast(getString(R.string.tips21));
                        }
                    }
                }
        );
    }

    /**
     * A type 0 delete with hasDialog goes through showDeleteDialog, which calls back with
     * hasDialog false. Every other case sends the request at once, bound via bindToLifecycle.
     */
    private void deleteListByType(int type, long friendsId, boolean hasDialog) {
        if (hasDialog && type == 0) {
            showDeleteDialog(type, friendsId);
        } else {
            WXDoorbellAPI.getAPIInstance().deleteFriendByType(
                    type,
                    friendsId,
                    bindToLifecycle(),
                    new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                        @Override
                        public void callback(String result) {
                            if (type == 0) {
                                // DeviceFragment's flag is set for every type 0 delete that
                                // returns, whether or not it succeeded.
                                DeviceFragment.isDeviceDataChanged = true;
                            }
                            if ("success".equals(result)) {
                                initData();
                            } else {
                                isGetData = false;
                                srl.setRefreshing(false);
                                showToast(getString(R.string.tips21));
                            }
                        }
                    }
            );
        }
    }

    /**
     * The resource id is both the placeholder and the error image, so a missing or failing avatar
     * URL shows the type's default icon, cropped to a circle like the avatar.
     */
    private void loadBitmap(ImageView img, int resId, String url) {

        Glide.with(getContext())
                .load(url)
                .apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(resId)
                        .error(resId)
                )
                .into(img);
    }

    /**
     * Reuses the rename/delete layout with only the delete section shown. It is reached only for
     * type 0 deletes.
     */
    private void showDeleteDialog(int type, long friendsId) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.StyleDimDialog).create();
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        LinearLayout ltRename = contentView.findViewById(R.id.lt_rename);
        LinearLayout ltDelete = contentView.findViewById(R.id.lt_delete);
        Button btnConfirm = contentView.findViewById(R.id.btn_confirm);
        Button btnCancel = contentView.findViewById(R.id.btn_cancel);
        TextView dialogTitle = contentView.findViewById(R.id.tv_dialog_content);
        dialogTitle.setText(getString(R.string.FriendManagerViewLanguage23));
        btnConfirm.setText(R.string.ConfigViewLanguage1);
        ltRename.setVisibility(View.GONE);
        ltDelete.setVisibility(View.VISIBLE);

        btnCancel.setTag(alertDialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog tagDialog = (AlertDialog) v.getTag();
                tagDialog.cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false sends the delete instead of opening this dialog again.
                deleteListByType(type, friendsId, false);
                alertDialog.cancel();
            }
        });

        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        alertDialog.setContentView(contentView);

    }

    /**
     * Later non-empty fields win, so mail beats phone and phone beats account. For example, an
     * entry with both phone and mail shows the mail.
     */
    private String getAccount(FriendsEntity friendVo) {
        String account = friendVo.getAccount();
        if (!TextUtils.isEmpty(friendVo.getPhone())) {
            account = friendVo.getPhone();
        }
        if (!TextUtils.isEmpty(friendVo.getMail())) {
            account = friendVo.getMail();
        }
        return account;
    }

    private String getNickName(FriendsEntity friendVo) {
        return friendVo.getNickName();
    }

    /**
     * Only bt_add is given this listener, in initEvents. It opens AddFriendActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                Intent intent = new Intent(getContext(), AddFriendActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
