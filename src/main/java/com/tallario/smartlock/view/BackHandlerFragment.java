/*
 * Base fragment for back-press handling. In onCreate the host activity must implement
 * BackHandledInterface, or a ClassCastException is thrown. Each onStart registers the fragment
 * with the host, so the fragment started most recently is the one whose onBackPressed the host can
 * call.
 */
package com.tallario.smartlock.view;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.trello.rxlifecycle3.components.support.RxFragment;

public abstract class BackHandlerFragment extends RxFragment {

    public interface BackHandledInterface {

        void setSelectedFragment(BackHandlerFragment backHandledFragment);
    }

    protected BackHandledInterface mBackHandledInterface;

    public BackHandlerFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(getActivity() instanceof BackHandledInterface)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.mBackHandledInterface = (BackHandledInterface) getActivity();
        }
    }

    //告诉Activity我就是你要处理返回事件的Fragment
    @Override
    public void onStart() {
        super.onStart();
        mBackHandledInterface.setSelectedFragment(this);
    }

    public abstract boolean onBackPressed();
}
