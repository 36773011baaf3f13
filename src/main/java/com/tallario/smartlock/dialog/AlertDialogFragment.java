/*
 * Wraps a platform AlertDialog in a DialogFragment that is set up through the nested Builder. The
 * Builder setters collect a title, a message, two button labels with their click listeners and a
 * cancelable flag. build passes the builder to the constructor, which copies those values into
 * fields and also stores the four texts in the arguments. onCreate refills the texts only when the
 * fragment is being recreated, and onCreateDialog turns the current fields into a new dialog.
 */
package com.tallario.smartlock.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * 提示对话框
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Texts shown in the dialog, copied from the builder and mirrored in the "texts" argument
     * array in the order title, message, negative, positive.
     */
    private String title;
    private String message;
    private String negative;
    /**
     * Listeners are held only in memory and never put in the arguments, so they belong to the
     * instance built from the Builder alone.
     */
    private DialogInterface.OnClickListener negativeListener;
    private String positive;
    private DialogInterface.OnClickListener positiveListener;
    /**
     * Starts false unless the builder sets it; after recreation it is read back in onCreate from
     * the fragment's own cancelable state.
     */
    private boolean mCancelable;

    /**
     * The framework recreates the fragment through this constructor, after a configuration change
     * or a process restore. onCreate then takes the texts back from the arguments; the listeners
     * are gone, so the buttons only close the dialog.
     */
    public AlertDialogFragment() {
    }

    /**
     * Copies every builder option, then applies the cancelable flag to the fragment itself so that
     * it matches the flag later given to the dialog. The texts are kept in the arguments too.
     */
    public AlertDialogFragment(Builder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.negative = builder.negative;
        this.positive = builder.positive;
        this.negativeListener = builder.negativeListener;
        this.positiveListener = builder.positiveListener;
        this.mCancelable = builder.mCancelable;
        setCancelable(this.mCancelable);
        Bundle args = new Bundle();
        // This order is what onCreate relies on, reading indexes 0 to 3 back in the same sequence.
        args.putStringArray("texts", new String[]{title, message, negative, positive});
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the no-argument constructor built this instance, so the fields
        // start empty and must be refilled from the saved arguments.
        if (savedInstanceState != null) {
            String[] texts = requireArguments().getStringArray("texts");
            title = texts[0];
            message = texts[1];
            negative = texts[2];
            positive = texts[3];
            // DialogFragment saves and restores its own cancelable flag, so that flag, not the
            // lost field, is the source here.
            mCancelable = isCancelable();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The fields hold either the builder values or the restored texts; a null listener still
        // lets a button tap dismiss the dialog.
        return new AlertDialog.Builder(getContext()).setTitle(this.title)
                .setMessage(this.message)
                .setNegativeButton(this.negative, this.negativeListener)
                .setPositiveButton(this.positive, this.positiveListener)
                .setCancelable(this.mCancelable)
                .create();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    public static class Builder {
        private String title;
        private String message;
        private String negative;
        private DialogInterface.OnClickListener negativeListener;
        private String positive;
        private DialogInterface.OnClickListener positiveListener;
        /**
         * A boolean field starts false, so a dialog built without calling setCancelable cannot be
         * cancelled with back or an outside touch.
         */
        private boolean mCancelable;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        /**
         * The title argument here is the button label, not the dialog title.
         */
        public Builder setNegativeButton(String title, DialogInterface.OnClickListener listener) {
            this.negative = title;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String title, DialogInterface.OnClickListener listener) {
            this.positive = title;
            this.positiveListener = listener;
            return this;
        }

        public AlertDialogFragment build() {
            return new AlertDialogFragment(this);
        }
    }
}
