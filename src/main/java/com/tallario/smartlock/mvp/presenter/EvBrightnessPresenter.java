/*
 * Presenter for the brightness setting that creates its own model and passes itself as the
 * callback target. It forwards success or failure to a weakly held view as a boolean.
 */
package com.tallario.smartlock.mvp.presenter;

import com.tallario.smartlock.mvp.contract.EvBrightnessContract;
import com.tallario.smartlock.mvp.model.EvBrightnessModel;

import java.lang.ref.WeakReference;

public class EvBrightnessPresenter implements EvBrightnessContract.Presenter {

    private WeakReference<EvBrightnessContract.View> view;
    private EvBrightnessContract.Model model;

    public EvBrightnessPresenter(EvBrightnessContract.View view) {
        this.view = new WeakReference<>(view);
        this.model = new EvBrightnessModel();
    }

    @Override
    public void onSuccess() {
        // The view may already have been cleared by destoryView or collected, so each callback
        // checks it first and drops a late result.
        if(this.view != null && this.view.get() != null){
            this.view.get().doSetEvBrightnessResult(true);
        }
    }

    @Override
    public void onFailed() {
        if(this.view != null && this.view.get() != null){
            this.view.get().doSetEvBrightnessResult(false);
        }
    }

    @Override
    public void destoryView() {
        if(this.view != null){
            this.view.clear();
        }
        this.view = null;
    }

    public void setEvBrightness(String devMSN, int brightness){
        model.setEvBrightness(devMSN, brightness, this);
    }
}
