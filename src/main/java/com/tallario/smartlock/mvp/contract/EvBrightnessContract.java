/*
 * Declares the view, presenter and model roles for setting a device brightness: the model reports
 * to presenter callbacks, which the presenter passes on to the view.
 */
package com.tallario.smartlock.mvp.contract;

public interface EvBrightnessContract {

    interface View {
        void doSetEvBrightnessResult(boolean isSuccess);
        void showWaitDailog();
        void closeWaitDailog();
    }

    interface Presenter {
        void onSuccess();
        void onFailed();

        void destoryView();
    }

    interface Model {
        void setEvBrightness(String devMSN, int brightness, EvBrightnessContract.Presenter presenter);
    }
}
