/*
 * Shows the user's name, a contact line and the avatar, plus a QR code of the user's data with the
 * round avatar drawn in its middle. The user must arrive as a Serializable "UserInfo" extra;
 * anything else closes the screen. Glide loads the avatar as a bitmap. On both success and
 * failure, the QR encoding is posted to ivQrcode, so it runs only after ivHead has an image and
 * layout has had a chance to set the parent width that sizes the code.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.tallario.libscan.encoding.EncodingUtils;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.QRCodeVo;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.widget.RoundedImageView;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.Serializable;

public class MyQrcodeActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "MyQrcodeActivity>>";

    private Button btnBack;
    private TextView tvTitle;
    private TextView tvAccount, tvEmail;
    private RoundedImageView ivHead;
    /**
     * Set only from the launch intent; encodeQRCode returns early while it is null.
     */
    private UserInfo vo;
    private ImageView ivQrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(getResources().getColor(R.color.ColorTheme)))
                .light(false)
                .applyStatusBar();
        initView();
        initEvent();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.UserInfoViewLanguage11);
        ivHead = findViewById(R.id.iv_head);
        btnBack = findViewById(R.id.btn_back);
        ivQrcode = findViewById(R.id.iv_qrcode);
        tvAccount = findViewById(R.id.tv_account);
        tvEmail = findViewById(R.id.tv_email);
        Intent intent = getIntent();
        Serializable serializableExtra = intent.getSerializableExtra("UserInfo");
        if (serializableExtra instanceof UserInfo) {
            vo = (UserInfo) serializableExtra;
            tvAccount.setText(vo.getUsername());
            String contactInfo = getEmail(vo);
            // An empty contact string hides the line with GONE instead of showing a blank row.
            if (TextUtils.isEmpty(contactInfo)) {
                tvEmail.setVisibility(View.GONE);
            } else {
                tvEmail.setVisibility(View.VISIBLE);
                tvEmail.setText(contactInfo);
            }
            Glide.with(this).asBitmap().load(vo.getAvatar()).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Fallback image, so encodeQRCode still has a drawable to put in the centre of
                    // the code. Returning false lets Glide continue its normal failure handling.
                    ivHead.setImageResource(R.mipmap.ic_head_normal);
                    ivQrcode.post(new Runnable() {
                        @Override
                        public void run() {
                            encodeQRCode();
                        }
                    });
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, @Nullable Object model, Target<Bitmap> target, @Nullable DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets the target below receive the bitmap.
                    return false;
                }
            }).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    ivHead.setImageBitmap(resource);
                    ivQrcode.post(new Runnable() {
                        @Override
                        public void run() {
                            encodeQRCode();
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    private String getEmail(UserInfo vo) {
        // Email wins; with no email the masked phone is used, and with neither the result is "".
        // Example: an empty email and a stored phone give getPhoneWithAsterisk().
        String tel = !TextUtils.isEmpty(vo.getPhone()) ? vo.getPhoneWithAsterisk() : "";
        String email = !TextUtils.isEmpty(vo.getEmail()) ? vo.getEmail() : tel;
        return email;
    }

    private void encodeQRCode() {
        if (vo == null) {
            return;
        }
        View parent = (View) ivQrcode.getParent();
        // The code is a square as wide as the image's parent, which is why the call is posted
        // instead of made before layout.
        int size = parent.getWidth();
        // The avatar is read back from ivHead, so whatever is shown there, loaded or fallback,
        // becomes the oval centre image.
        Bitmap qrCode = EncodingUtils.createQRCode(QRCodeVo.encode(1000, QRCodeVo.UserData(vo)), size, size, 3, ImageUtils.getOvalBitmap(ImageUtils.drawableToBitmap(ivHead.getDrawable())));
        ivQrcode.setImageBitmap(qrCode);
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
