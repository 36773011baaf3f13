/*
 * Shared base activity built on RxAppCompatActivity, which supplies lifecycle binding. It requests
 * landscape when Utils.isRunningTv reports a TV and portrait otherwise. A subclass can override
 * this by requesting an orientation after super.onCreate.
 */
package com.tallario.smartlock.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tallario.smartlock.utils.Utils;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

public class BaseActivity extends RxAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isRunningTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制横屏
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏
        }
    }
}
