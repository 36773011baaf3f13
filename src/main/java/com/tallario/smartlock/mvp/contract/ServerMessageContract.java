/*
 * Declares the contract between a server-message screen and its presenter. The presenter shows
 * date, device and message-type pop-up windows, loads date groups and event lists, and plays,
 * deletes and renames events. It reports back through the View callbacks. Calls that load data
 * take an RxFragment alongside their arguments. A separate listener interface lets an adapter pass
 * on changed filter items, and POP_TYPE holds integer codes for the three pop-up kinds.
 */
package com.tallario.smartlock.mvp.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.FilterItemVo;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.List;

public interface ServerMessageContract {

    interface View {
        void onFilterPopWindowSelect(int parentPosition, List<FilterItemVo> filterItemVoList);
        void onDatePopWindowSelect(int parentPosition);
        void onPopWindowDismiss(int type);
        void refreshAdapter();
        void onLoadFinish();
        void showLowPowerDialog();
        void handlerEventListByDateResp(Intent intent);
        void onLoadDateListSuccess(List<MsgGroupDateVo> dateList);
        void onLoadDateListError();
        void playVideo(String url);
        void setDownloadEventInfo(EventInfo eventInfo);
        void onDeleteResult(boolean result, long eventInfoId);
        void onRenameMarksOk(String devMSN, String markName, int markType, String remarks);
        void showWaitDialog();
        void dismissWaitDialog();
    }

    /**
     * Callback an adapter can be given to report a changed filter item list, without needing the
     * rest of the View contract.
     */
    interface AdapterOnFilterChangeListener{
        void OnFilterChangeListener(List<FilterItemVo> itemList);
    }

    interface Presenter{
        void showDatePopWindow(Activity parent, android.view.View v, List<MsgGroupDateVo> dateList, int position);
        void showMessageTypePopWindow(Activity parent, android.view.View v, List<FilterItemVo> itemList);
        void showDevicePopWindow(Activity parent, android.view.View v, List<FilterItemVo> deviceList);
        /**
         * TYPE and PAGE_NAVI are plain ints here; their meaning is left to the implementing
         * presenter.
         */
        void getEventInfoDataList(RxFragment fragment, List<MsgGroupDateVo> dateList, int TYPE, int PAGE_NAVI);
        void loadDateList(RxFragment fragment);
        void handlerPlay(RxFragment fragment, EventInfo eventInfo);
        void showItemLongPressDialog(RxFragment fragment, Context context, String devMSN, long id, String markName, String remarks, int type);
        void deleteEventInfoById(RxFragment fragment,long id);
        void renameMarks(RxFragment fragment, String devMSN, String markName, int markType, String remarks);
        void showToast(String msg);
        void setFragmentCanView(boolean isCanView);
        void destroyView();
    }

    /**
     * Constants in an interface are implicitly public static final, so these codes can be
     * referenced as ServerMessageContract.POP_TYPE.DATE and so on.
     */
    interface POP_TYPE {
        int DATE = 1;//时间
        int DEVICE = 2;//设备
        int MESSAGE_TYPE = 3;//事件类型
    }

}
