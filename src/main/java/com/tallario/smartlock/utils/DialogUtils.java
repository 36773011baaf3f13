/*
 * Builds and shows three custom dialogs on an AlertDialog with the StyleDimDialog theme: a
 * confirm/cancel prompt, a phone-or-email chooser that opens ChangeBindingInfoActivity, and a
 * single-choice list anchored to the bottom of the screen. Each method inflates a layout and
 * stores the dialog as the tag of its clickable views so that their listeners can close it. It
 * then shows the dialog and puts the inflated view in place. Callers get results through
 * DialogCallBack, an OnCancelListener or a SignleChoiceAdapter.OnItemClickListener.
 */
package com.tallario.smartlock.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.view.ChangeBindingInfoActivity;
import com.tallario.smartlock.view.adapter.SignleChoiceAdapter;

import java.util.List;

public class DialogUtils {
    /**
     * Each button dismisses the dialog first and then calls onConfirm or onCancel on back, if back
     * is non-null. isKeyCancel and isTouchCancel decide whether the back key and a touch outside
     * the dialog close it, and closing it that way calls neither callback because no cancel
     * listener is set.
     */
    public static void showConfirmDialog(
            final Context context, final String content,
            final String confirmStr, final String cancelStr,
            boolean isTouchCancel,
            boolean isKeyCancel,
            final DialogCallBack back) {
        final AlertDialog dialog = new AlertDialog.Builder(
                context, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_tip_with_confirm_cancel, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnConfirm.setText(confirmStr);
        btnCancel.setText(cancelStr);
        tvContent.setText(content);
        // The dialog is reached through the clicked view's tag, and the instanceof check skips the
        // dismissal if the tag is missing.
        btnConfirm.setTag(dialog);
        btnCancel.setTag(dialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof AlertDialog) {
                    ((AlertDialog) view.getTag()).dismiss();
                }
                if (null != back) {
                    back.onCancel();
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof AlertDialog) {
                    ((AlertDialog) view.getTag()).dismiss();
                }
                if (back != null) {
                    back.onConfirm();
                }
            }
        });
        // Order matters: setCanceledOnTouchOutside(true) also makes the dialog cancelable, so with
        // isTouchCancel true and isKeyCancel false the back key still closes it.
        dialog.setCancelable(isKeyCancel);
        dialog.setCanceledOnTouchOutside(isTouchCancel);
        // setContentView runs after show() because AlertDialog installs its own layout when it is
        // first created, and that layout would replace a view set earlier.
        dialog.show();
        dialog.setContentView(view);
    }

    /**
     * Same prompt, closable by both the back key and an outside touch.
     */
    public static void showConfirmDialog(
            final Context context, final String content,
            final String confirmStr, final String cancelStr,
            final DialogCallBack back) {
        showConfirmDialog(context, content, confirmStr, cancelStr, true, true, back);
    }

    /**
     * Returns the dialog after it is shown. The phone and email entries dismiss it and start
     * ChangeBindingInfoActivity with a "type" extra of "phone" or "email". dismiss() does not fire
     * listener.
     */
    public static AlertDialog showDialog(final Context context, boolean isTouchCancel, DialogInterface.OnCancelListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_binding_info, null);
        LinearLayout ltPhone = view.findViewById(R.id.lt_phone);
        LinearLayout ltEmail = view.findViewById(R.id.lt_email);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        ltPhone.setTag(dialog);
        ltEmail.setTag(dialog);
        tvCancel.setTag(dialog);

        ltPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
                context.startActivity(new Intent(context, ChangeBindingInfoActivity.class)
                        .putExtra("type", "phone"));
            }
        });
        ltEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }

                context.startActivity(new Intent(context, ChangeBindingInfoActivity.class)
                        .putExtra("type", "email"));
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() lets the listener passed to showDialog run, just
                // as the back key or an outside touch (when isTouchCancel is true) do.
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).cancel();
                }
            }
        });

        dialog.setCanceledOnTouchOutside(isTouchCancel);
        dialog.setOnCancelListener(listener);
        dialog.show();
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * targets and checkIndex go straight to SignleChoiceAdapter. Picking an item dismisses the
     * dialog before its position is passed to listener. The cancel entry and outside touches close
     * the dialog with no callback.
     */
    public static AlertDialog showSingleDialogShowInButtom(final Context context, String title,
                                                           List<SignleChoiceAdapter.ChoseItem> targets, int checkIndex, final SignleChoiceAdapter.OnItemClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.StyleDimDialog)
                .create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_signle_choice, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        RecyclerView rv = view.findViewById(R.id.rv);

        tvTitle.setText(title);
        tvCancel.setTag(dialog);
        rv.setAdapter(new SignleChoiceAdapter(targets, checkIndex, new SignleChoiceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(pos);
                }
            }
        }));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setContentView(view);
        // The window is set up after show(). If the dialog has no window, null is returned even
        // though the dialog is already on screen. Otherwise the window spans the full width at the
        // bottom and uses the Anim_bottom_dialog animation.
        Window widow = dialog.getWindow();
        if (widow == null) {
            return null;
        }
        widow.setGravity(Gravity.BOTTOM);
        widow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        widow.setWindowAnimations(R.style.Anim_bottom_dialog);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Used by showConfirmDialog: onConfirm for the confirm button and onCancel for the cancel
     * button, each called after the dialog is dismissed.
     */
    public interface DialogCallBack {
        void onConfirm();

        void onCancel();
    }
}
