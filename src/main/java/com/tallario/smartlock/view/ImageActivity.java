/*
 * Full-screen pager for either one local image file (EXTRA_PATH) or a serialized list of event
 * images opened at a given position. Each page change updates the "n/total" counter and the file
 * name used when saving. A long press on a page, or onMore for the current page, opens a bottom
 * dialog to share or save the displayed drawable. ImageAdapter inflates one view per page and
 * loads it through loadImage, which picks an error image from the event type and rotates the
 * bitmap by the event's orientation. The current position survives recreation through
 * onSaveInstanceState.
 */
package com.tallario.smartlock.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.MediaVo;
import com.tallario.smartlock.utils.FileManager;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.NoScrollViewPager;
import com.tallario.smartlock.widget.ScaleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 放大图片的页面，后续的操作：例如分享图片，保存照片
 */
public class ImageActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, ScaleView.LongClickListener {

    private String TAG = "ImageActivity>>";

    private NoScrollViewPager vpImage;
    private TextView tvCount;
    /**
     * Index of the page being shown. It is restored from saved state first, then from the intent,
     * and updated on every page selection.
     */
    private int currentPosition;
    private AlertDialog alertDialog;
    private Vibrator vibrator;
    private ImageAdapter adapter;

    /**
     * Backing list for ImageAdapter. getCount and loadImage both index into it.
     */
    public ArrayList<EventInfo> eventInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the feature request and the fullscreen flag must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);

        initView();
        initEvent();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True when a single local file path was passed. The dialog then hides the save button.
     */
    private boolean isLocal = false;
    private String path;
    private void initView() {
        vpImage = (NoScrollViewPager) findViewById(R.id.vp_image);
        tvCount = (TextView) findViewById(R.id.tv_count);
        adapter = new ImageAdapter();
        vpImage.setAdapter(adapter);

        vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
    }

    private void initEvent() {
        vpImage.addOnPageChangeListener(this);
        tvCount.setOnClickListener(this);
    }

    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("position");
        } else {
            currentPosition = getIntent().getIntExtra("position", -1);
        }
        // -1 means no custom error image was supplied, and loadImage falls back to
        // img_load_failed.
        defaultErrorImageID = getIntent().getIntExtra("defaultErrorImageID", -1);
        path = getIntent().getStringExtra("EXTRA_PATH");
        // A local path takes precedence over any image list. In this mode the counter text and
        // imageName stay unset, because handlerSelectedImage is not called.
        if (!TextUtils.isEmpty(path)) {
            isLocal = true;
            eventInfos.clear();
            eventInfos.add(new EventInfo(path));
            adapter.notifyDataSetChanged();
        } else if (currentPosition != -1) {
            List<EventInfo> eventInfos = (List<EventInfo>) getIntent().getSerializableExtra("images");
            this.eventInfos.addAll(eventInfos);
            // For example, position 2 with five images shows "3/5" and opens on the third page. A
            // position outside the list closes the screen.
            if (currentPosition >= 0 && this.eventInfos != null && this.eventInfos.size() > currentPosition) {
                tvCount.setText((currentPosition + 1) + "/" + this.eventInfos.size());
                adapter.notifyDataSetChanged();
                vpImage.setCurrentItem(currentPosition);
                handlerSelectedImage(currentPosition);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch reaching the activity itself, one not consumed by the pager's pages, closes the
        // viewer on finger-down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        vpImage.setTag(position);
        handlerSelectedImage(position);
    }

    private String imageName = "";

    /**
     * Out-of-range positions are ignored. Otherwise imageName is built from the event's uid, date
     * and time with a ".png" suffix, and that name is used later by saveImage.
     */
    private void handlerSelectedImage(int position) {
        if (position < 0 || this.eventInfos.size() <= position) {
            return;
        }
        EventInfo eventInfo = this.eventInfos.get(position);
        String uid = eventInfo.getUid();
        String date = eventInfo.getDate();
        String time = eventInfo.getTimeWithoutDate();
        imageName = MediaVo.nameFormat(uid, date, time, ".png");
        currentPosition = position;
        tvCount.setText((currentPosition + 1) + "/" + this.eventInfos.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private boolean isFinishActivity = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_count:
                isFinishActivity = true;
                finish();
                break;
        }
    }

    public void onMore(View v) {
        // Opens the same dialog as a long press, on the pager's primary page. That page is tracked
        // through setPrimaryItem, so nothing happens before a primary item exists or when its
        // image view is not a ScaleView.
        View currentView = adapter.getCurrentView();
        if (currentView instanceof RelativeLayout) {
            RelativeLayout rootView = (RelativeLayout) currentView;
            View childView = rootView.findViewById(R.id.iv_event);
            if (childView instanceof ScaleView) {
                onLongClick((ScaleView) childView);
            }
        }
    }

    @Override
    public void onLongClick(ScaleView scaleView) {
        showShareAndSaveImageDialog(scaleView.getDrawable());
        vibrate();
    }

    private void vibrate() {
        vibrator.vibrate(100);
    }

    /**
     * <p>显示共享和保存图片的提示，通过系统的分享按钮</p>
     */
    private void showShareAndSaveImageDialog(final Drawable drawable) {
        // Each button carries the dialog as its tag. The cancel button uses that tag to find the
        // dialog it closes.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_share_and_save_image, null);
        TextView btnShare = (TextView) view.findViewById(R.id.btn_share);
        TextView btnSave = (TextView) view.findViewById(R.id.btn_save);
        TextView btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        btnShare.setTag(dialog);
        btnSave.setTag(dialog);
        btnCancel.setTag(dialog);

        if (isLocal) {
            btnSave.setVisibility(View.GONE);
        }

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission, this tap only requests it and closes the dialog. The
                // user must tap share again after granting.
                if (ContextCompat.checkSelfPermission(ImageActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ImageActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SDCARD);
                } else {
                    shareImage(drawable);
                }
                dialog.cancel();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ImageActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ImageActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SDCARD);
                } else {
                    if (isLocal) {
                        Utils.shareMsg(ImageActivity.this, getString(R.string.HistoryViewLanguage40),
                                getString(R.string.ShareManagerLanguage4),
                                getString(R.string.ShareManagerLanguage4), path);
                    } else {
                        saveImage(drawable);
                    }
                }
                dialog.cancel();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog d = (AlertDialog) v.getTag();
                if (d != null) {
                    d.cancel();
                }
            }
        });

        // Touching outside the dialog cancels it. The key listener returns false, so keys such as
        // back keep their default handling.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // The width is set after show() so the dialog spans the full screen width, anchored at the
        // bottom.
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams attributes = window.getAttributes();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        attributes.width = dm.widthPixels;
        window.setAttributes(attributes);
        window.setWindowAnimations(R.style.Anim_bottom_dialog);
        // The custom view is set after show(), once the dialog has built its own layout, so it
        // replaces that layout.
        dialog.setContentView(view);
        // Kept so that onSaveInstanceState can dismiss the dialog.
        alertDialog = dialog;
    }

    /**
     * 将Drawable转化为Bitmap并保存
     */
    private void saveImage(Drawable drawable) {
        // A failed drawable conversion returns silently. A failed write is logged, and the
        // folder toast is not shown.
        String folder = MediaVo.folder();
        Bitmap bitmap;
        try {
            bitmap = Utils.drawableToBitmap(drawable);
        } catch (Exception e) {
            return;
        }
        try {
            Utils.saveImage(bitmap, folder, imageName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        App.showToast(folder);
    }

    private void shareImage(Drawable drawable) {
        Bitmap bitmap;
        try {
            bitmap = Utils.drawableToBitmap(drawable);
        } catch (Exception e) {
            return;
        }
        // The share directory is created if absent, or emptied of its direct children, so that
        // only the newest shared image remains there.
        String shareImagePath = FileManager.getShareImagePath();
        File file = new File(shareImagePath);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                for (int i = 0; i < childFiles.length; i++) {
                    childFiles[i].delete();
                }
            }
        }

        // The file is named "share_" plus the current time in yyyy-MM-dd HH:mm:ss, then handed to
        // the share helper by path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        String imagePath = Utils.saveImageAndReturnPath(bitmap, shareImagePath, "share_" + date + ".png");
        Utils.shareMsg(this, getString(R.string.HistoryViewLanguage40),
                getString(R.string.ShareManagerLanguage4),
                getString(R.string.ShareManagerLanguage4), imagePath);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private final int REQUEST_CODE_WRITE_SDCARD = 1;

    /**
     * -1 selects the built-in img_load_failed resource in loadImage.
     */
    private int defaultErrorImageID = -1;

    /**
     * Each page gets a freshly inflated view that is removed again in destroyItem. setPrimaryItem
     * records the view currently shown, for use by onMore.
     */
    private class ImageAdapter extends PagerAdapter {

        private View currentView;

        @Override
        public int getCount() {
            return eventInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentView = (View) object;
        }

        public View getCurrentView() {
            return currentView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View conventView = LayoutInflater.from(ImageActivity.this).inflate(R.layout.item_activity_image_view_pager, null);
            ScaleView ivEvent = conventView.findViewById(R.id.iv_event);
            // The page image is loaded by position, and the page's ScaleView forwards long presses
            // to the activity.
            loadImage(eventInfos.get(position).getImgUrl(), ivEvent, position);
            container.addView(conventView);
            ivEvent.setLongClickListener(ImageActivity.this);
            return conventView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView((View) object);
            } catch (Exception e) {
                LogUtils.d(TAG, "destroyItem: error");
            }
        }
    }

    /**
     * An event with no type gets a plain Glide load with the default error image. Otherwise the
     * type code picks the fallback: for example, "4" gives ic_low_power, while a code not listed,
     * such as "7", keeps the default. The bitmap is then rotated by the event's orientation.
     */
    public void loadImage(String path, ImageView iv, int position) {
        int rid = defaultErrorImageID == -1 ? R.mipmap.img_load_failed : defaultErrorImageID;
        if (eventInfos.get(position).getType() == null) {
            RequestOptions options = new RequestOptions().error(rid)
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            Glide.with(this).load(path).apply(options).into(iv);
            return;
        }
        String type = eventInfos.get(position).getType();
        switch (type) {
            case "2":
            case "3":
            case "5":
            case "6":
                rid = R.mipmap.img_lock_event;
                break;
            case "4":
                rid = R.mipmap.ic_low_power;
                break;
            case "8":
                rid = R.mipmap.ic_low_temp;
                break;
            case "9":
                rid = R.mipmap.ic_high_temp;
                break;
            case "20":
                rid = R.mipmap.ic_device_offline;
                break;
            case "10":
                rid = R.mipmap.ic_noise;
                break;
        }

        RequestOptions options = new RequestOptions().error(rid)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        // An effectively final copy of rid, so the anonymous listener can capture it.
        int finalRid = rid;
        Glide.with(this).asBitmap().load(path).apply(options).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // The target below only overrides onResourceReady, so the listener sets the
                // fallback image itself when the load fails.
                iv.setImageResource(finalRid);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // The loaded bitmap is rotated by the event's orientation before display, so the
                // page shows the rotated copy.
                Bitmap rotateBitmap = ImageUtils.getRotateBitmap(resource, eventInfos.get(position).getOrientation());
                iv.setImageBitmap(rotateBitmap);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page is saved for initData. The open dialog is dismissed so it is not left
        // on the window being torn down.
        outState.putInt("position", currentPosition);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
