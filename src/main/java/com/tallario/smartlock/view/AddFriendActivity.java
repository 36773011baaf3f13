/*
 * Finds another account by typed text or by a scanned QR code, then sends a friend request to a
 * chosen result. Typing shows a "search" prompt; tapping it or pressing Enter calls search(),
 * which hands the text to searchUser. searchUser queries WXDoorbellAPI and fills userVos, which
 * FriendsAdapter shows as rows. A row's add button sends the request through addFriends. A
 * successful or already-done add shows a tip dialog that cancels itself after five seconds;
 * cancelling closes the screen and broadcasts a friends-list change. The isSearching and isAdding
 * flags turn away a second search or add while one is pending, and all requests are bound to the
 * activity's DESTROY event.
 */
package com.tallario.smartlock.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.tallario.libscan.activity.CaptureActivity;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.model.AddUserResultVo;
import com.tallario.smartlock.model.AddUserVo;
import com.tallario.smartlock.model.QRCodeVo;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {


    private Button btnBack;
    private EditText etAccount;
    private TextView tvTitle, tvNoData, tvShowSearch;
    private ListView lvFriends;
    private LinearLayout llShowSearch;
    private FriendsAdapter adapter;

    private ImageView ivScan;
    /**
     * Set once a search request has been issued and cleared in both callbacks. While set, new
     * searches only show a toast.
     */
    private boolean isSearching = false;
    /**
     * Read directly by FriendsAdapter, so each change must be followed by notifyDataSetChanged. A
     * successful search replaces the whole list object.
     */
    private List<AddUserVo> userVos = new ArrayList<>();
    private boolean isAdding = false;
    /**
     * The row chosen for the pending add. The add callbacks read its friend name for their
     * messages.
     */
    private AddUserVo vo;
    private View vOutSide;
    private String TAG = "AddFriendActivity>>";
    /**
     * Matched in onActivityResult. The camera permission request uses its own code, 100.
     */
    private final int REQUEST_CODE_SCAN_QRCODE = 1;

    /**
     * While the screen is paused, showAddSuccessDialog returns without showing anything.
     */
    private boolean isPause = false;

    /**
     * The timer for the most recent tip dialog. It is cancelled on destroy and whenever a newer
     * dialog replaces it.
     */
    private Timer dismissTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Asked for after BaseActivity's own choice, so this screen stays portrait even where the
        // base class picks landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_add_friend);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        initView();
        initEvent();

    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending auto-dismiss task from running after the activity is gone.
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvNoData = (TextView) findViewById(R.id.tv_no_data);
        tvShowSearch = (TextView) findViewById(R.id.tv_show_search);
        llShowSearch = (LinearLayout) findViewById(R.id.ll_show_search);
        vOutSide = findViewById(R.id.v_out_side);
        btnBack = (Button) findViewById(R.id.btn_back);
        etAccount = (EditText) findViewById(R.id.et_count);
        lvFriends = (ListView) findViewById(R.id.lv_friends);
        ivScan = (ImageView) findViewById(R.id.bt_add);
        tvTitle.setText(R.string.FriendManagerViewLanguage2);
        ivScan.setImageResource(R.mipmap.ic_qrcode_scan_white);

        adapter = new FriendsAdapter();
        lvFriends.setAdapter(adapter);
        // An account passed in under extra "a" is searched at once. initEvent has not yet attached
        // textWatcher, so this setText does not pop up the search prompt.
        String data = getIntent().getStringExtra("a");
        if (!TextUtils.isEmpty(data)) {
            etAccount.setText(data);
            searchUser(data);
        }
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        vOutSide.setOnClickListener(this);
        tvShowSearch.setOnClickListener(this);
        ivScan.setOnClickListener(this);
        etAccount.addTextChangedListener(textWatcher);
        etAccount.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on ACTION_DOWN only, so one Enter press does not search twice. Returning
                // false lets the EditText still handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(AddFriendActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    search();
                }
                return false;
            }
        });
    }

    private void setShowSherchText() {
        tvShowSearch.setText(getString(R.string.FriendManagerViewLanguage11) + ": " + etAccount.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                // Without camera permission it asks for it first; onRequestPermissionsResult then
                // opens the scanner.
                if (ContextCompat.checkSelfPermission(AddFriendActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddFriendActivity.this, new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    startActivityForResult(new Intent(AddFriendActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN_QRCODE);
                }
                break;
            case R.id.v_out_side:
                // A tap outside the prompt hides it and closes the keyboard, using the decor
                // view's window token.
                llShowSearch.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                View v1 = this.getWindow().peekDecorView();
                if (null != v1 && imm != null) {
                    imm.hideSoftInputFromWindow(v1.getWindowToken(), 0);
                }
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_show_search:
                search();
                break;
        }
    }

    private void search() {
        llShowSearch.setVisibility(View.GONE);
        String searchStr = etAccount.getText().toString();
        // Blank input neither hides the keyboard nor searches.
        if (!TextUtils.isEmpty(searchStr)) {
            InputMethodManager imm = (InputMethodManager) this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            View v1 = this.getWindow().peekDecorView();
            if (null != v1 && imm != null) {
                imm.hideSoftInputFromWindow(v1.getWindowToken(), 0);
            }
            searchUser(searchStr);
        }
    }

    private void searchUser(String search) {
        // A second search while one is pending only shows a toast.
        if (isSearching) {
            App.showToast(getString(R.string.tv_tip_searching));
            return;
        }
        if (TextUtils.isEmpty(search)) {
            return;
        }
        // Clears old results and the no-data label before the request, so stale rows are not shown
        // while waiting.
        userVos.clear();
        tvNoData.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        WXDoorbellAPI.getAPIInstance().searchUserByName(search, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<List<AddUserVo>, String>() {
            @Override
            public void onSuccess(List<AddUserVo> data) {
                // A null or empty result shows the no-data label and leaves the cleared list in
                // place.
                if (null != data && data.size() > 0) {
                    userVos = data;
                    adapter.notifyDataSetChanged();
                    tvNoData.setVisibility(View.GONE);
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                }
                isSearching = false;
            }

            @Override
            public void onFailed(String message) {
                isSearching = false;
                // The server message "use myself" opens UserActivity instead of showing the
                // no-data label.
                if ("use myself".equals(message)) {
                    Intent intent = new Intent(AddFriendActivity.this,UserActivity.class);
                    startActivity(intent);
                }else{
                    tvNoData.setVisibility(View.VISIBLE);
                }
            }
        });
        isSearching = true;
    }

    /**
     * Turns known server messages into feedback. "friend exist" gives a toast with the name, "suid
     * exist" gets the same dialog as a successful add, and any other message shows nothing.
     */
    private void messageEscape(String message, String phone) {
        if ("friend exist".equals(message)) {
            App.showToast(String.format(getString(R.string.FriendManagerViewLanguage19), phone));
        } else if ("suid exist".equals(message)) {
            showAddSuccessDialog(getString(R.string.FriendManagerViewLanguage26));
        }
    }

    private void showAddSuccessDialog(String message) {
        // Skipped while paused, which also means no timer is started and the screen is not closed.
        if (isPause) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StyleDimDialog);
        AlertDialog dialog = builder.create();
        @SuppressLint("InflateParams") View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_text_view_tip, null);
        ((TextView) inflate.findViewById(R.id.tv_content)).setText(message);
        builder.setCancelable(false);
        // A touch outside cancels the dialog, which runs the cancel listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setContentView(inflate);
        // Any cancel, from the outside touch or the timer, closes this screen and broadcasts the
        // list-change action so friend lists can refresh.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                //事件好友列表变更，刷新好友列表
                App.getInstance().sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_FRIENDS_LIST_CHANGED"));
            }
        });
        // Only the newest dialog's timer is kept; an older one is stopped first.
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
        final Timer timer = new Timer();
        dismissTimer = timer;
        // After 5 * 1000 = 5000 ms the task stops its own timer. If the dialog is still up, it
        // calls dismiss() and then cancel(), and the cancel() is what fires the cancel listener.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        }, 5 * 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the live permission state rather than grantResults or the request code. Granted
        // opens the scanner, anything else shows a toast.
        if (ContextCompat.checkSelfPermission(AddFriendActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(AddFriendActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN_QRCODE);
        } else {
            App.showToast(getString(R.string.tips12));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN_QRCODE) {
            if (resultCode == RESULT_OK) {
                // The scanner returns its text under "result". QRCodeVo.decode gives null for a
                // code it does not accept, which shows a toast.
                Bundle bundle = data.getExtras();
                if (bundle == null) return;
                String result = bundle.getString("result");
                QRCodeVo vo = QRCodeVo.decode(result);
                handlerQRcodeData(vo);
            }
        }
    }

    private void handlerQRcodeData(QRCodeVo vo) {
        if (vo == null) {
            App.showToast(getString(R.string.SetgingViewLanguage24));
        } else {
            // Only type 1000 is acted on. Its data must be JSON with a string "a" and a numeric
            // "i"; getLong is kept only for its check. A missing or wrong field throws
            // JSONException, and the code is then dropped after printing the stack trace.
            if (vo.getType() == 1000) {// 好友账号
                String jsonStr = vo.getData().toString();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonStr);
                    String a = jsonObject.getString("a");
                    jsonObject.getLong("i");
                    // The watcher is detached while the scanned account is set, so the search
                    // prompt does not pop up. The search then starts directly, with the cursor
                    // placed at the end.
                    etAccount.removeTextChangedListener(textWatcher);
                    etAccount.setText(a);
                    etAccount.setSelection(a.length());
                    etAccount.addTextChangedListener(textWatcher);
                    searchUser(a);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 添加好友
     */
    private void addFriends(long suid) {
        // Both callbacks clear isAdding first so another add can start. They use
        // AddFriendActivity.this.vo, the row captured when its button was tapped.
        WXDoorbellAPI.getAPIInstance().addFriend(suid, bindUntilEvent(ActivityEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<AddUserResultVo, String>() {

            @Override
            public void onSuccess(AddUserResultVo vo) {
                isAdding = false;
                // Only "success" reaches this branch. isneed 0 keeps the default text for an add
                // the other side has already accepted. isneed 1 formats a waiting-for-approval
                // text with the friend's name. Any other value keeps the default text.
                if ("success".equals(vo.getMessage())) {
                    String str = getString(R.string.FriendManagerViewLanguage26);
                    if (vo.getIsneed() == 0) {
                        str = getString(R.string.FriendManagerViewLanguage26);//添加成功，对方已经自动同意
                    } else if (vo.getIsneed() == 1) {//等待对方验证中
                        str = String.format(getString(R.string.FriendManagerViewLanguage14), AddFriendActivity.this.vo.getFriendname());
                    }
                    showAddSuccessDialog(str);
                } else {
                    messageEscape(vo.getMessage(), AddFriendActivity.this.vo.getFriendname());
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                isAdding = false;
                messageEscape(errorMsg, AddFriendActivity.this.vo.getFriendname());
            }
        });
    }

    // 输入框输入监听
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String str = s.toString();
            // 如果含有空格 执行清除空格
            if (str.contains(" ")) {
                str = str.replaceAll(" ", "");
                etAccount.setText(str);
                etAccount.setSelection(str.length());
            }
            // Empty text hides the prompt. Non-empty text always refreshes the prompt's label.
            if (TextUtils.isEmpty(str)) {
                llShowSearch.setVisibility(View.GONE);
            } else {
                // The prompt is shown again only when the length changed. Replacing one character
                // with another (count 1, before 1) updates the label but does not reopen a
                // dismissed prompt.
                if (count - before != 0) {
                    llShowSearch.setVisibility(View.VISIBLE);
                }
                setShowSherchText();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private class FriendsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userVos.size();
        }

        @Override
        public Object getItem(int position) {
            return userVos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(AddFriendActivity.this).inflate(R.layout.item_activity_add_friend_friends, null);
                holder.btnAdd = (Button) convertView.findViewById(R.id.btn_add);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the button carries its current position as a tag. The click
            // reads the tag rather than the position the row was first built for.
            holder.btnAdd.setTag(position);
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refuses a new add while one is pending. isAdding is set before the
                    // self-check and cleared again if the row is the logged-in user.
                    if (isAdding) {
                        App.showToast(getString(R.string.tv_tip_is_adding));
                        return;
                    }
                    int pos = (int) v.getTag();
                    vo = userVos.get(pos);
                    isAdding = true;
                    // Adding your own account, where the row's suid equals LoginActivity's login
                    // id, only shows a toast.
                    if(LoginActivity.getLoginId() == vo.getSuid()){
                        App.showToast(getString(R.string.FriendManagerViewLanguage18));
                        isAdding = false;
                    }else{
                        addFriends(vo.getSuid());
                    }
                }
            });

            holder.tvName.setText(getUserInfo(userVos.get(position)));

            // Loads the avatar cropped to a circle. The same drawable serves as both placeholder
            // and error image.
            Glide.with(AddFriendActivity.this)
                    .load(userVos.get(position).getAvatar())
                    .apply(new RequestOptions().bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                            placeholder(R.mipmap.ic_will_be_friend).error(R.mipmap.ic_will_be_friend))
                    .into(holder.ivHead);

            return convertView;
        }

        /**
         * Later fields win: mail over phone over friend name. For example, name "Amy" with phone
         * "123" and no mail gives "123".
         */
        private String getUserInfo(AddUserVo vo) {
            String info = "";
            if (!TextUtils.isEmpty(vo.getFriendname())) {
                info = vo.getFriendname();
            }
            info = !TextUtils.isEmpty(vo.getPhone()) ? vo.getPhone() : info;
            info = !TextUtils.isEmpty(vo.getMail()) ? vo.getMail() : info;
            return info;
        }

        private class ViewHolder {
            private ImageView ivHead;
            private TextView tvName;
            private Button btnAdd;
        }
    }
}
