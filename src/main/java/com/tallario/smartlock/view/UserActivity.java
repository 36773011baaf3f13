/*
 * Shows the signed-in user's account page and handles the actions on it. On each resume it reads
 * the current UserInfo from App and fills in the account name, realm, email, masked phone and a
 * circle-cropped avatar; taps lead to logout, account deletion, password change, binding edits,
 * the QR code screen and avatar picking. An avatar change goes through a permission check, the
 * picture selector, recompression when the file is over about 1 MB, and an upload; after that the
 * shared UserInfo is updated and a reset broadcast is sent. Network calls are bound to the
 * activity's DESTROY event and run behind the single non-cancelable dialog held in waitDialog,
 * which onDestroy dismisses.
 */
package com.tallario.smartlock.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.db.UserDataBase;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.CacheClearManager;
import com.tallario.smartlock.utils.FileManager;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.arvin.selector.SelectorHelper;

public class UserActivity extends BaseActivity implements View.OnClickListener {
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";

    private ImageView civHead;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvTitle;
    private LinearLayout ltEmail;
    private LinearLayout ltPhone;
    private LinearLayout ltModify;
    private LinearLayout ltQRCode;
    private LinearLayout ltAccount, ltDeleteAccount;
    private TextView tvLogout;
    private Button btnBack;
    private TextView tvCount;
    private TextView tvNickname;
    private ImageView ivMoreAccount;
    private RelativeLayout rlHead;

    /**
     * Current user, refreshed from App in every onResume; it is null until then or when nobody is
     * logged in, so click handlers that read it check for null first.
     */
    private UserInfo vo;
    /**
     * Path that gets uploaded. It is either the picked file itself or, for large files, a
     * recompressed copy; updateUserAvatar also stores it as the new avatar after a successful
     * upload.
     */
    private String headPath;// 头像本地存储路径

    /**
     * Matched in onActivityResult; the other result branch there uses the literal 1 for the
     * username screen.
     */
    private final int REQUEST_CODE_SELECT_IMAGE = 100;// 选择图片返回码
    /**
     * Passed to requestPermissions; onRequestPermissionsResult re-checks the permissions directly
     * instead of matching this code.
     */
    private int TYPE_REQUEST_PERMISSION = 101;// 请求权限返回码
    /**
     * Only one wait dialog is kept at a time: showWaitDialog dismisses the previous one before
     * creating a new one, and cancelWaitDialog/onDestroy dismiss whatever is held here.
     */
    public AlertDialog waitDialog;// loading工具

    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true).applyStatusBar();
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        cancelWaitDialog();
        super.onDestroy();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
        ltDeleteAccount.setOnClickListener(this);
        ltEmail.setOnClickListener(this);
        ltPhone.setOnClickListener(this);
        ltModify.setOnClickListener(this);
        ltQRCode.setOnClickListener(this);
        civHead.setOnClickListener(this);
        rlHead.setOnClickListener(this);
        // A long press opens the full-size avatar only when an avatar URL exists; returning true
        // consumes the event, so the normal click that opens the picker does not also fire.
        civHead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (vo != null && !TextUtils.isEmpty(vo.getAvatar())) displayImage(vo.getAvatar());
                return true;
            }
        });
    }

    /**
     * 显示大图
     */
    private void displayImage(String path) {
        // ImageActivity receives the path plus a drawable id to show if the image can't be loaded.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PATH", path);
        intent.putExtra("defaultErrorImageID", R.mipmap.ic_head_normal);
        intent.setClass(UserActivity.this, ImageActivity.class);
        startActivity(intent);
    }


    private void initView() {
        tvLogout = (TextView) findViewById(R.id.tv_logout);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        civHead = (ImageView) findViewById(R.id.civ_head);
        ltAccount = (LinearLayout) findViewById(R.id.lt_account);
        ltDeleteAccount = (LinearLayout) findViewById(R.id.lt_delete_account);
        ltEmail = (LinearLayout) findViewById(R.id.lt_email);
        ltPhone = (LinearLayout) findViewById(R.id.lt_phone);
        ltQRCode = (LinearLayout) findViewById(R.id.lt_qrcode);
        rlHead = (RelativeLayout) findViewById(R.id.rl_head);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        ivMoreAccount = (ImageView) findViewById(R.id.iv_more_account);
        ltModify = (LinearLayout) findViewById(R.id.lt_modify_password);
        tvTitle.setText(R.string.UserInfoViewLanguage1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the user here rather than in onCreate means edits made in screens launched from
        // this page (binding, username) are shown again when the user returns.
        vo = App.getInstance().getUserInfo();
        if (vo != null) {
            tvCount.setText(vo.getUsername());
            tvNickname.setText(vo.getRealm());
            // An empty email or phone shows the same placeholder string instead of a blank row.
            if (TextUtils.isEmpty(vo.getEmail())) tvEmail.setText(R.string.NewLanguage31);
            else tvEmail.setText(vo.getEmail());
            if (TextUtils.isEmpty(vo.getPhone())) tvPhone.setText(R.string.NewLanguage31);
            else tvPhone.setText(vo.getPhoneWithAsterisk());
            loadUserAvatar(vo);
            // The account row only becomes clickable when getNumber() is below 1. For example,
            // with number 0 the arrow shows and a tap opens ModifyUserNameActivity; the result
            // branch then sets number to 1, so the next resume hides the arrow.
            if (vo.getNumber() >= 1) {
                ivMoreAccount.setVisibility(View.GONE);
            } else {
                ivMoreAccount.setBackgroundResource(R.mipmap.ic_arrow_right_gray);
                ltAccount.setOnClickListener(this);
                ivMoreAccount.setVisibility(View.VISIBLE);
            }
        }
        // Users flagged as "username_login" in the "config" preferences lose the password row;
        // nothing here sets it back to visible.
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        if (sp.getBoolean("username_login", false)) {
            ltModify.setVisibility(View.GONE);
        }
    }

    private void loadUserAvatar(UserInfo userInfo) {
        // With no avatar URL the view keeps its layout image; otherwise Glide shows ic_head_normal
        // while loading and on failure.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getAvatar())) {
            Glide.with(this).load(userInfo.getAvatar())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(R.mipmap.ic_head_normal)
                            .error(R.mipmap.ic_head_normal))
                    .into(civHead);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //退出登录
            case R.id.tv_logout:
                exit();
                break;
            //返回
            case R.id.btn_back:
                finish();
                break;
            //注销账号
            case R.id.lt_delete_account:
                // Deletion checks run in this order: no user, trade_state equal to 1, then any
                // bound devices in App.devices; each blocks with a toast before anything is
                // deleted.
                if (vo == null) return;
                if (vo.getTrade_state() == 1) {
                    App.showToast(getString(R.string.NewLanguage43));
                    return;
                }
                // 还有设备时不能注销
                if (!App.devices.isEmpty()) {
                    App.showToast(getString(R.string.NewLanguage2));
                    return;
                }
                // 如果是手机或者邮箱注册之后可以注销
                if (!TextUtils.isEmpty(vo.getEmail()) || !TextUtils.isEmpty(vo.getPhone())) {
                    startActivity(new Intent(this, DeleteAccountActivity.class));
                } else {
                    showDeleteMediaDialog();
                }
                break;
            case R.id.lt_modify_password:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.lt_email:
                Intent intentEmail = new Intent(this, ChangeBindingInfoActivity.class);
                intentEmail.putExtra("type", TYPE_EMAIL);
                startActivity(intentEmail);
                break;
            case R.id.lt_phone:
                Intent intentPhone = new Intent(this, ChangeBindingInfoActivity.class);
                intentPhone.putExtra("type", TYPE_PHONE);
                startActivity(intentPhone);
                break;
            case R.id.lt_qrcode:
                Intent intentQrcode = new Intent(this, MyQrcodeActivity.class);
                intentQrcode.putExtra("UserInfo", vo);
                startActivity(intentQrcode);
                break;
            case R.id.civ_head:
            case R.id.rl_head:
                // Collects whichever of CAMERA and WRITE_EXTERNAL_STORAGE are missing. If any are
                // missing, the picker is opened later from onRequestPermissionsResult; otherwise
                // it opens at once with both flags true.
                List<String> permissionList = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (permissionList.size() > 0) {
                    ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), TYPE_REQUEST_PERMISSION);
                } else {
                    SelectorHelper.selectPicture(this, true, true, REQUEST_CODE_SELECT_IMAGE);
                }
                break;
            case R.id.lt_account:
                Intent intentAccount = new Intent(this, ModifyUserNameActivity.class);
                // Request code 1 is handled in onActivityResult, which writes the new username
                // back to App.
                startActivityForResult(intentAccount, 1);
                break;
            default:
                break;
        }
    }


    private void exit() {
        // Without a user, an empty username is sent along with the stored login token.
        UserInfo userInfo = App.getInstance().getUserInfo();
        String userName = "";
        if (userInfo != null) {
            userName = userInfo.getUsername();
        }
        showWaitDialog("");
        WXDoorbellAPI.getAPIInstance().logout(userName, LoginActivity.getLoginToken(), bindUntilEvent(ActivityEvent.DESTROY),
                result -> {
                    cancelWaitDialog();
                    // "invalid token" is treated like success, so a session the server no longer
                    // knows is still cleared locally; any other result keeps the session and shows
                    // an error toast.
                    if ("success".equals(result) || "invalid token".equals(result)) {
                        App.getInstance().logout("");// 退出
                    } else {
                        App.showToast(getString(R.string.tips21));
                    }
                });
    }

    /**
     * 显示注销账号二次确认弹框
     */
    private void showDeleteMediaDialog() {
        // The dialog is passed to both buttons as a view tag so their listeners can dismiss it
        // without a field.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnCancel.setTag(dialog);
        btnConfirm.setTag(dialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) ((AlertDialog) v.getTag()).dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) ((AlertDialog) v.getTag()).dismiss();
                showWaitDialog("");
                deleteAccount();
            }
        });
        // setContentView comes after show because an AlertDialog builds its own layout when first
        // shown and would replace a view set earlier.
        dialog.show();
        dialog.setContentView(view);
    }

    /**
     * 删除账号
     */
    private void deleteAccount() {
        // On success the wait dialog stays up until deleteCache's callback dismisses it; on
        // failure it is dismissed here with an error toast.
        showWaitDialog("");
        WXDoorbellAPI.getAPIInstance().deleteAccountNoPhoneAndEmail(bindUntilEvent(ActivityEvent.DESTROY),
                new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        if ("success".equals(result)) {
                            deleteCache();
                        } else {
                            cancelWaitDialog();
                            App.showToast(getString(R.string.NewLanguage9));
                        }
                    }
                });
    }

    private void deleteCache() {
        // When clearing finishes, the database and preference work is moved onto the UI thread
        // with runOnUiThread, whatever thread the callback arrives on, before the UI is touched.
        CacheClearManager manager = new CacheClearManager(this, true, -1,
                new CacheClearManager.ClearOverCallback() {
            @Override
            public void onClearOver() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //删除账号相关的数据库信息
                        UserDataBase userDataBase = new UserDataBase(UserActivity.this);
                        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                        // The stored account key is read here, before the editor below blanks
                        // "user_count" and "user_password".
                        userDataBase.deleteAccount(sp.getString(LoginActivity.USER_COUNT, ""));

                        //清除本地保存的登录信息
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("user_count", "");
                        editor.putString("user_password", "");
                        editor.apply();
                        App.getInstance().clearLoginInfo();

                        cancelWaitDialog();
                        App.showToast(getString(R.string.NewLanguage10));

                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        // Clearing the task restarts the app at LoginActivity, so Back cannot
                        // return to screens of the deleted account.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                });
            }
        });
        manager.start();
    }

    /**
     * Builds a new dialog on every call. With empty tips, tv_content keeps its layout visibility.
     * Being non-cancelable, the dialog can't be dismissed with Back while a request is pending.
     */
    public void showWaitDialog(String tips) {
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();

        waitDialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login_normal, null);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(tips)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(tips);
        }
        waitDialog.setCancelable(false);
        waitDialog.show();
        waitDialog.setContentView(view);
    }

    private void cancelWaitDialog() {
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    /**
     * 请求权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the current permission state instead of grantResults. Storage is required and
        // camera is optional: with storage granted and camera denied, the picker opens with its
        // camera flag false; with storage denied, nothing opens.
        boolean cameraPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean readPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (readPermissions) {
            SelectorHelper.selectPicture(this, true, cameraPermissions, REQUEST_CODE_SELECT_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The selector returns its picks under "key_back_pictures"; only the first
                    // entry is used.
                    ArrayList<String> tempList = data.getStringArrayListExtra("key_back_pictures");
                    if (tempList != null && tempList.size() > 0) {
                        headPath = tempList.get(0);
                        File file = new File(headPath);
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(headPath);
                            // Files over 1,000,000 bytes are recompressed and saved under a random
                            // 6-character .png name in the head-picture folder, and that copy is
                            // uploaded. For example, a 2.5 MB photo gets a new path, while an 800
                            // KB one is uploaded from its original path.
                            if (file.length() > 1000 * 1000) {
                                bitmap = compressImage(bitmap);
                                headPath = FileManager.getHeadPicturePath() + Utils.getStringRandom(6) + ".png";
                                Utils.saveBitmap(bitmap, headPath);
                            }
                            // The oval preview is shown before the upload starts, so it stays on
                            // screen even if the upload fails.
                            civHead.setImageBitmap(ImageUtils.getOvalBitmap(bitmap));
                            showWaitDialog("");
                            updateUserAvatar();
                        }
                    }
                }
                break;
            // Result from ModifyUserNameActivity. It updates the shared user's name and sets
            // number to 1, turns off the row's click, and broadcasts the reset action so other
            // listeners refresh.
            case 1:
                if (resultCode == RESULT_OK) {
                    String account = data.getStringExtra("account");
                    tvCount.setText(account);
                    ivMoreAccount.setBackgroundResource(R.color.transparent);
                    UserInfo userInfo = App.getInstance().getUserInfo();
                    userInfo.setUsername(account);
                    userInfo.setNumber(1);
                    App.getInstance().setUserInfo(userInfo);
                    ltAccount.setClickable(false);
                    sendBroadcast(new Intent("com.tallario.smartlock.api.ACTION_ON_RESET_USERINFO_SUCCESS"));
                }
                break;
            default:
                break;
        }
    }

    private void updateUserAvatar() {
        // On success the shared UserInfo takes the local headPath as its avatar, a broadcast asks
        // listeners to re-fetch user info, and Glide reloads the avatar from that path.
        WXDoorbellAPI.getAPIInstance().updateUserAvatar(headPath, bindUntilEvent(ActivityEvent.DESTROY),
                new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                    @Override
                    public void callback(String result) {
                        cancelWaitDialog();
                        if ("success".equals(result)) {
                            App.showToast(getString(R.string.ShareSettingViewLanguage17));
                            if (App.getInstance().getUserInfo() != null) {
                                App.getInstance().getUserInfo().setAvatar(headPath);
                            }
                            Intent intent = new Intent("com.tallario.smartlock.api.ACTION_ON_RESET_USERINFO_SUCCESS");
                            intent.putExtra("get_user_info", true);
                            sendBroadcast(intent);
                            loadUserAvatar(App.getInstance().getUserInfo());
                        } else {
                            App.showToast(getString(R.string.tips21));
                        }
                    }
                });
    }

    /**
     * 压缩bitmap的质量，使图片<1M
     * @param image Bitmap
     * @return Bitmap
     */
    public static Bitmap compressImage(Bitmap image) {
        // Worked example: quality 100 gives 1500 KB, so it retries at 90, giving 1100 KB, then at
        // 80, giving 900 KB, and stops. The test is on whole kilobytes, so the loop continues only
        // while the output is at least 1001 × 1024 bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 90;
        while (baos.toByteArray().length / 1024 > 1000) {	//循环判断如果压缩后图片是否大于1Mb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        // The JPEG bytes are decoded back to a Bitmap, so the caller gets the quality loss but
        // chooses the file format itself when saving.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs only for touches that no child view consumed. On ACTION_DOWN it hides the soft
        // keyboard from whichever view holds focus, then falls through to the default handling.
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
