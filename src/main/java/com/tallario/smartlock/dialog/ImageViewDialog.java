/*
 * Shows the bitmap given through setBitmap in a title-less dialog as wide as the window and scaled
 * to keep its aspect ratio. A tap on the image or outside it closes the dialog.
 */
package com.tallario.smartlock.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a bitmap (the setup QR code) enlarged on a white full-width dialog; a tap closes it.
 */
public class ImageViewDialog extends DialogFragment {
    /**
     * The bitmap is not saved in the fragment's arguments, so a fragment recreated by the system
     * starts with null here.
     */
    private Bitmap bitmap;

    public ImageViewDialog() {
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog reads the field once.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(requireContext());
        imageView.setBackgroundColor(Color.WHITE);
        // With adjustViewBounds the view's height follows the bitmap's aspect ratio. Together with
        // the MATCH_PARENT width and WRAP_CONTENT height set in onStart, the window is exactly as
        // tall as the scaled image.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(imageView);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The size is set here because the window's layout is applied after the dialog is created.
        // The null checks cover a fragment that has no dialog.
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
