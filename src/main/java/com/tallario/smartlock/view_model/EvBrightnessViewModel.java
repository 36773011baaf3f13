/*
 * Keeps one brightness progress value in LiveData, starting unset, so screens observing it receive
 * each new value.
 */
package com.tallario.smartlock.view_model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EvBrightnessViewModel extends ViewModel {
    private MutableLiveData<Integer> progressData = new MutableLiveData<>();

    //改变亮度
    public void setProgressData(int progress) {
        // setValue must be called on the main thread.
        progressData.setValue(progress);
    }

    //获得亮度
    public LiveData<Integer> getProgressData() {
        return progressData;
    }

}
