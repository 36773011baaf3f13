/*
 * Forwards a click to the presenter. The constructor captures the presenter, a dialog, an
 * RxFragment, a context, three strings and a position, and onClick passes all of them, plus the
 * clicked view, to the presenter's _lambda$showItemLongPressDialog$3$ServerMessagePresenter
 * method.
 */
package com.tallario.smartlock.mvp.presenter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.trello.rxlifecycle3.components.support.RxFragment;

public final class _$$Lambda$ServerMessagePresenter$oVK_Hz8oB8wCKQ5sYg7bRq7xUpg implements View.OnClickListener {
    private final Context context;
    private final Dialog dialog;
    private final RxFragment fragment;
    private final int position;
    private final String firstText;
    private final String secondText;
    private final String thirdText;
    private final ServerMessagePresenter presenter;

    /**
     * The arguments str, str2, str3 and i are stored as firstText, secondText, thirdText and
     * position. onClick passes them in that same order, after dialog, fragment and context.
     */
    public _$$Lambda$ServerMessagePresenter$oVK_Hz8oB8wCKQ5sYg7bRq7xUpg(ServerMessagePresenter serverMessagePresenter, Dialog dialog, RxFragment rxFragment, Context context, String str, String str2, String str3, int i) {
        this.presenter = serverMessagePresenter;
        this.dialog = dialog;
        this.fragment = rxFragment;
        this.context = context;
        this.firstText = str;
        this.secondText = str2;
        this.thirdText = str3;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        this.presenter._lambda$showItemLongPressDialog$3$ServerMessagePresenter(this.dialog, this.fragment, this.context, this.firstText, this.secondText, this.thirdText, this.position, view);
    }
}
