/*
 * Lists the user's share groups in a pull-to-refresh list and lets each one be opened, renamed or
 * deleted through WXDoorbellAPI. The list reloads on the first resume, whenever the static
 * isDataChanged flag is set, on a swipe refresh, and after every delete or rename. Each row is a
 * horizontal scroll view: swiping it left reveals the edit and delete buttons, and tapping a
 * closed row fetches that group's details and opens ShareToFriendSettingActivity. The detail,
 * delete and rename requests each raise a wait dialog through initTimeout, and their callbacks
 * close it with cancelTimeout. The scrollView field remembers the row touched last, so that only
 * one row stays swiped open at a time.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;

public class MyShareActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private TextView tvTitle;
    /**
     * Backing list that the adapter reads directly; each successful list load replaces it with the
     * response object.
     */
    private List<ShareGroupVo> groups = new ArrayList<>();
    //正在获取分享组信息
    private boolean isGetting;
    /**
     * The two type constants choose which half of the shared dialog layout is shown and what the
     * confirm button does.
     */
    private static final int TYPE_DELETE = 1;
    private static final int TYPE_RENAME = 2;
    /**
     * The row touched last; it is snapped closed when another row is touched or when the list
     * scrolls.
     */
    private HorizontalScrollView scrollView;
    private String TAG = "MyShareActivity>>";
    /**
     * Static so that other screens can ask for a reload; it is reset before the reload so that the
     * reload happens only once.
     */
    public static boolean isDataChanged;
    private TextView tvShare;
    private ListView lvShare;
    private ShareGroupAdapter adapter;
    /**
     * Holds only the most recent wait dialog, because showWaitDialog overwrites it on every call.
     */
    private AlertDialog waitDialog;
    private SwipeRefreshLayout srl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance()
                        .color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads when nothing is loaded yet, or when the previous load returned an empty list, or
        // when another screen flagged a change. Returning here with three groups loaded and the
        // flag false sends no request.
        if (groups.size() == 0 || isDataChanged) {
            isDataChanged = false;
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any wait dialog still showing, so that it is not left attached to the finishing
        // window.
        cancelTimeout();
        super.onDestroy();
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvShare = findViewById(R.id.tv_confirm);
        lvShare = findViewById(R.id.lv_share);
        srl = findViewById(R.id.srl);

        tvTitle.setText(R.string.ShareManagerLanguage6);
        tvShare.setText("+" + getString(R.string.ShareManagerLanguage4));

        adapter = new ShareGroupAdapter();
        lvShare.setAdapter(adapter);
        // Scrolling the list snaps the last opened row closed; onScroll fires repeatedly during a
        // scroll, so the snap is simply re-requested.
        lvShare.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        });

        // Pull-to-refresh reuses initData, which turns the spinner off in both of its callbacks.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                //分享组列表
                if (isGetting) {
                    // Ignores further taps while a detail request is in flight, so that one tap
                    // opens only one settings screen.
                    return;
                }
                requestShareInfo(position);
            }
        });
    }

    private void requestShareInfo(int position) {
        // Set before the request and cleared in both callbacks, which is what lets new taps
        // through again.
        isGetting = true;
        initTimeout();
        // The tapped row's group name identifies the group. bindUntilEvent(DESTROY) ties the
        // request to the activity lifecycle, so its callbacks stop once the activity is destroyed.
        WXDoorbellAPI.getAPIInstance().getShareGroupInfo(groups.get(position).getGroupName(), bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<ShareGroupVo, String>() {
            @Override
            public void onSuccess(ShareGroupVo response) {
                isGetting = false;
                cancelTimeout();
                Intent intent = new Intent(MyShareActivity.this, ShareToFriendSettingActivity.class);
                intent.putExtra("ShareGroupVo", response);    //分享组实体
                intent.putExtra("entrance", 1);  //进入方式
                startActivityForResult(intent, 0);
            }

            @Override
            public void onFailed(String error) {
                isGetting = false;
                cancelTimeout();
                App.showToast(getString(R.string.tips21));
            }
        });
    }

    private void requestDeleteGroup(int position) {
        initTimeout();
        WXDoorbellAPI.getAPIInstance().deleteShareGroup(groups.get(position).getGroupName(), bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                cancelTimeout();
                // Any result other than "success" shows the generic error. Either way the list is
                // reloaded and DeviceFragment is flagged to refresh its device data.
                if (!"success".equals(result)) {
                    App.showToast(getString(R.string.tips21));
                }
                DeviceFragment.isDeviceDataChanged = true;
                initData();
            }
        });
    }

    private void requestRenameGroup(int position, String name) {
        initTimeout();
        WXDoorbellAPI.getAPIInstance().renameShareGroup(groups.get(position).getGroupName(), name, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                cancelTimeout();
                // Handles three outcomes: "success" reloads the list and confirms, "group_name
                // exist" reports that the name is taken, and anything else reports a general
                // rename failure.
                if ("success".equals(result)) {
                    initData();
                    App.showToast(getString(R.string.ShareManagerLanguage10));
                } else if ("group_name exist".equals(result)) {
                    App.showToast(getString(R.string.NewLanguage93));
                } else {
                    App.showToast(getString(R.string.ShareManagerLanguage9));
                }
            }
        });
    }

    //获取分享组列表
    private void initData() {
        // The spinner is shown for programmatic loads as well, and both callbacks clear it.
        srl.setRefreshing(true);
        WXDoorbellAPI.getAPIInstance().getShareGroupList(bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<ShareGroupVo>, String>() {
            @Override
            public void onFailed(String error) {
                srl.setRefreshing(false);
                App.showToast(getString(R.string.tips21));
            }

            @Override
            public void onSuccess(List<ShareGroupVo> response) {
                srl.setRefreshing(false);
                groups.clear();
                // The response list itself becomes the adapter's source; the old list is emptied
                // first.
                groups = response;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_confirm:
                // Opens the new-share screen with request code 1; detail views use request code 0.
                startActivityForResult(new Intent(MyShareActivity.this, ShareToFriendActivity.class), 1);//新建分享
                break;
        }
    }

    /**
     * Only the last created wait dialog can be cancelled here.
     */
    private void cancelTimeout() {
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    private void initTimeout() {
        showWaitDialog();
    }

    private void showWaitDialog() {
        // Builds a blocking wait dialog. Touches outside it are ignored, and the key listener
        // returns true for every key including back, so only cancelTimeout can close it.
        waitDialog = new AlertDialog.Builder(this, R.style.StyleUnDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        waitDialog.show();
        // The content is set after show(), so that the inflated view replaces the dialog's default
        // alert layout.
        waitDialog.setContentView(view);
    }

    /**
     * Builds one dialog for both actions. type picks the visible section, and confirm either
     * deletes the group at position or validates a new name before renaming it.
     */
    private void showRenameOrDeleteGroupDialog(final int type, final int position) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        final LinearLayout layoutRename = view.findViewById(R.id.lt_rename);
        LinearLayout layoutDelete = view.findViewById(R.id.lt_delete);
        View v = view.findViewById(R.id.v_layout);
        v.setVisibility(View.VISIBLE);
        final Button btnConfirm = view.findViewById(R.id.btn_confirm);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        final EditText etName = view.findViewById(R.id.et_group_name);

        //设置编辑框背景
        etName.setBackgroundResource(R.drawable.bg_edittext_dialog);
        // Both types use the same confirm label; rename also replaces the title with its prompt
        // text.
        switch (type) {
            case TYPE_DELETE:
                btnConfirm.setText(R.string.ConfigViewLanguage1);
                layoutRename.setVisibility(View.GONE);
                layoutDelete.setVisibility(View.VISIBLE);
                break;
            case TYPE_RENAME:
                layoutDelete.setVisibility(View.GONE);
                layoutRename.setVisibility(View.VISIBLE);
                btnConfirm.setText(R.string.ConfigViewLanguage1);
                tvTitle.setText(R.string.ShareManagerLanguage8);
                break;
        }
        // The cancel button finds its dialog through its tag rather than through the local
        // variable.
        btnCancel.setTag(alertDialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case TYPE_DELETE:
                        alertDialog.cancel();
                        requestDeleteGroup(position);
                        break;
                    case TYPE_RENAME:
                        // Removes every plain space, so "My Group" becomes "MyGroup"; other
                        // whitespace such as tabs is kept.
                        String deviceName = etName.getText().toString();
                        deviceName = deviceName.replaceAll(" ", "");  //备注去空格
                        if (TextUtils.isEmpty(deviceName)) {
                            App.showToast(getString(R.string.ShareManagerLanguage8));
                            return;
                        }
                        // Rejects the name if Utils.stringFilter2 would change it. On this failure
                        // and on an empty name, the return keeps the dialog open so the user can
                        // edit the text.
                        if (!deviceName.equals(Utils.stringFilter2(deviceName))) {
                            App.showToast(getString(R.string.ModifyDevNameLanguage9));
                            return;
                        }
                        alertDialog.cancel();
                        requestRenameGroup(position, deviceName);
                        break;
                }
                alertDialog.cancel();
            }
        });
        alertDialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's EditText raise the soft keyboard; this
        // is done once the window exists after show().
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        alertDialog.setContentView(view);
    }

    /**
     * Reads the outer groups list directly. Each row's content is stretched to the screen width,
     * so its buttons start off-screen to the right of the horizontal scroll view.
     */
    private class ShareGroupAdapter extends BaseAdapter {
        private OnItemClickListener listener;

        public ShareGroupAdapter() {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder is created on each call, but it is replaced by the tagged one whenever
            // a view is recycled.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(MyShareActivity.this).inflate(R.layout.item_activity_my_share_share_group, null);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.btnDelete = convertView.findViewById(R.id.btn_delete);
                holder.btnEdit = convertView.findViewById(R.id.btn_edit);
                holder.ltGroup = convertView.findViewById(R.id.lt_group);
                holder.hsvGroup = convertView.findViewById(R.id.hsv_group);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Keeps the bound position on the holder for the shared touch listener, because
            // recycled views change position.
            holder.position = position;
            // Sets new layout params only when the row width differs from the screen width. A row
            // that has not been laid out yet reports 0, so it is widened on its first bind.
            int w = holder.ltGroup.getWidth();
            // A recycled row may still be scrolled open from its previous item, so it is reset to
            // closed.
            holder.hsvGroup.smoothScrollTo(0, 0);
            int[] screen = Utils.getScreenWidthAndHeight(MyShareActivity.this);
            if (w != screen[0]) {
                // 重新设置组的宽度
                holder.ltGroup.setLayoutParams(new LinearLayout.LayoutParams(screen[0], LinearLayout.LayoutParams.MATCH_PARENT));
            }
            // The buttons carry their position in their tags, and the click handlers read it back
            // at click time.
            holder.btnDelete.setTag(position);
            holder.btnEdit.setTag(position);
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    showRenameOrDeleteGroupDialog(TYPE_DELETE, index);
                }
            });

            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    showRenameOrDeleteGroupDialog(TYPE_RENAME, index);
                }
            });
            holder.tvName.setText(groups.get(position).getGroupName());
            // The scroll view carries its holder, so that the one shared touch listener can find
            // the row's position and buttons.
            holder.hsvGroup.setTag(holder);
            holder.hsvGroup.setOnTouchListener(onTouchListener);
            return convertView;
        }

        private class ViewHolder {
            private TextView tvName;
            private LinearLayout ltGroup;
            private Button btnEdit;
            private Button btnDelete;
            private HorizontalScrollView hsvGroup;
            private int position;
        }

        /**
         * One listener is shared by all rows, and so is downX; this relies on only one row being
         * dragged at a time.
         */
        private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            private int downX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HorizontalScrollView hsvGroup = (HorizontalScrollView) v;
                ViewHolder holder = (ViewHolder) v.getTag();
                Button btnDelete = holder.btnEdit;
                int position = holder.position;
                // 为了保证同一时刻只有一个条目被向左拉伸，当多个条目被向左拉伸时，需要让之前的条目还原
                if (scrollView != null && scrollView != hsvGroup) {
                    scrollView.smoothScrollTo(0, 0);
                }
                scrollView = hsvGroup;
                // The fully open offset is twice the edit button's width. With a 120 px button, w
                // is 240 and the snap threshold w/4 is 60.
                int w = btnDelete.getWidth() * 2;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = hsvGroup.getScrollX();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Measures the drag as the scroll offset now minus the offset at
                        // touch-down; a positive value is a leftward swipe that reveals the
                        // buttons.
                        int moveX = hsvGroup.getScrollX() - downX;
                        // With w = 240, a leftward drag of 70 snaps open to 240 and a drag of 40
                        // snaps back to 0. Rightward drags mirror this, closing past 60 and
                        // reopening otherwise.
                        if (moveX > 0) {
                            if (moveX > w / 4) {
                                hsvGroup.smoothScrollTo(w, 0);
                            } else {
                                hsvGroup.smoothScrollTo(0, 0);
                            }
                        } else if (moveX < 0) {
                            if (-moveX > w / 4) {
                                hsvGroup.smoothScrollTo(0, 0);
                            } else {
                                hsvGroup.smoothScrollTo(w, 0);
                            }
                        } else {
                            // With no movement, the gesture counts as a tap only when the row was
                            // closed and the action is UP, not CANCEL; a tap on an open row just
                            // closes it.
                            if (hsvGroup.getScrollX() == 0) {
                                if (listener != null) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        listener.onItemClick(position);
                                    }
                                }
                            }
                            hsvGroup.smoothScrollTo(0, 0);
                        }
                        // UP and CANCEL are consumed after the snap; returning false for the other
                        // events lets the HorizontalScrollView keep following the finger.
                        return true;
                }
                return false;
            }
        };
    }

    /**
     * Receives the position of a tapped closed row from the adapter's touch listener.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
