/*
 * Sends the brightness request through the doorbell API singleton and turns its string result into
 * a call to onSuccess or onFailed on the given presenter.
 */
package com.tallario.smartlock.mvp.model;

import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.mvp.contract.EvBrightnessContract;

public class EvBrightnessModel implements EvBrightnessContract.Model  {

    @Override
    public void setEvBrightness(String devMSN, int brightness, EvBrightnessContract.Presenter presenter) {
        WXDoorbellAPI.getAPIInstance().setEvBrightness(devMSN, brightness,new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String result) {
                // The literal is the receiver, so a null result counts as failure instead of
                // throwing; any text other than exactly "success" calls onFailed.
                if("success".equals(result)){
                    presenter.onSuccess();
                }else{
                    presenter.onFailed();
                }
            }
        });
    }
}
