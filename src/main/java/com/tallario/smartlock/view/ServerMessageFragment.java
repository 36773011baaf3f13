/*
 * Shows server-side event messages grouped by date, with date, device and message-type filters
 * above a swipe-refreshable list. The date list is requested when the parent reports this tab
 * visible, or when the reload text is tapped. onLoadDateListSuccess picks the newest date that has
 * events. onDatePopWindowSelect then resets that date's page to 0 and asks the presenter for its
 * events. Responses arrive in handlerEventListByDateResp, which stores them in that date's
 * MsgGroupDateVo and hands the list to the adapter. msgGroupDateVos and position are shared state:
 * position indexes the selected date, and each date entry keeps its own page number and its loaded
 * events. The presenter lives from initView to onDestroyView, so most calls check it for null
 * first.
 */
package com.tallario.smartlock.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.db.EventInfoDataBase;
import com.tallario.smartlock.dialog.AlertDialogFragment;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.FilterItemVo;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.mvp.contract.ServerMessageContract;
import com.tallario.smartlock.mvp.presenter.ServerMessagePresenter;
import com.tallario.smartlock.utils.FiltersUtils;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.view.adapter.MessageEventsListAdapter;

import java.io.Serializable;
import java.util.List;

public class ServerMessageFragment extends BackHandlerFragment implements View.OnClickListener, ServerMessageContract.View,
        MessageEventsListAdapter.OperateCallback, MessageFragment.OnUserVisibleHintListener {

    private ConstraintLayout clDate;
    private ConstraintLayout clDevice;
    private ConstraintLayout clMessageType;
    private LinearLayout llOptionBar;
    private RecyclerView rvMessage;
    private TextView tvDate;
    private TextView tvDevice;
    private TextView tvMessageType;
    private ImageView ivDate;
    private ImageView ivDevice;
    private ImageView ivMessageType;
    private TextView tvReload;

    private ServerMessageContract.Presenter presenter;
    private SwipeRefreshLayout srlMessage;
    private MessageEventsListAdapter messageEventsListAdapter;
    private List<MsgGroupDateVo> msgGroupDateVos;
    /**
     * Index of the selected date in msgGroupDateVos; tvDate's tag mirrors it for the date popup.
     */
    private int position;
    private AlertDialog waitDialog;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reselects the last date entry, which resets its paging and reloads page 0.
            // Before the dates have loaded there is nothing to reselect; their load shows the newest.
            if ("com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH".equals(intent.getAction()) && msgGroupDateVos != null) {
                onDatePopWindowSelect(msgGroupDateVos.size() - 1);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_message, container, false);
        // Registered with every new view and unregistered in onDestroyView, so the receiver's
        // lifetime matches the view's.
        getActivity().registerReceiver(mReceiver, getFilter());
        initView(view);
        // When the view is rebuilt while this instance still holds dates, the previously selected
        // date is shown again and reloaded from page 0.
        if (msgGroupDateVos != null && msgGroupDateVos.size() > 0) {
            onDatePopWindowSelect(position);
        }
        // The parent's hint may have come before this view existed (MessageFragment opened first).
        onUserVisibleHint(getParentFragment().getUserVisibleHint());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        if (presenter != null) {
            presenter.destroyView();
            presenter = null;
        }
    }

    private void initView(View view) {
        // A new presenter comes with each view; onDestroyView releases it and sets the field back
        // to null.
        presenter = new ServerMessagePresenter(this);
        llOptionBar = (LinearLayout) view.findViewById(R.id.ll_option_bar);

        tvDate = (TextView) view.findViewById(R.id.tv_date);
        tvDevice = (TextView) view.findViewById(R.id.tv_device);
        tvMessageType = (TextView) view.findViewById(R.id.tv_message_type);

        ivDate = (ImageView) view.findViewById(R.id.iv_date);
        ivDevice = (ImageView) view.findViewById(R.id.iv_device);
        ivMessageType = (ImageView) view.findViewById(R.id.iv_message_type);

        clDate = (ConstraintLayout) view.findViewById(R.id.cl_date);
        clDevice = (ConstraintLayout) view.findViewById(R.id.cl_device);
        clMessageType = (ConstraintLayout) view.findViewById(R.id.cl_message_type);

        rvMessage = (RecyclerView) view.findViewById(R.id.rv_message);
        srlMessage = (SwipeRefreshLayout) view.findViewById(R.id.srl_message);

        tvReload = (TextView) view.findViewById(R.id.tv_reload);
        tvReload.setOnClickListener(this);

        clDate.setOnClickListener(this);
        clDevice.setOnClickListener(this);
        clMessageType.setOnClickListener(this);


        messageEventsListAdapter = new MessageEventsListAdapter(getContext());
        messageEventsListAdapter.setCallback(this);
        rvMessage.setAdapter(messageEventsListAdapter);
        // Stores a null selection in both filter tags and in the adapter, so the labels start from
        // the default texts passed to FiltersUtils.
        onFilterPopWindowSelect(2, null);
        onFilterPopWindowSelect(3, null);
        srlMessage.setOnRefreshListener(() -> {
            if (presenter != null && msgGroupDateVos == null) {
                // no dates loaded yet: load them as the reload button does
                srlMessage.setRefreshing(false);
                onClick(tvReload);
            } else if (presenter != null) {
                // A pull refresh restarts the selected date from page 0, so the response replaces
                // its events instead of appending to them.
                msgGroupDateVos.get(position).setPage(0);
                presenter.getEventInfoDataList(this, msgGroupDateVos, position, 0);
            }
        });
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_NEED_TO_REFRESH");
        return filter;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cl_date:
                // tvDate's tag is null until a date has been selected, so the date popup cannot
                // open before the date list has loaded.
                if (presenter != null && tvDate.getTag() != null) {
                    ivDate.setImageResource(R.mipmap.ic_open_select);
                    presenter.showDatePopWindow(getActivity(), llOptionBar, msgGroupDateVos, (int) tvDate.getTag());
                }
                break;
            case R.id.cl_device:
                if (presenter != null) {
                    // The filter tags hold the current selection so the popup can start from it.
                    List<FilterItemVo> filter = (List<FilterItemVo>) tvDevice.getTag();
                    ivDevice.setImageResource(R.mipmap.ic_open_select);
                    presenter.showDevicePopWindow(getActivity(), llOptionBar, filter);
                }
                break;
            case R.id.cl_message_type:
                if (presenter != null) {
                    List<FilterItemVo> filter2 = (List<FilterItemVo>) tvMessageType.getTag();
                    ivMessageType.setImageResource(R.mipmap.ic_open_select);
                    presenter.showMessageTypePopWindow(getActivity(), llOptionBar, filter2);
                }
                break;
            case R.id.tv_reload:
                if (presenter != null) {
                    presenter.loadDateList(this);
                }
                break;
        }
    }

    @Override
    public void onLoadDateListSuccess(List<MsgGroupDateVo> data) {
        tvReload.setVisibility(View.GONE);
        // An empty date list changes nothing except hiding the reload text; any earlier dates and
        // position are kept.
        if (data.size() == 0) {
            return;
        }
        msgGroupDateVos = data;
        // Falls back to the last date, then walks backwards to the newest date with events. For
        // totals [3, 0, 5, 0] the loop skips index 3 and stops at index 2.
        position = data.size() - 1;
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).getTotal() > 0) {
                position = i;
                break;
            }
        }
        onDatePopWindowSelect(position);
    }

    @Override
    public void onLoadDateListError() {
        tvReload.setVisibility(View.VISIBLE);
        if (presenter != null) {
            presenter.showToast(getString(R.string.tips21));
        }
    }

    @Override
    public void onPopWindowDismiss(int type) {
        switch (type) {
            // The type codes follow the popups: 1 is the date, 2 the device filter and 3 the
            // message-type filter, matching onFilterPopWindowSelect.
            case 1:
                ivDate.setImageResource(R.mipmap.ic_close_select);
                break;
            case 2:
                ivDevice.setImageResource(R.mipmap.ic_close_select);
                break;
            case 3:
                ivMessageType.setImageResource(R.mipmap.ic_close_select);
                break;
        }
    }

    @Override
    public void onDatePopWindowSelect(int position) {
        this.position = position;
        tvDate.setTag(position);
        // Today's date is labelled with a fixed text; any other date shows its day number followed
        // by a day suffix.
        if (TimeUtils.isToday(msgGroupDateVos.get(position).getTime(), "yyyy-MM-dd")) {
            tvDate.setText("今天");
        } else {
            tvDate.setText(msgGroupDateVos.get(position).getDay() + "日");
        }
        if (presenter != null) {
            msgGroupDateVos.get(this.position).setPage(0);
            presenter.getEventInfoDataList(this, msgGroupDateVos, this.position, 0);
        }
    }

    @Override
    public void onFilterPopWindowSelect(int type, List<FilterItemVo> filter) {
        switch (type) {
            case 2:
                tvDevice.setTag(filter);
                tvDevice.setText(FiltersUtils.getNameFromFilterList(filter, "全部设备"));
                messageEventsListAdapter.setDeviceFilters(filter);
                break;
            case 3:
                tvMessageType.setTag(filter);
                tvMessageType.setText(FiltersUtils.getNameFromFilterList(filter, "全部消息"));
                messageEventsListAdapter.setMessageFilters(filter);
                break;
        }
    }

    @Override
    public void onLoadFinish() {
        if (srlMessage != null) {
            srlMessage.setRefreshing(false);
        }
    }

    @Override
    public void handlerEventListByDateResp(Intent intent) {
        String status = intent.getStringExtra("message");
        // "vp" names the date index the response belongs to; a missing value gives -1, and the
        // response is then ignored apart from stopping the spinner.
        int getPosition = intent.getIntExtra("vp", -1);
        onLoadFinish();
        if (getPosition >= 0) {
            if ("success".equals(status)) {
                // Events are applied only if they belong to the date still selected, because the
                // user may have switched dates while the request was running.
                if (position == getPosition) {
                    List<EventInfo> eventInfos = (List<EventInfo>) intent.getSerializableExtra("EventInfo");
                    if (eventInfos != null) {
                        // Page 0 replaces the date's events and later pages append to them. This
                        // is why every reload sets the page to 0 before requesting.
                        if (msgGroupDateVos.get(position).getPage() == 0) {
                            msgGroupDateVos.get(position).getEventInfos().clear();
                        }
                        // Loading more stays enabled only when this batch was non-empty and its
                        // last event's data mark is neither 4 nor 6.
                        if (eventInfos.size() != 0 && eventInfos.get(eventInfos.size() - 1).getDataMark() != 4
                                && eventInfos.get(eventInfos.size() - 1).getDataMark() != 6) {
                            messageEventsListAdapter.setCanLoadData(true);
                        } else {
                            messageEventsListAdapter.setCanLoadData(false);
                        }
                        msgGroupDateVos.get(position).getEventInfos().addAll(eventInfos);
                        messageEventsListAdapter.setEventInfos(msgGroupDateVos.get(position).getEventInfos());
                    }
                } else {
                    // a response for another date arrived: undo its page advance
                    if (msgGroupDateVos != null && msgGroupDateVos.size() > 0) {
                        if (getPosition < msgGroupDateVos.size()) {
                            // onLoadMore advanced this date's page before sending the request, so
                            // dropping the response also steps the page back. The bound check
                            // guards against an index from a replaced date list.
                            msgGroupDateVos.get(getPosition).setPageMinusOne();
                        }
                    }
                }
            } else if ("invalid token".equals(status)) {
                App.getInstance().logout(getActivity(), getString(R.string.LoginViewLanguage9));
            } else {
                if (presenter != null) {
                    presenter.showToast(getString(R.string.tips21));
                }
            }
        }
    }

    @Override
    public void showWaitDialog() {
        // A new dialog is built on every call, and dismissWaitDialog closes only the most recent
        // one.
        waitDialog = new AlertDialog.Builder(getContext(), R.style.StyleUnDimDialog).create();
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_login_normal, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        // The content view is set after show() because AlertDialog installs its own layout when it
        // is first shown.
        waitDialog.setContentView(contentView);
    }

    @Override
    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onDeleteResult(boolean isSuccess, long id) {
        if (isSuccess) {
            if (msgGroupDateVos != null && msgGroupDateVos.size() > 0) {
                // The deleted event is removed from the selected date only, which is the one the
                // adapter displays, and then from the local event database.
                msgGroupDateVos.get(position).removeEventInfo(id);
                messageEventsListAdapter.setEventInfos(msgGroupDateVos.get(position).getEventInfos());
            }
            EventInfoDataBase.getInstance().deleteDeleteARecordByUser(id);
            if (presenter != null) {
                presenter.showToast(getString(R.string.NewLanguage91));
            }
        } else {
            if (presenter != null) {
                presenter.showToast(getString(R.string.NewLanguage92));
            }
        }
    }

    @Override
    public void onRenameMarksOk(String uuid, String doorbellUID, int type, String remarks) {
        // Remarks are updated in every loaded date, since the same member can appear under several
        // dates. An entry whose fields throw during the match is skipped silently.
        for (MsgGroupDateVo msgGroupDateVo : msgGroupDateVos) {
            if (msgGroupDateVo.getEventInfos() != null && msgGroupDateVo.getEventInfos().size() > 0) {
                for (EventInfo eventInfo : msgGroupDateVo.getEventInfos()) {
                    try {
                        if (eventInfo.getEventUserId().equals(uuid) && eventInfo.getUid().equals(doorbellUID)
                                && type == eventInfo.getMemberType()
                        ) {
                            eventInfo.setRemarks(remarks);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Only the selected date is pushed to the adapter, because only that one is on screen.
        messageEventsListAdapter.setEventInfos(msgGroupDateVos.get(position).getEventInfos());
    }

    @Override
    public void playVideo(String playPath) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("EXTRA_PATH", playPath);
        startActivity(intent);
    }

    @Override
    public void showLowPowerDialog() {
        // Both buttons only dismiss the dialog; it cannot be cancelled by back or an outside
        // touch.
        new AlertDialogFragment.Builder()
                .setMessage(App.getInstance().getString(R.string.LiveViewLanguage5).replace("\n", ""))
                .setNegativeButton(App.getInstance().getString(R.string.ConfigViewLanguage12), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(App.getInstance().getString(R.string.ConfigViewLanguage1), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .build()
                .show(getChildFragmentManager(), "dialog");

    }

    @Override
    public void refreshAdapter() {
        if (messageEventsListAdapter != null) {
            messageEventsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setDownloadEventInfo(EventInfo eventInfo) {
        if (messageEventsListAdapter != null) {
            messageEventsListAdapter.setCurrentDownloadEventInfo(eventInfo);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false so the back press is not consumed here.
        return false;
    }

    @Override
    public void onLoadMore() {
        if (presenter != null && msgGroupDateVos != null) {
            // The page is advanced before the request. If the response turns out to belong to
            // another date, handlerEventListByDateResp steps this date's page back.
            msgGroupDateVos.get(position).setPagePlusOne();
            presenter.getEventInfoDataList(this, msgGroupDateVos, position, msgGroupDateVos.get(position).getPage());
        }
    }

    @Override
    public void onPreview(int pos, int posPicture) {
        // The URL comes from the selected date's event at pos. The viewer also receives the
        // adapter's filtered events and posPicture as its start position.
        String imgUrl = msgGroupDateVos.get(position).getEventInfos().get(pos).getImgUrl();
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        try {
            intent.putExtra("images", (Serializable) messageEventsListAdapter.getFilterEventInfos());
            intent.putExtra("url", imgUrl);
            intent.putExtra("position", posPicture);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLongPress(String uuid, long id, String doorbellUID, String remarks, int type) {
        if (presenter != null) {
            presenter.showItemLongPressDialog(this, getContext(), uuid, id, doorbellUID, remarks, type);
        }
    }

    @Override
    public void onApvPlayClick(EventInfo eventInfo) {
        // Without storage permission, the permission is requested with code 1 and this tap does
        // not play anything.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            if (presenter != null) {
                presenter.handlerPlay(this, eventInfo);
            }
        }
    }

    @Override
    public void onUserVisibleHint(boolean isVisibleToUser) {
        if (presenter != null) {
            // The presenter learns whether the tab is visible. Becoming visible with no dates
            // loaded starts the date-list request, the same one the reload text sends.
            presenter.setFragmentCanView(isVisibleToUser);
        }
        if (isVisibleToUser) {
            if (msgGroupDateVos == null || msgGroupDateVos.size() == 0) {
                if (presenter != null) {
                    presenter.loadDateList(this);
                }
            }
        }
    }
}
