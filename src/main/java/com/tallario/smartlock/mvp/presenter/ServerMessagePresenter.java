/*
 * Drives the server event-message screen. It loads the list of event dates and each date's event
 * pages from WXDoorbellAPI, keeping the date groups in MessageGroupDataBase as an offline
 * fallback, and shows the date, device and message-type filter popups and the long-press delete
 * and rename dialogs. For events not yet on disk it downloads the video through one static
 * AvClient: handlerPlay, then requestToken, createClient and clientResultCallBack, which starts
 * the download; progress packets then reach handlerFileResp, and closeClient ends it. The view
 * field is nulled in destroyView, so every asynchronous callback checks it, and isFragmentCanView
 * gates toasts and client work.
 */
package com.tallario.smartlock.mvp.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.AvClient;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.db.EventInfoDataBase;
import com.tallario.smartlock.db.MessageGroupDataBase;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.FileVo;
import com.tallario.smartlock.model.FilterItemVo;
import com.tallario.smartlock.model.LiveTokenVo;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.mvp.contract.ServerMessageContract;
import com.tallario.smartlock.pop.DatePartShadowPopupView;
import com.tallario.smartlock.pop.MessageFilterPopupView;
import com.tallario.smartlock.utils.DialogUtils;
import com.tallario.smartlock.utils.FiltersUtils;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.adapter.DeviceFilterAdapter;
import com.tallario.smartlock.view.adapter.MessageTypeFilterAdapter;
import com.tallario.smartlock.widget.PlaybackView;
import com.tallario.smartlock.widget.smartpopupwindow.SmartPopupWindow;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServerMessagePresenter implements ServerMessageContract.Presenter {
    private ServerMessageContract.View view;
    /**
     * Message codes for the main-thread handler; TAG_DOWNLOAD_TIMEOUT fires when no download
     * progress arrives in time, and TAG_DEVICE_OFFLINE fires after a failed connect.
     */
    private static final int TAG_DOWNLOAD_TIMEOUT = 0;//执行下载的标志
    private static final int TAG_DEVICE_OFFLINE = 1;//设备离线的标志
    /**
     * Re-entry guard for handlerPlay. It is set at the start of a play request and cleared when
     * that request ends: an immediate local play, a toggle-off, a token failure, the fragment
     * being hidden when the token arrives, or clientResultCallBack.
     */
    private boolean isAVButtonClick = false;
    private SmartPopupWindow popupWindow;
    /**
     * Static, so every presenter instance shares one client; handlerPlay compares its uid with the
     * tapped event's uid to decide between cancelling and starting a download.
     */
    public static AvClient client;
    /**
     * Offset recorded by the last loadDateList; getEventInfoDataList reloads the date list
     * whenever the current offset differs from it, which also covers the case where no load has
     * run yet, as long as TimeUtils never returns this initial value.
     */
    private int localTimeZoneOffset = -10000;

    /**
     * Re-armed on every progress packet, so it limits the silence between packets and not the
     * total download time.
     */
    private int downloadTimeoutMs = 15 * 1000;

    /**
     * Updated by setFragmentCanView; while false, toasts are dropped, client command handling is
     * skipped and a fetched token is discarded.
     */
    private boolean isFragmentCanView = false;
    /**
     *下载超时 Handler
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_DOWNLOAD_TIMEOUT:
                    if (null != view){
                        view.setDownloadEventInfo(null);
                    }
                    showToast(App.getInstance().getString(R.string.tips15));
                    closeClient();
                    break;
                case TAG_DEVICE_OFFLINE: {
                    if (view !=null ){
                        view.setDownloadEventInfo(null);
                    }
                    closeClient();
                    showToast(App.getInstance().getString(R.string.LiveViewLanguage12));
                }
                break;
            }
            return false;
        }
    });

    /**
     * Created on first use and then reused for both the device and the message-type filter;
     * showPopWindow swaps its adapter and dismiss callback.
     */
    private MessageFilterPopupView messageFilterPopupView;
    // 筛选 日期滚轮
    private DatePartShadowPopupView dateView;

    public ServerMessagePresenter(ServerMessageContract.View view) {
        this.view = view;
    }

    @Override
    public void destroyView() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        closeClient();
        this.view = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setFragmentCanView(boolean fragmentCanView) {
        isFragmentCanView = fragmentCanView;
        if (!fragmentCanView) {
            closeClient();
        }
    }

    @Override
    public void showDatePopWindow(Activity activity, View layout, List<MsgGroupDateVo> dateList, int fromAdapter) {
        // The dismiss callback reports code 1 for the date popup; the device and message-type
        // popups use 2 and 3.
        if (dateView == null) {
            dateView = (DatePartShadowPopupView) new XPopup.Builder(activity)
                    .atView(layout)
                    .dismissOnTouchOutside(true)
                    .setPopupCallback(new SimpleCallback() {
                        @Override
                        public void onDismiss(BasePopupView popupView) {
                            if (view != null) {
                                view.onPopWindowDismiss(1);
                            }
                        }
                    })
                    .asCustom(new DatePartShadowPopupView(activity, dateList, fromAdapter, position -> {
                        if (view != null) {
                            view.onDatePopWindowSelect(position);
                        }
                    }));
        }
        dateView.show();
    }

    @Override
    public void showDevicePopWindow(Activity activity, View layout, List<FilterItemVo> filters) {
        // Marks a device as checked when its filter array has the same content as the filter of
        // any current selection. Example: if filters holds one item whose filter equals
        // devList[1]'s, only index 1 ends up checked. When filters is null, the flags returned by
        // FiltersUtils are left as they are.
        List<FilterItemVo> devList = FiltersUtils.getDeviceFilterList(activity);
        if (filters != null) {
            for (int i = 0; i < devList.size(); i++) {
                boolean isChecked = false;
                for (int j = 0; j < filters.size(); j++) {
                    if (Arrays.equals(devList.get(i).getFilter(), filters.get(j).getFilter())) {
                        isChecked = true;
                        break;
                    }
                }
                devList.get(i).setChecked(isChecked);
            }
        }

        // Selections from this popup reach the view with code 2, the same code its dismiss
        // callback reports.
        DeviceFilterAdapter adapter = new DeviceFilterAdapter(devList, selectList -> {
            if (view != null) {
                view.onFilterPopWindowSelect(2, selectList);
            }
        });

        showPopWindow(activity, layout, adapter, 2);
    }

    @Override
    public void showMessageTypePopWindow(Activity activity, View layout, List<FilterItemVo> filters) {
        // Same check-marking as the device list, compared by array content against the current
        // selections.
        List<FilterItemVo> messageTypeList = FiltersUtils.getEventType(activity);
        if (filters != null) {
            for (int i = 0; i < messageTypeList.size(); i++) {
                boolean isChecked = false;
                for (int j = 0; j < filters.size(); j++) {
                    if (Arrays.equals(messageTypeList.get(i).getFilter(), filters.get(j).getFilter())) {
                        isChecked = true;
                        break;
                    }
                }
                messageTypeList.get(i).setChecked(isChecked);
            }
        }
        // Code 3 identifies the message-type filter in both the select and the dismiss callbacks.
        MessageTypeFilterAdapter adapter = new MessageTypeFilterAdapter(messageTypeList, selectList -> {
            if (view != null) {
                view.onFilterPopWindowSelect(3, selectList);
            }
        });
        showPopWindow(activity, layout, adapter, 3);
    }

    /**
     * Shares one popup between filter types. On reuse it replaces the dismiss callback before
     * swapping the adapter, because the callback built at creation captured the first call's type
     * and would otherwise report it for every later filter.
     */
    private void showPopWindow(Activity activity, View layout, RecyclerView.Adapter adapter, final int type) {
        if (messageFilterPopupView == null) {
            messageFilterPopupView = (MessageFilterPopupView) new XPopup.Builder(activity).atView(layout)
                    .dismissOnTouchOutside(true)
                    .setPopupCallback(new SimpleCallback() {
                        @Override
                        public void onDismiss(BasePopupView popupView) {
                            if (view != null) {
                                view.onPopWindowDismiss(type);
                            }
                        }
                    }).asCustom(new MessageFilterPopupView(activity, adapter));
        } else {
            messageFilterPopupView.popupInfo.xPopupCallback = new SimpleCallback() {
                @Override
                public void onDismiss(BasePopupView popupView) {
                    if (view != null) {
                        view.onPopWindowDismiss(type);
                    }
                }
            };
            messageFilterPopupView.setAdapter(adapter);
        }
        messageFilterPopupView.show();
    }

    @Override
    public void loadDateList(RxFragment fragment) {
        // Recorded before the request, so getEventInfoDataList can detect a later time-zone change
        // and trigger this reload again.
        localTimeZoneOffset = TimeUtils.getTimeZoneOffset();
        // Bound to the fragment's DESTROY event, so no callback is delivered after the fragment is
        // destroyed.
        WXDoorbellAPI.getAPIInstance().getEventDateByTimeStamp(fragment.bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<List<MsgGroupDateVo>, String>() {
                    @Override
                    public void onSuccess(List<MsgGroupDateVo> msgGroupDateVos) {
                        // Stores the fresh groups before handing them on, so a later "error"
                        // failure can fall back to them.
                        MessageGroupDataBase.getInstance().saveMessageGroupData(msgGroupDateVos);
                        if (view != null) {
                            view.onLoadDateListSuccess(msgGroupDateVos);
                        }
                    }

                    @Override
                    public void onFailed(String err) {
                        // Only the "error" failure falls back to cached groups from
                        // getGroupDataByDateFromNow(15); a null result reports a load error.
                        // "invalid token" logs the user out, and any other failure leaves the view
                        // without a callback.
                        if ("error".equals(err)) {
                            List<MsgGroupDateVo> msgGroupDateVos = MessageGroupDataBase.getInstance().getGroupDataByDateFromNow(15);
                            if (msgGroupDateVos == null) {
                                if (view != null) {
                                    view.onLoadDateListError();
                                }
                            } else {
                                if (view != null) {
                                    view.onLoadDateListSuccess(msgGroupDateVos);
                                }
                            }
                            return;
                        }
                        if ("invalid token".equals(err)) {
                            App.getInstance().logout(App.getInstance().getString(R.string.LoginViewLanguage9));
                        }
                    }
                });
    }

    @Override
    public void getEventInfoDataList(RxFragment fragment, List<MsgGroupDateVo> dateList, int fromAdapter, int page) {
        // With no date groups there is nothing to page, so the view is only told that loading
        // finished.
        if (dateList == null || dateList.size() == 0) {
            if (view != null) {
                view.onLoadFinish();
            }
            return;
        }
        // fromAdapter is used as an index into dateList; that group is flagged as loading before
        // the request starts.
        dateList.get(fromAdapter).setLoad(true);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String minDate;
        // The last group is expected to be today's. If reading its time throws, today's date is
        // used instead, so only the time-zone check can force a reload.
        try {
            minDate = dateList.get(dateList.size() - 1).getTime();
        } catch (Exception e) {
            minDate = simpleDateFormat.format(new Date());
        }
        // Reloads the date list instead of fetching a page when the time zone changed or the last
        // group's date is no longer today, for example after midnight. The page request is
        // dropped, and onLoadFinish is not called on this path.
        if ((localTimeZoneOffset != TimeUtils.getTimeZoneOffset()) || !minDate.equals(simpleDateFormat.format(new Date()))) {
            loadDateList(fragment);
            return;
        }
        String dateStr = dateList.get(fromAdapter).getTime();
        int selectNum = dateList.get(fromAdapter).getEventInfos().size();
        long id = -1;
        // 加载更多的时候 需要带上上次最后一条事件
        if (page > 0 && selectNum > 0) {
            id = dateList.get(fromAdapter).getEventInfos().get(selectNum - 1).getId();
        }
        // The group's total and its current event count go with the request, and the result comes
        // back as an Intent that the view unpacks itself.
        WXDoorbellAPI.getAPIInstance().getEventInfoData(dateStr, page, fromAdapter, dateList.get(fromAdapter).getTotal(), dateList.get(fromAdapter).getEventInfosSize(), id, fragment.bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkAResultCallback<Intent>() {
                    @Override
                    public void callback(Intent data) {
                        if (view != null) {
                            view.handlerEventListByDateResp(data);
                        }
                    }
                });
    }

    @Override
    public void showItemLongPressDialog(RxFragment fragment, final Context context, final String remarks, final long evendId, final String review_id, final String uid, final int type) {
        // Events without a review_id can only be deleted, so a plain confirm dialog is shown.
        // Otherwise a three-button sheet, built from the photo-picker layout, offers rename,
        // delete and cancel.
        if (TextUtils.isEmpty(review_id)) {
            DialogUtils.showConfirmDialog(context,
                    App.getInstance().getString(R.string.NewLanguage90)
                    , App.getInstance().getString(R.string.ConfigViewLanguage1)
                    , App.getInstance().getString(R.string.ConfigViewLanguage12)
                    , new DialogUtils.DialogCallBack() {
                        @Override
                        public void onConfirm() {
                            deleteEventInfoById(fragment, evendId);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.StyleDimDialog).create();
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_choose_pic_cam, null);
            TextView renameButton = v.findViewById(R.id.tv_album);
            TextView deleteButton = v.findViewById(R.id.tv_camera);
            TextView cancel = v.findViewById(R.id.tv_cancel);
            renameButton.setText(R.string.ModifyDevNameLanguage3);
            deleteButton.setText(R.string.ShareManagerLanguage2);
            // The sheet is dismissed before the rename dialog opens, so the two are never shown
            // together.
            renameButton.setOnClickListener(button -> {
                dialog.dismiss();
                showRenameDialog(fragment,context, remarks, review_id, uid, type);
            });
            deleteButton.setOnClickListener(button -> {
                deleteEventInfoById(fragment, evendId);
                dialog.dismiss();
            });
            cancel.setOnClickListener(button -> dialog.dismiss());
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            dialog.setContentView(v);
        }
    }

    /**
     * Inside this method the name view refers to the inflated layout, not the presenter's view
     * field.
     */
    private void showRenameDialog(RxFragment fragment,final Context context, String remarks, String review_id, String uid, int type) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.StyleDimDialog).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_my_share_activity_rename_and_delete_group, null);
        LinearLayout lt_rename = view.findViewById(R.id.lt_rename);
        LinearLayout lt_delete = view.findViewById(R.id.lt_delete);
        Button btn_confirm = view.findViewById(R.id.btn_confirm);
        View v_layout = view.findViewById(R.id.v_layout);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        TextView tv_title = view.findViewById(R.id.tv_title);
        EditText et_device_name = view.findViewById(R.id.et_group_name);
        // The shared group dialog layout is set to rename mode by hiding the delete section and
        // showing the rename section.
        v_layout.setVisibility(View.VISIBLE);
        lt_delete.setVisibility(View.GONE);
        lt_rename.setVisibility(View.VISIBLE);
        btn_confirm.setText(R.string.ConfigViewLanguage1);
        tv_title.setText(R.string.FriendManagerViewLanguage22);
        et_device_name.setHint(remarks);
        et_device_name.setBackgroundResource(R.drawable.bg_edittext_dialog);
        // The dialog is stored as the button's tag and read back on click to cancel it.
        btn_cancel.setTag(dialog);
        btn_cancel.setOnClickListener(v -> {
            AlertDialog dialogcancel = (AlertDialog) v.getTag();
            dialogcancel.cancel();
        });
        // Checks run in this order: empty input, more than 32 characters, characters that
        // Utils.stringFilter2 would change, and an unchanged name. For example, a 33-character
        // name shows the length toast formatted with 32. An unchanged name closes the dialog
        // without a request.
        btn_confirm.setOnClickListener(v -> {
            String name = et_device_name.getText().toString();
            if ("".equals(name)) {
                showToast(App.getInstance().getString(R.string.FriendManagerViewLanguage24));
                return;
            }
            if (name.length() > 32) {
                showToast(String.format(App.getInstance().getString(R.string.ModifyDevNameLanguage8), 32));
                return;
            }

            // 检测非法字符
            if (!name.equals(Utils.stringFilter2(name))) {
                showToast(App.getInstance().getString(R.string.ModifyDevNameLanguage9));
                return;
            }
            if (name.equals(remarks)) {
                dialog.cancel();
                return;
            }
            renameMarks(fragment,review_id, uid, type, name);
            dialog.cancel();
        });
        dialog.show();
        // An AlertDialog without an input-capable view at creation sets FLAG_ALT_FOCUSABLE_IM,
        // which keeps the soft keyboard away; clearing it lets the EditText bring up the keyboard.
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }

    @Override
    public void deleteEventInfoById(RxFragment fragment, long evendId) {
        if (view != null){
            view.showWaitDialog();
        }
        // The wait dialog shown above is dismissed in the callback whatever the result.
        WXDoorbellAPI.getAPIInstance().deleteEventRecord(evendId, fragment.bindUntilEvent(FragmentEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<Intent>() {
            @Override
            public void callback(Intent data) {
                String message = data.getStringExtra("message");
                if (view != null){
                    view.dismissWaitDialog();
                }
                // "no event" is also treated as deleted. The id is read from the response,
                // defaulting to the requested one, and is reported only when positive; a success
                // with a non-positive id gives the view no callback.
                if ("success".equals(message) || "no event".equals(message)) {
                    long eventId = data.getLongExtra("eventId", evendId);
                    if (eventId > 0) {
                        if (view != null) {
                            view.onDeleteResult(true, eventId);
                        }
                    }
                } else {
                    if (view != null) {
                        view.onDeleteResult(false, 0);
                    }
                }
            }
        });
    }

    @Override
    public void renameMarks(RxFragment fragment,String event_user_id, String uid, int member_type, String name) {
        if (view != null){
            view.showWaitDialog();
        }
        // The caller passes review_id in the event_user_id position.
        WXDoorbellAPI.getAPIInstance().setLockEventRemarks(uid, member_type, event_user_id, name, fragment.bindUntilEvent(FragmentEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String s) {
                if (view != null){
                    view.dismissWaitDialog();
                }
                if ("success".equals(s)) {
                    // On success the local event table is updated before the view, so cached data
                    // matches the new remark; any other reply only shows a failure toast.
                    EventInfoDataBase.getInstance().updateRemarks(event_user_id,uid,member_type,name);
                    if (view != null) {
                        view.onRenameMarksOk(event_user_id, uid, member_type, name);
                    }
                    return;
                }
                showToast(App.getInstance().getString(R.string.ModifyDevNameLanguage6));
            }
        });
    }

    @Override
    public void handlerPlay(RxFragment fragment, EventInfo eventInfo) {
        // Drops taps while an earlier play request is still working through token and connect.
        if (isAVButtonClick) {
            return;
        }
        isAVButtonClick = true;
        // isExist decides between playing the local file at once and downloading it.
        if (eventInfo.isExist()) {
            if (view != null) {
                view.playVideo(eventInfo.getPath());
            }
            isAVButtonClick = false;
        } else {
            if (view != null) {
                // The marker is set before the toggle check, so the cancel branch below clears it
                // again.
                view.setDownloadEventInfo(eventInfo);
            }
            // A second tap on an event whose device already has an open client cancels that
            // download instead of starting another.
            if (client != null && client.getUid().equals(eventInfo.getUid())) {
                if (view != null) {
                    view.setDownloadEventInfo(null);
                }
                closeClient();
                if (view != null) {
                    view.refreshAdapter();
                }
                isAVButtonClick = false;
            } else {
                // Any client for a different device is closed first, because only one static
                // client is kept.
                closeClient();
                requestToken(fragment, eventInfo);
            }
        }
    }

    private void requestToken(RxFragment fragment, EventInfo eventInfo) {
        WXDoorbellAPI.getAPIInstance().getLiveToken(eventInfo.getUid(), fragment.bindUntilEvent(FragmentEvent.DESTROY), new WXDoorbellAPI.NetWorkCallBack<LiveTokenVo, String>() {
            @Override
            public void onSuccess(LiveTokenVo liveTokenVo) {
                // If the fragment was hidden while the token was being fetched, no client is
                // created and the guard is released.
                if (isFragmentCanView) {
                    final String token = liveTokenVo.getToken();
                    createClient(fragment, token, eventInfo);
                } else {
                    isAVButtonClick = false;
                }
            }

            @Override
            public void onFailed(String errMessage) {
                isAVButtonClick = false;
                showToast(App.getInstance().getString(R.string.tv_tip_get_token_failed));
            }
        });
    }

    private void createClient(RxFragment fragment, String token, EventInfo eventInfo) {
        // Assigned to the static field before connecting, so closeClient and the uid check in
        // handlerPlay can reach it while the connection is being set up.
        client = new AvClient(eventInfo, token, new AvClient.AvClientCallback() {
            @Override
            public void commandCallback(String uid, int cmd, byte[] data, Object object) {
                switch (cmd) {
                    // Each progress packet pushes the timeout back by removing the pending message
                    // and posting a new one.
                    case 127: {
                        // file download progress
                        FileVo fileVo = null;
                        if (object != null) {
                            fileVo = (FileVo) object;
                        }
                        handler.removeMessages(TAG_DOWNLOAD_TIMEOUT);
                        handler.sendEmptyMessageDelayed(TAG_DOWNLOAD_TIMEOUT, downloadTimeoutMs);
                        handlerFileResp(fileVo, eventInfo);
                    }
                    break;
                    // Command 27 ends the session only while the fragment is visible.
                    case 27: {
                        if (isFragmentCanView) {
                            closeClient();
                            if (view != null) {
                                view.refreshAdapter();
                            }
                        }
                    }
                    break;
                    // Cancels a pending offline message, reads username from the packet's JSON
                    // (empty string by default), and looks up the nickname, whose reply closes the
                    // client.
                    case 10002: {
                        if (isFragmentCanView) {
                            handler.removeMessages(TAG_DEVICE_OFFLINE);
                            String username = (String) AvClient.getJsonObject(new String(data), "username", "");
                            getNickNameByUsername(fragment, username);
                        }
                    }
                    break;
                    // This branch acts only when the packet carries no data; in that case the
                    // low-power dialog is shown even when the fragment is hidden.
                    case 115: {
                        if (data != null) {
                            return;
                        }
                        if (isFragmentCanView) {
                            closeClient();
                            if (view != null) {
                                view.refreshAdapter();
                            }
                        }
                        if (view != null) {
                            view.showLowPowerDialog();
                        }
                    }
                    break;
                    case 153: {
                        if (data != null && data.length > 0) {
                            // The first byte is masked to an unsigned value before it is compared
                            // with 2; only that value shows the toast and closes the client.
                            if ((data[0] & 0xff) == 2) {
                                showToast(App.getInstance().getString(R.string.LiveViewLanguage54));
                                closeClient();
                            }
                        }
                    }
                    break;
                }
            }

            @Override
            public void clientResultCallBack(String token, int result) {
                if (isFragmentCanView) {
                    // A non-negative result starts the download using the event's start and end
                    // times and its size as the file id, then arms the timeout. A negative result
                    // posts the offline message after 1500 ms, which a command 10002 packet can
                    // still cancel.
                    if (result >= 0) {
                        long startTime = eventInfo.getStartTime();
                        long endTime = eventInfo.getEndTime();
                        long fileId = eventInfo.getSize();
                        PlaybackView.PlaybackVo vo = new PlaybackView.PlaybackVo(startTime, endTime, fileId, (byte) 0);
                        client.requestDownload(vo);
                        handler.sendEmptyMessageDelayed(TAG_DOWNLOAD_TIMEOUT, downloadTimeoutMs);
                    } else {
                        handler.sendEmptyMessageDelayed(TAG_DEVICE_OFFLINE, 1500);
                    }
                    if (view != null) {
                        view.refreshAdapter();
                    }
                }
                // Cleared even when the fragment is hidden, so the next tap is never blocked by a
                // connect that finished in the background.
                isAVButtonClick = false;
            }
        });
    }

    private void getNickNameByUsername(RxFragment fragment, String username) {
        WXDoorbellAPI.getAPIInstance().getNickNameByUsername(username, fragment.bindUntilEvent(FragmentEvent.DESTROY), new WXDoorbellAPI.NetWorkAResultCallback<String>() {
            @Override
            public void callback(String nickname) {
                if (view != null) {
                    view.setDownloadEventInfo(null);
                }
                closeClient();
                showToast(String.format(App.getInstance().getString(R.string.LiveViewLanguage6), nickname));
            }
        });
    }

    private void handlerFileResp(FileVo fileVo, EventInfo eventInfo) {
        if (fileVo != null) {
            // A total size of 0 ends the session. An offset equal to the total means the file is
            // complete: a toast, close, local play and a media-scanner broadcast follow. Any other
            // packet only refreshes the list to show progress.
            if (fileVo.getTotalSize() == 0) {
                closeClient();
            } else if (fileVo.getTotalSize() == fileVo.getOffset()) {
                showToast(App.getInstance().getString(R.string.LiveViewLanguage52));
                closeClient();
                if (view != null) {
                    // isExist() takes up the .mkv/.mov/.avi name that AvClient gave a non-MP4 file
                    eventInfo.isExist();
                    view.playVideo(eventInfo.getPath());
                    App.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + eventInfo.getPath())));
                }
            }
        }
        // Refreshes on every packet, including null ones, so progress stays current in the list.
        if (view != null) {
            view.refreshAdapter();
        }
    }

    public void closeClient() {
        // Only the download timeout is removed here; a pending offline message still fires.
        handler.removeMessages(TAG_DOWNLOAD_TIMEOUT);
        if (client != null) {
            // Command 21 with a single zero byte is sent before the connection closes. When client
            // is already null this step is skipped, so repeated calls only refresh the view.
            client.send(21, new byte[1], 0);
            client.closeClient();
            client = null;
        }
        if (view != null) {
            view.refreshAdapter();
        }
    }

    @Override
    public void showToast(String msg) {
        // Toasts are dropped while the fragment is hidden, which silences every message routed
        // through this method.
        if (isFragmentCanView) {
            App.showToast(msg);
        }
    }
}
