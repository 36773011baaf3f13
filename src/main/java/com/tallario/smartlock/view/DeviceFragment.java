/*
 * Shows the user's own and shared devices in a pull-to-refresh list backed by the shared
 * App.devices list, and sends each row's taps to live view, settings, sharing or a push toggle.
 * getData replaces App.devices from the server, then chains into getConfigData and
 * getServerNotification, which loads a marquee notice once per fragment instance. isGetting blocks
 * overlapping swipe refreshes, and the static isDeviceDataChanged lets other code ask for a reload
 * on the next resume or visibility change. A broadcast receiver lives from onCreateView to
 * onDestroyView and reloads on device-offline, updates the network banner on network change, and
 * sets the banner text on a network check. Adapter positions are used directly as indexes into
 * App.devices, so the row handlers check bounds before indexing.
 */
package com.tallario.smartlock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.api.WXDoorbellAPI;
import com.tallario.smartlock.glide.RotateTransformation;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.DeviceInfo;
import com.tallario.smartlock.model.DistributionVo;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.NormalNetResultVo;
import com.tallario.smartlock.model.ShareDeviceVo;
import com.tallario.smartlock.utils.MyAnimationUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.widget.BatteryLevelView;
import com.tallario.smartlock.widget.CircleView;
import com.tallario.smartlock.widget.CustomSwitchView;
import com.tallario.smartlock.widget.MarqueeView;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.List;
import java.util.Locale;

public class DeviceFragment extends RxFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    private String TAG = "DeviceFragment >>>>";

    /**
     * Static, so it is shared by every instance; here it is only read and cleared, and a true
     * value causes a full reload in onResume or in setUserVisibleHint.
     */
    public static boolean isDeviceDataChanged;
    private TextView tvNetInfo;
    private ImageView ivAddDevice;
    /**
     * True while a device-list request started by initData or onRefresh is running; both callbacks
     * of getData set it back to false.
     */
    private boolean isGetting = false;
    private RecyclerView rvDevice;
    private DeviceAdapter adapter;

    private Button btnAdd;
    private SwipeRefreshLayout srlDev;
    /**
     * Own-device count from the last successful fetch; onClick refuses to start adding at 20 or
     * more, and because it starts at 0, adding is allowed before the first fetch completes.
     */
    private int myDeviceNum = 0;
    private MarqueeView mqv;
    private LinearLayout llNetError;
    /**
     * Last non-empty server notice, kept so onResume can show the marquee again after the view is
     * rebuilt.
     */
    private String content;
    /**
     * Set when the first notice request goes out and never reset here, so later refreshes do not
     * fetch the notice again.
     */
    private boolean isGetServerNotification = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so the receiver is registered only while
        // this fragment has a view.
        getActivity().registerReceiver(mReceiver, getFilter());
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        initView(view);
        initEvent();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the spinner before the view is torn down, in case a fetch is still pending.
        setSrlStatus(false);
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when another screen flagged a change or the shared list is empty, for example on
        // first display; otherwise the current App.devices is only redrawn, which still picks up
        // entries edited in place elsewhere.
        if (isDeviceDataChanged || App.devices.size() == 0) {
            isDeviceDataChanged = false;
            initData();
        }
        notifyAdapter();
        if (mqv != null) {
            if (!TextUtils.isEmpty(content)) {
                mqv.setContent(content);
                mqv.setVisibility(View.VISIBLE);
            } else {
                mqv.setVisibility(View.GONE);
            }
        }
        // Passing false sets the banner's visibility at once from the current connection state,
        // without the open or close animation.
        showNetErrorStatus(false);
    }

    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws the current data, shows the spinner and starts a fetch; it does not check isGetting,
     * which only onRefresh consults.
     */
    private void initData() {
        notifyAdapter();
        //初始化时显示下拉刷新
        setSrlStatus(true);
        isGetting = true;
        getData();
    }

    private void setSrlStatus(boolean refreshing) {
        // srlDev is null until initView runs, so calls made before then have no effect.
        if (srlDev != null) {
            srlDev.setRefreshing(refreshing);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Unlike onResume, this path reloads only when flagged, not when the list is empty.
        if (isDeviceDataChanged && isVisibleToUser) {
            isDeviceDataChanged = false;
            initData();
        }
    }

    private void initView(View view) {
        tvNetInfo = view.findViewById(R.id.tv_net_info);
        ivAddDevice = view.findViewById(R.id.iv_add_device);
        rvDevice = view.findViewById(R.id.rv_device);
        btnAdd = view.findViewById(R.id.btn_add);
        srlDev = view.findViewById(R.id.srl_device);
        mqv = view.findViewById(R.id.mqv);
        llNetError = view.findViewById(R.id.ll_net_error);

        adapter = new DeviceAdapter();
        rvDevice.setLayoutManager(new LinearLayoutManager(getActivity()));
        // getItemId returns the position, so each row's stable id is its index; with the item
        // animator removed, notifyDataSetChanged redraws rows without change animations.
        adapter.setHasStableIds(true);
        rvDevice.setItemAnimator(null);
        rvDevice.setAdapter(adapter);
    }

    private void initEvent() {
        btnAdd.setOnClickListener(this);
        llNetError.setOnClickListener(this);
        ivAddDevice.setOnClickListener(this);
        srlDev.setOnRefreshListener(this);
        adapter.setOnLayoutClickListener(new OnLayoutClickListener() {
            @Override
            public void onPreviewClick(View view, int position) {
                // Position -1 (no bound position) or an index past the end of a shrunken list
                // starts a reload instead of opening live view.
                if (position < 0 || App.devices.size() == 0 || App.devices.size() <= position) {
                    initData();
                } else {
                    // The device is looked up at the same index for orientation, device object and
                    // head image URL, so App.devices must not change between the check above and
                    // this call.
                    LiveViewBaseActivity.gotoLiveActivity(getActivity(),
                            App.devices.get(position).getOrientation(),
                            App.devices.get(position).getDevice(),
                            0,
                            position,
                            null,
                            App.devices.get(position).getHeadUrl());
                }
            }

            @Override
            public void onSettingClick(View view, int position) {
                if (position < 0 || position >= App.devices.size()) {
                    return;
                }
                // Shared and own devices open different settings screens; both receive only the
                // index, so the target screen identifies the device by its position in
                // App.devices.
                if (App.devices.get(position) instanceof ShareDeviceVo) {
                    Intent intent = new Intent(getActivity(), ShareDeviceSettingActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            }

            @Override
            public void onShareClick(View view, int position) {
                if (position < 0 || position >= App.devices.size()) {
                    return;
                }
                // When getTotal() is 0 the share-setup screen gets the device object itself with
                // entrance 0; any other value opens MyShareActivity with no extras.
                if (App.devices.get(position).getTotal() == 0) {
                    Intent intent = new Intent(getContext(), ShareToFriendSettingActivity.class);
                    intent.putExtra("device", App.devices.get(position));
                    intent.putExtra("entrance", 0);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), MyShareActivity.class);
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void onPushStatusChanged(View view, boolean checked, int position) {
                if (position >= 0 && App.devices.size() > position) {
                    BaseDevice baseDevice = App.devices.get(position);
                    // The model is updated before the request is sent, so the switch and
                    // App.devices agree at once. A failed update of an own device reverts it.
                    baseDevice.setPush(checked ? 1 : 0);
                    updateDevice(baseDevice);
                }
            }
        });
    }

    /**
     * Shared devices go through setShareDevicePush with no callback, so their optimistic switch
     * state is neither refreshed nor reverted; every other entry is cast to MainDeviceInfo, so an
     * entry of another BaseDevice subtype would throw ClassCastException.
     */
    private void updateDevice(BaseDevice baseDevice) {
        if(baseDevice == null){
            return;
        }
        if (baseDevice instanceof ShareDeviceVo) {
            WXDoorbellAPI.getAPIInstance().setShareDevicePush(baseDevice.getUid(), baseDevice.getPush(),
                    bindUntilEvent(FragmentEvent.DESTROY),
                    null
            );
        } else {
            // The value sent is captured so a failure reverts only if the model still holds it;
            // example: turning push on sends 1, the request fails, push is still 1, so it is set
            // back to 0; had the user already switched it off again, the model would hold 0 and be
            // left alone.
            final int sentPush = baseDevice.getPush();
            WXDoorbellAPI.getAPIInstance().updateDevice((MainDeviceInfo) baseDevice,
                    bindUntilEvent(FragmentEvent.DESTROY),
                    new WXDoorbellAPI.NetWorkCallBack<NormalNetResultVo, String>() {
                        @Override
                        public void onSuccess(NormalNetResultVo normalNetResultVo) {
                            // Redraws so the switch matches the model after the server accepts the
                            // change.
                            notifyAdapter();

                        }

                        @Override
                        public void onFailed(String o) {
                            if (baseDevice.getPush() == sentPush) {
                                baseDevice.setPush(sentPush == 1 ? 0 : 1);
                            }
                            notifyAdapter();
                        }
                    });
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add || v.getId() == R.id.iv_add_device) {
            // Only own devices are counted toward the limit of 20; shared devices do not count.
            if (myDeviceNum < 20) {
                // Written to the same PageDataConfig preferences file that getConfigData reads its
                // cached catalogue from.
                getContext().getSharedPreferences("PageDataConfig",
                        Context.MODE_PRIVATE).edit().putBoolean("isSettingIn", false).apply();
                // The catalogue's setup entry sets the device type and name for the setup flow.
                startActivity(new Intent(getActivity(), SelectDeviceTypeActivity.class));
            } else {
                App.showToast(getString(R.string.DeviceViewLanguage50));
            }
        } else if (v.getId() == R.id.ll_net_error) {
            // The error banner only opens a screen; it does not retry the device fetch.
            getContext().startActivity(new Intent(getContext(), NoNetworkActivity.class));
        }
    }

    @Override
    public void onRefresh() {
        // A swipe during a running fetch is ignored; that fetch's callback stops the spinner.
        if (isGetting) {
            return;
        }
        isGetting = true;
        getData();
    }

    /**
     * 获取设备列表数据
     */
    private void getData() {
        WXDoorbellAPI.getAPIInstance().getDeviceAndShareList(bindUntilEvent(FragmentEvent.DESTROY),
                new WXDoorbellAPI.NetWorkCallBack<DeviceInfo, String>() {
                    @Override
                    public void onSuccess(DeviceInfo deviceInfo) {
                        // The list is rebuilt with own devices first and shared devices after
                        // them, and this order sets the positions every row handler and settings
                        // intent depend on; a null list from the server is skipped rather than
                        // added.
                        App.devices.clear();
                        if (deviceInfo.getMainList() != null) App.devices.addAll(deviceInfo.getMainList());
                        if (deviceInfo.getShareList() != null) App.devices.addAll(deviceInfo.getShareList());

                        // Taken from getMainListSize rather than by counting the added list, so
                        // the add limit follows the server's figure.
                        myDeviceNum = deviceInfo.getMainListSize();

                        notifyAdapter();
                        // The add icon is shown only when the fetched list is empty, own and
                        // shared devices counted together.
                        if (ivAddDevice != null) {
                            if (App.devices.size() > 0) {
                                ivAddDevice.setVisibility(View.GONE);
                            } else {
                                ivAddDevice.setVisibility(View.VISIBLE);
                            }
                        }
                        setSrlStatus(false);
                        isGetting = false;
                        // The config and notice chain runs only after a successful fetch; a failed
                        // fetch never reaches it.
                        getConfigData();
                    }

                    @Override
                    public void onFailed(String o) {
                        //如果token失效，跳转到登录界面

                        if (!TextUtils.isEmpty(o) && "invalid token".equals(o)) {
                            shouldReLogin();
                        } else {
                            App.showToast(getString(R.string.DeviceViewLanguage52));
                        }
                        setSrlStatus(false);
                        isGetting = false;
                    }
                });
    }

    /**
     * Accepts only these three action strings; onReceive tells them apart by exact match.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE");
        filter.addAction("com.tallario.smartlock.api.ACTION_NET_STATE_CHANGE");
        filter.addAction("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE");
        return filter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tallario.smartlock.api.ACTION_DEVICE_OFFLINE".equals(intent.getAction())) {
                //重新从网络获取数据
                initData();
            } else if ("com.tallario.smartlock.api.ACTION_NET_STATE_CHANGE".equals(intent.getAction())) {
                // Animates the banner open or closed to match the connection state App reports
                // now.
                showNetErrorStatus(true);
            } else if ("com.tallario.smartlock.api.ACTION_NET_CHECK_STATE".equals(intent.getAction())) {
                String check = intent.getStringExtra("check");
                // The "check" extra is shown as the banner text exactly as received.
                tvNetInfo.setText(check);
            }
        }
    };

    /**
     * true animates the banner and false sets visibility at once; in both cases
     * App.getInstance().getNetConnectStatus() decides whether it ends open or closed.
     */
    private void showNetErrorStatus(boolean showComfortable) {
        if (llNetError != null) {
            if (App.getInstance().getNetConnectStatus()) {
                if (showComfortable) {
                    MyAnimationUtils.animateClose(llNetError);
                } else {
                    llNetError.setVisibility(View.GONE);
                }
            } else {
                if (showComfortable) {
                    // Opening after a disconnect also resets the label, replacing any text set by
                    // a network check broadcast.
                    tvNetInfo.setText(R.string.NewLanguage104);
                    // The banner opens to 45 dp converted to pixels for the screen density.
                    MyAnimationUtils.animateOpen(llNetError, Utils.dip2px2(getContext(), 45.0F));
                } else {
                    llNetError.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 获取设备配网信息数据
     */
    private void getConfigData() {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The cache key depends on locale; for language "en" and country "US" it is
        // "device_list_all_en_US".
        String device_list_connect_json_all = sharedPreferences.getString("device_list_all" + "_" + language + "_" + country, "");
        String connectStr = device_list_connect_json_all;
        // Only whether the cached string is empty matters here: empty triggers getAllConfigList,
        // and either result of that call, or a non-empty cache, goes on to getServerNotification.
        if (TextUtils.isEmpty(connectStr)) {
            WXDoorbellAPI.getAPIInstance().getAllConfigList(App.getInstance().getApplicationContext(),
                    bindUntilEvent(FragmentEvent.DESTROY),
                    new WXDoorbellAPI.NetWorkCallBack<List<DistributionVo>, String>() {
                        @Override
                        public void onSuccess(List<DistributionVo> distributionVos) {
                            getServerNotification();
                        }

                        @Override
                        public void onFailed(String obj) {
                            getServerNotification();
                        }


                    });

        } else {
            getServerNotification();
        }
    }

    private void getServerNotification() {
        // The flag is set before the request, so a second call while the first is pending does not
        // send another.
        if (!isGetServerNotification) {
            isGetServerNotification = true;
            //获取服务器通知
            WXDoorbellAPI.getAPIInstance().getServerNotification(bindUntilEvent(FragmentEvent.DESTROY),
                    new WXDoorbellAPI.NetWorkAResultCallback<String>() {
                        @Override
                        public void callback(String result) {
                            // An empty notice closes the marquee and leaves content unchanged.
                            if (TextUtils.isEmpty(result)) {
                                MyAnimationUtils.animateClose(mqv);
                            } else {
                                // Stored before the null check so that, with no view present,
                                // onResume can still show it later.
                                content = result;
                                if (mqv == null) {
                                    return;
                                }
                                mqv.setContent(result);
                                // getDimension returns pixels as a float, truncated to int for the
                                // open height.
                                MyAnimationUtils.animateOpen(mqv, (int) getContext().getResources().getDimension(R.dimen.dimens_ll_filter));
                            }

                        }
                    });
        }
    }

    /**
     * token过期，重新登录
     */
    private void shouldReLogin() {
        // The callback may arrive after the fragment is detached; getActivity and getString need
        // it attached, so logout is skipped then.
        if(isAdded()){
            App.getInstance().logout(getActivity(), getString(R.string.LoginViewLanguage9));
        }
    }

    //预览，设置，分享点击事件接口
    public interface OnLayoutClickListener {
        /**
         * Positions come from getAdapterPosition and can be RecyclerView.NO_POSITION (-1), so
         * implementations check them against App.devices before use.
         */
        void onPreviewClick(View view, int position);

        void onSettingClick(View view, int position);

        void onShareClick(View view, int position);

        void onPushStatusChanged(View view, boolean status, int position);
    }

    /**
     * Reads App.devices directly for both count and items, with no copy, so any change to that
     * list has to be followed by a notify call for the rows to match.
     */
    private class DeviceAdapter extends RecyclerView.Adapter {

        /**
         * Turns taps and switch changes inside a row into listener calls carrying the row's
         * current adapter position, taken at the moment of the event.
         */
        private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CustomSwitchView.OnStatusChangedListener {
            private CircleView cvState;
            private ImageView ivPreview;
            private ImageView ivWiFi;
            private TextView tvOffline;
            private ImageView ivShare;
            private BatteryLevelView battery;
            private TextView tvName;
            private CustomSwitchView svPush;
            private LinearLayout ltNotification;
            private CardView cdv;

            public TextView getTvName() {
                return tvName;
            }

            public ViewHolder(View itemView) {
                super(itemView);
                cvState = itemView.findViewById(R.id.cv_state);
                ivPreview = itemView.findViewById(R.id.iv_preview);
                ivWiFi = itemView.findViewById(R.id.iv_wifi);
                tvOffline = itemView.findViewById(R.id.tv_offline);
                ivShare = itemView.findViewById(R.id.iv_share);
                battery = itemView.findViewById(R.id.battery);
                tvName = itemView.findViewById(R.id.tv_name);
                svPush = itemView.findViewById(R.id.sv_push);
                ltNotification = itemView.findViewById(R.id.lt_notification);
                cdv = itemView.findViewById(R.id.cdv);
                // iv_live and rt_preview both lead to onPreviewClick, so either view opens live
                // view.
                ViewHolder.this.itemView.findViewById(R.id.iv_live).setOnClickListener(this);
                ViewHolder.this.itemView.findViewById(R.id.iv_setting).setOnClickListener(this);
                ViewHolder.this.itemView.findViewById(R.id.rt_preview).setOnClickListener(this);
                this.ivShare.setOnClickListener(this);
                this.svPush.setOnStatusChangedListener(this);
                // A focused card grows to 101% over 300 ms and shrinks back to 100% when it loses
                // focus.
                cdv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            cdv.animate().scaleX(1.01f).scaleY(1.01f).setDuration(300).start();
                        } else {
                            cdv.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
                        }
                    }
                });
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_live:
                    case R.id.rt_preview:
                        if (clickListener != null) {
                            clickListener.onPreviewClick(v, getAdapterPosition());
                        }
                        break;
                    case R.id.iv_setting:
                        if (clickListener != null) {
                            clickListener.onSettingClick(v, getAdapterPosition());
                        }
                        break;
                    case R.id.iv_share:
                        if (clickListener != null) {
                            clickListener.onShareClick(v, getAdapterPosition());
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStatusChanged(View v, boolean status) {
                if (clickListener != null) {
                    clickListener.onPushStatusChanged(v, status, getAdapterPosition());
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_device_recyclerview,
                    parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ViewHolder myHolder = (ViewHolder) holder;
            // All row state is read from App.devices at the bound position on every bind, so
            // recycled views are fully reset by the branches below.
            final BaseDevice baseDevice = App.devices.get(position);
            myHolder.tvName.setText(baseDevice.getName());
            myHolder.svPush.setChecked(App.devices.get(position).push());
            final String headUrl = App.devices.get(position).getHeadUrl();
            //状态显示
            myHolder.tvOffline.setVisibility(View.VISIBLE);
            // A standby mode below -1 hides every status view and takes precedence over the online
            // type; after it, type 21 shows text, a green dot, battery and Wi-Fi, type 20 shows
            // text and a dot only, and any other value hides them all.
            if (baseDevice.getStandby_mode() < -1) {
                myHolder.cvState.setVisibility(View.GONE);
                myHolder.tvOffline.setVisibility(View.INVISIBLE);
                myHolder.battery.setVisibility(View.INVISIBLE);
                myHolder.ivWiFi.setVisibility(View.INVISIBLE);
            } else if (baseDevice.getOnline_type() == 21) {
                myHolder.tvOffline.setText(getContext().getString(R.string.DeviceViewLanguage54));
                myHolder.cvState.setColor(getResources().getColor(R.color.color_green));
                myHolder.tvOffline.setVisibility(View.VISIBLE);
                myHolder.cvState.setVisibility(View.VISIBLE);
                // Battery -1 hides the gauge, 255 shows it with level -1f, and any other value is
                // scaled to a fraction, for example 80 becomes 0.8f.
                if (baseDevice.getBattery() == -1) {
                    myHolder.battery.setVisibility(View.GONE);
                } else if (baseDevice.getBattery() == 255) {
                    myHolder.battery.setVisibility(View.VISIBLE);
                    myHolder.battery.setBatteryLevel(-1f);
                } else {
                    myHolder.battery.setVisibility(View.VISIBLE);
                    myHolder.battery.setBatteryLevel(baseDevice.getBattery() / 100f);
                }
                int rssi = baseDevice.getRssi();
                // RSSI 0 hides the signal icon and turns a GONE battery into INVISIBLE so it keeps
                // its space; otherwise -45 and above gives four bars, -65 three and -85 two, for
                // example -70 fails -65 but passes -85 and shows two bars.
                if (rssi == 0) {
                    myHolder.ivWiFi.setVisibility(View.INVISIBLE);
                    if (myHolder.battery.getVisibility() == View.GONE) {
                        myHolder.battery.setVisibility(View.INVISIBLE);
                    }
                } else {
                    myHolder.ivWiFi.setVisibility(View.VISIBLE);
                    if (rssi >= -45) {
                        myHolder.ivWiFi.setImageResource(R.mipmap.ic_device_wifi_4);
                    } else if (rssi >= -65) {
                        myHolder.ivWiFi.setImageResource(R.mipmap.ic_device_wifi_3);
                    } else if (rssi >= -85) {
                        myHolder.ivWiFi.setImageResource(R.mipmap.ic_device_wifi_2);
                    } else {
                        myHolder.ivWiFi.setImageResource(R.mipmap.ic_device_wifi_1);
                    }
                }
            } else if (baseDevice.getOnline_type() == 20) {
                myHolder.tvOffline.setText(getContext().getString(R.string.DeviceViewLanguage53));
                myHolder.cvState.setVisibility(View.VISIBLE);
                myHolder.cvState.setColor(getResources().getColor(R.color.viewfinder_laser));
                myHolder.tvOffline.setVisibility(View.VISIBLE);
                myHolder.battery.setVisibility(View.INVISIBLE);
                myHolder.ivWiFi.setVisibility(View.INVISIBLE);
            } else {
                //离线
                myHolder.cvState.setVisibility(View.GONE);
                myHolder.tvOffline.setVisibility(View.INVISIBLE);
                myHolder.battery.setVisibility(View.INVISIBLE);
                myHolder.ivWiFi.setVisibility(View.INVISIBLE);
            }
            //分享显示
            if (baseDevice instanceof ShareDeviceVo) {
                ShareDeviceVo shareDeviceVo = (ShareDeviceVo) baseDevice;
                myHolder.ivShare.setVisibility(View.GONE);
                if (shareDeviceVo.getPer().contains("Alarm_push")) {
                    myHolder.ltNotification.setVisibility(View.VISIBLE);
                } else {
                    myHolder.ltNotification.setVisibility(View.GONE);
                }
            } else {
                //主设备
                myHolder.ivShare.setVisibility(View.VISIBLE);
                myHolder.ltNotification.setVisibility(View.VISIBLE);
            }

            // With a head URL the image is rotated by the device orientation; without one, loading
            // an empty string with the same placeholder and error colour resets the recycled view
            // to the background colour instead of leaving a previous device's image.
            if (!TextUtils.isEmpty(headUrl)) {
                RequestOptions requestOptions = RequestOptions.bitmapTransform(new RotateTransformation(baseDevice.getOrientation()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.color.ColorBgDevice)
                        .error(R.color.ColorBgDevice);
                Glide.with(getContext())
                        .load(headUrl)
                        .apply(requestOptions)
                        .into(myHolder.ivPreview);
            } else {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.color.ColorBgDevice)
                        .error(R.color.ColorBgDevice)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                Glide.with(getContext())
                        .load("")
                        .apply(requestOptions)
                        .into(myHolder.ivPreview);
            }
        }

        @Override
        public int getItemCount() {
            // Follows the live size of App.devices, so an empty list draws no rows.
            return App.devices.size();
        }

        private OnLayoutClickListener clickListener;

        public void setOnLayoutClickListener(OnLayoutClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an item's id changes whenever entries are added or removed
            // before it.
            return position;
        }

    }
}
