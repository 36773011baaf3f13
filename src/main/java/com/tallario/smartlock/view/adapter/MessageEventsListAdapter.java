/*
 * Backs a RecyclerView of event records: it keeps the full event list, runs a background pass that
 * picks the indices of events matching the device and message filters, and shows one row per
 * picked index followed by a single footer row. Each setter that changes events or filters starts
 * a new pass; results arrive on the main thread, and only the newest pass's result replaces the
 * index list, after which the whole list is redrawn. Binding a row turns an event into a label, a
 * device name, a time and a rotated Glide preview, and reports taps, long presses and footer
 * appearances through OperateCallback. Labels come from the event type and, for lock events, from
 * codes decoded by the parse methods.
 */
package com.tallario.smartlock.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.glide.RotateTransformation;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.FilterItemVo;
import com.tallario.smartlock.model.LockEventInfo;
import com.tallario.smartlock.mvp.presenter.ServerMessagePresenter;
import com.tallario.smartlock.utils.FiltersUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.widget.ArcProgressView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageEventsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: content rows come first, then one footer; when the current event list is null or
     * empty every position is reported as the no-data type instead.
     */
    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NO_DATA = 2;
    /**
     * Full, unfiltered event list as last given to setEventInfos; it starts empty so the counts
     * work before any data arrives.
     */
    private List<EventInfo> eventInfos = new ArrayList<>();
    /**
     * Indices into shownEventInfos of the events that passed the newest accepted filter pass, in
     * list order; its size is the number of content rows.
     */
    private List<Integer> filterDataPosition = new ArrayList<>();
    /**
     * The list that the pass which produced filterDataPosition read from.
     */
    private List<EventInfo> shownEventInfos = eventInfos;
    /**
     * Counts started filter passes; each pass remembers its own number, and its result is dropped
     * unless that number is still the latest when it arrives.
     */
    private int filterGeneration;

    /**
     * Null until their setters run, which replace a null argument with an empty list; the filter
     * pass hands whatever these hold when it runs to FiltersUtils.meetCondition.
     */
    private List<FilterItemVo> deviceFilters;
    private List<FilterItemVo> messageFilters;

    /**
     * Event whose media is being downloaded; a row with the same event_guid shows the download
     * status and scale from ServerMessagePresenter.client instead of its own.
     */
    private EventInfo currentDownloadEventInfo = null;

    /**
     * When true, binding the footer shows the loading view and asks the callback for more data;
     * when false it shows the end-of-list view instead.
     */
    private boolean canLoadData = true;

    private OperateCallback callback;
    /**
     * Used only as the Glide request context; strings are read through App instead.
     */
    private Context context;
    /**
     * May stay null; every use of the callback in this adapter checks for null first.
     */
    public void setCallback(OperateCallback callback) {
        this.callback = callback;
    }

    public MessageEventsListAdapter(Context context){
        this.context = context;

    }


    /**
     * Listener for row actions; onLoadMore is called from the footer bind, so it can fire again
     * each time the footer is rebound while canLoadData stays true.
     */
    public interface OperateCallback{
        void onApvPlayClick(EventInfo eventInfo);
        void onLoadMore();
        /**
         * position is the index into the unfiltered list the row came from, pos the row's adapter
         * position.
         */
        void onPreview(int position,int pos);

        /**
         * Receives the display name chosen by getUserRemarks plus the event's id, event user id,
         * device uid and member type.
         */
        void onLongPress(String name,long id,String userId,String uid,int memberType);
    }

    /**
     * Stores the given list as the event source and starts a filter pass; rows keep showing the
     * previous result until that pass finishes.
     */
    public void setEventInfos(List<EventInfo> eventInfos){
        this.eventInfos = eventInfos;
        filterData();
    }

    /**
     * Only stored; the new download marker shows on rows the next time they are bound.
     */
    public void setCurrentDownloadEventInfo(EventInfo currentDownloadEventInfo){
        this.currentDownloadEventInfo = currentDownloadEventInfo;
    }

    /**
     * A null argument is stored as an empty list, and a new pass starts so the rows reflect the
     * new filters.
     */
    public void setDeviceFilters(List<FilterItemVo> deviceFilters){
        if(deviceFilters == null){
            this.deviceFilters = new ArrayList<>();
        }else{
            this.deviceFilters = deviceFilters;
        }
        filterData();
    }

    public void setMessageFilters(List<FilterItemVo> messageFilters){
        if(messageFilters == null){
            this.messageFilters = new ArrayList<>();
        }else {
            this.messageFilters = messageFilters;
        }
        filterData();
    }

    /**
     * Only stored; takes effect when the footer is next bound.
     */
    public void setCanLoadData(boolean canLoadData){
        this.canLoadData = canLoadData;
    }

    /**
     * Every setter starts its own pass. Only the most recently started pass decides which rows
     * are shown.
     */
    private void filterData(){
        // Taking the generation and the list reference before the background work lets onNext
        // check staleness and pair the indices with the exact list they index.
        final int generation = ++filterGeneration;
        final List<EventInfo> source = eventInfos;
        // The pass runs on an io thread and delivers on the main thread, where the adapter's
        // fields and notifications are touched.
        Observable.create(new ObservableOnSubscribe<List<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Integer>> emitter) throws Exception {
                List<Integer> list = new ArrayList<>();
                // Example: five events of which indices 0, 2 and 4 meet the filters give [0, 2,
                // 4], that is three content rows plus the footer.
                for(int i = 0;i<source.size();i++){
                    EventInfo eventInfo = source.get(i);
                    if(FiltersUtils.meetCondition(eventInfo.getUid(),eventInfo.getType(),deviceFilters,messageFilters)){
                        list.add(i);
                    }
                }
                // Only onNext is emitted; with onError empty, a pass that throws leaves the
                // previous rows in place.
                emitter.onNext(list);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Integer>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<Integer> integers) {
                        // A newer pass has started since this one, so whichever order passes
                        // finish in, only the last started one is applied.
                        if (generation != filterGeneration) return;
                        filterDataPosition = integers;
                        // Updated together with the indices so onBindViewHolder reads the indices
                        // against the same list they were built from.
                        shownEventInfos = source;
                        // The whole list is redrawn because the old and new index lists are not
                        // compared.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public int getItemViewType(int position) {
        // Checks the latest event list, not the filtered indices: with no events the single row
        // counted by getItemCount is the empty placeholder.
        if(eventInfos == null || eventInfos.size() == 0) return TYPE_NO_DATA;
        // With three filtered rows, positions 0 to 2 are content and position 3, equal to the
        // size, is the footer.
        if (position == filterDataPosition.size()) {
            return TYPE_FOOTER;
        }else {
            return TYPE_CONTENT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than footer and content inflates the no-data layout.
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_listview_footer_view, parent, false);
            return new FootLoadMoreHolder(view);
        }else if (viewType == TYPE_CONTENT){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_event_record_child, parent, false);
            return new ViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_no_data, parent, false);
            return new NoDataHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof ViewHolder) {
            // position counts filtered rows; this maps it back to the event's index in the list
            // the indices were built from.
            int realPosition = filterDataPosition.get(position);
            EventInfo eventInfo = shownEventInfos.get(realPosition);
            int status = eventInfo.getVideoStatus();
            ViewHolder holder = (ViewHolder) vh;
            holder.itemPosition = realPosition;
            // 显示播放按钮
            if (status == 1 && App.isExist(eventInfo.getUid())) {
                holder.apvPlay.setVisibility(View.VISIBLE);
                holder.apvPlay.setEnabled(true);
            } else {
                // 隐藏播放按钮
                holder.apvPlay.setVisibility(View.INVISIBLE);
                holder.apvPlay.setEnabled(false);
            }
            // Listeners are set on every bind because holders are reused; each lambda captures
            // this bind's event, so a recycled view reports the row it now shows.
            holder.apvPlay.setOnClickListener(v -> {
                if (null != callback){
                    callback.onApvPlayClick(eventInfo);
                }
            });
            holder.ivPreview.setOnClickListener(v -> {
                if (null != callback){
                    callback.onPreview(realPosition,vh.getAdapterPosition());
                }
            });
            holder.ivPreview.setOnLongClickListener(v -> {
                if (null != callback){
                    callback.onLongPress(getUserRemarks(eventInfo.getUid(),eventInfo.getLockEventInfo(),eventInfo.getRemarks()),eventInfo.getId(),eventInfo.getEventUserId(),eventInfo.getUid(),eventInfo.getMemberType());
                }
                // The long press is reported as handled.
                return true;
            });
            // Returns false, so the long click on the event area is reported as not handled,
            // unlike the one on the preview.
            holder.llEvent.setOnLongClickListener(v -> {
                if (null != callback){
                    callback.onLongPress(getUserRemarks(eventInfo.getUid(),eventInfo.getLockEventInfo(),eventInfo.getRemarks()),eventInfo.getId(),eventInfo.getEventUserId(),eventInfo.getUid(),eventInfo.getMemberType());
                }
                return false;
            });
            // Device name and child device name are joined with no separator.
            String mDeviceLocation = App.getNameByUid(eventInfo.getUid())+eventInfo.getChildDeviceName();
            holder.tvFrom.setText(mDeviceLocation);
            // Download state shows only when a client and its media object exist and this row's
            // event_guid equals the one being downloaded.
            if (ServerMessagePresenter.client != null && ServerMessagePresenter.client.mediaVo != null && currentDownloadEventInfo != null && currentDownloadEventInfo.getEvent_guid().equals(eventInfo.getEvent_guid())){
                holder.apvPlay.setStatus(1).setScale( ServerMessagePresenter.client.mediaVo.getScale());
            }else {
                holder.apvPlay.setStatus(0).setScale( eventInfo.getScale());
            }
            // The error image depends on the event type; see getErrorImageId.
            int rid = getErrorImageId(eventInfo);
            holder.tvType.setText(getEventText(eventInfo));
            int placeholderRes = R.mipmap.ic_pic_loading;
            // The tvType tag holds the error image of an earlier failed load in this holder and is
            // used as the placeholder here; a tag that isn't an Integer is ignored by the empty
            // catch, keeping the loading image.
            if (holder.tvType.getTag() != null) {
                try {
                    placeholderRes = (int) ((ViewHolder) vh).tvType.getTag();
                } catch (Exception e) {

                }
            }

            // The preview is rotated by the event's orientation; thumbnail(0.1f) first shows a
            // copy at a tenth of the target size while the full image loads.
            Glide.with(context)
                    .load(eventInfo.getImgUrl())   //加载图片
                    .apply(RequestOptions.bitmapTransform(new RotateTransformation(eventInfo.getOrientation()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            // 未获取到图片、还在加载时默认显示的图片
                            .placeholder(placeholderRes)
                            // 加载出错时显示的图片
                            .error(rid)
                    )
                    .thumbnail(0.1f)
                    .listener(new RequestListener<Drawable>() {
                        // Saves the error image on the holder so later binds of this holder start
                        // from it; returning false lets Glide still show the error drawable.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            ((ViewHolder) vh).tvType.setTag(rid);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the image into the view as usual.
                            return false;
                        }
                    })
                    .into(holder.ivPreview);   //图片显示到控件
            holder.tvTime.setText(eventInfo.getTimeByTimeStamp());
        }else if(vh instanceof FootLoadMoreHolder){
            // Binding the footer is the load-more trigger: each bind while loading is allowed
            // calls onLoadMore.
            if (canLoadData) {
                FootLoadMoreHolder holder = (FootLoadMoreHolder) vh;
                holder.ltLoading.setVisibility(View.VISIBLE);
                holder.ltNoMore.setVisibility(View.GONE);
                if (callback != null){
                    callback.onLoadMore();
                }
            } else {
                FootLoadMoreHolder holder = (FootLoadMoreHolder) vh;
                holder.ltLoading.setVisibility(View.GONE);
                // A footer at position 0 means there are no content rows above it, so the
                // end-of-list view stays hidden.
                if(position == 0){
                    holder.ltNoMore.setVisibility(View.GONE);
                }else {
                    holder.ltNoMore.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position.
        return position;
    }

    @Override
    public int getItemCount() {

        // One extra row for the footer, or for the no-data row when there are no events; for
        // example [0, 2, 4] gives 4.
        return filterDataPosition.size() + 1;
    }

    /**
     * Holds the views of one content row; itemPosition is set to the row's index in the unfiltered
     * list on each bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPreview;
        TextView tvType;
        TextView tvTime;
        TextView tvFrom;
        LinearLayout llEvent;
        ArcProgressView apvPlay;
        int itemPosition;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreview = itemView.findViewById(R.id.iv_preview);
            tvType = itemView.findViewById(R.id.tv_event_type);
            tvTime = itemView.findViewById(R.id.tv_event_time);
            tvFrom = itemView.findViewById(R.id.tv_event_from);
            llEvent = itemView.findViewById(R.id.ll_event);
            apvPlay = itemView.findViewById(R.id.apv_play);
        }
    }

    /**
     * Footer row with two states: loading, and no more data.
     */
    class FootLoadMoreHolder extends RecyclerView.ViewHolder{
        LinearLayout ltLoading;
        LinearLayout ltNoMore;
        public FootLoadMoreHolder(@NonNull View itemView) {
            super(itemView);
            ltLoading = itemView.findViewById(R.id.lt_loading);
            ltNoMore = itemView.findViewById(R.id.lt_no_more);
        }
    }

    /**
     * Empty-list placeholder row with no views to bind.
     */
    class NoDataHolder extends RecyclerView.ViewHolder{

        public NoDataHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds the shown events in row order from the indices; with no filtered rows it returns the
     * full current event list itself rather than an empty list.
     */
    public List<EventInfo> getFilterEventInfos() {
        if(null != filterDataPosition && !filterDataPosition.isEmpty()){
            List<EventInfo> filterEventInfos = new ArrayList<>();
            for (int i = 0; i < filterDataPosition.size(); i++) {
                filterEventInfos.add(shownEventInfos.get(filterDataPosition.get(i)));
            }
            return filterEventInfos;

        }else{
            return eventInfos;
        }
    }

    /**
     * Types 2, 3, 5 and 6 share the lock image; a null event or any other type gets the generic
     * load-failed image.
     */
    private int getErrorImageId(EventInfo eventInfo) {
        if (eventInfo != null) {
            String type = eventInfo.getType();
            switch (type) {

                case "2":
                    return R.mipmap.img_lock_event;
                case "3":
                    return R.mipmap.img_lock_event;
                case "5":
                    return R.mipmap.img_lock_event;
                case "6":
                    return R.mipmap.img_lock_event;
                case "4":
                    return R.mipmap.ic_low_power;
                case "8":
                    return R.mipmap.ic_low_temp;
                case "9":
                    return R.mipmap.ic_high_temp;
                case "10":
                    return R.mipmap.ic_noise;
                case "20":
                    return R.mipmap.ic_device_offline;

            }
        }
        return R.mipmap.img_load_failed;
    }

    /**
     * Starts from a default label kept for null events and unknown types; types 5 and 6 with lock
     * details are described by getEventTypeString, and without them by a fixed label.
     */
    private String getEventText(EventInfo eventInfo) {

        String text = getString(R.string.HistoryViewLanguage3);
        if (eventInfo != null) {
            String type = eventInfo.getType();
            switch (type) {
                case "0":
                    text = getString(R.string.HistoryViewLanguage4);
                    break;
                case "1":
                    text = getString(R.string.HistoryViewLanguage5);
                    break;
                case "2":
                    text = getString(R.string.HistoryViewLanguage32);
                    break;
                case "3":
                    text = getString(R.string.HistoryViewLanguage33);
                    break;
                case "4":
                    text = getString(R.string.HistoryViewLanguage34);
                    break;
                case "5":
                case "6":
                    LockEventInfo lockEventInfo = eventInfo.getLockEventInfo();
                    if (lockEventInfo != null) {
                        String remarks = eventInfo.getRemarks();
                        text = getEventTypeString(eventInfo.getUid(),lockEventInfo,remarks);
                    } else {
                        text = getString(R.string.HistoryViewLanguage92);
                    }
                    break;
                case "8":
                    text = getString(R.string.NewLanguage72);
                    break;
                case "9":
                    text = getString(R.string.NewLanguage71);
                    break;
                case "10":
                    text = getString(R.string.NewLanguage73);
                    break;
                case "20":
                    text = getString(R.string.HistoryViewLanguage83);
                    break;
            }
        }

        return text;
    }

    /**
     * Chooses the decoder by event_device: LOCK_PUSH uses hexadecimal codes, LOCK uses decimal
     * strings; any other device, or no lock info, gives an empty string.
     */
    private String getEventTypeString(String uid, LockEventInfo eventInfo, String remarks) {
        String text = "";
        if (eventInfo == null) {
            return text;
        }
        String type = eventInfo.getEvent_device();
        String name = getUserRemarks(uid,eventInfo,remarks);
        switch (type) {
            case "LOCK_PUSH":
                text = parseEventLockPush(name,uid,eventInfo);
                break;
            case "LOCK":
                text = parseEventLock(name,uid,eventInfo);
                break;
        }
        return text;

    }

    /**
     * 获取用户名称
     */
    private String getUserRemarks(String uid, LockEventInfo eventInfo, String remarks) {
        // Name priority: the lock name if not empty, else the event remarks if not empty, else the
        // name App looks up for the uid and user id; no lock info gives an empty name.
        if(eventInfo == null){
            return "";
        }
        if(!TextUtils.isEmpty(eventInfo.getLockName())){
            return eventInfo.getLockName();
        }
        // The lookup runs even when non-empty remarks then replace its result.
        String name = App.getInstance().getLockUserName(uid,eventInfo.getUser_id());
        if (!TextUtils.isEmpty(remarks)) {
            name = remarks;
        }
        return name;

    }

    /**
     * Parses event_type as hexadecimal, so "0a" and "a" both give 10 and "1b" gives 27; an
     * unparsable code is logged and leaves -1, which matches no case and returns an empty string.
     */
    private String parseEventLockPush(String name,String from, LockEventInfo eventInfo) {
        String text = "";

        // event_type is a hexadecimal code
        String type = eventInfo.getEvent_type();
        int resId = -1;
        try{
            resId = Integer.parseInt(type, 16);
        }catch (Exception e){
            LogUtils.e("TAG","parseEventLockPush:event_type >> "+type+">>"+e);
        }
        switch (resId) {
            case 0:
                text = getString(R.string.HistoryViewLanguage51);
                break;
            case 1:
                text = getString(R.string.HistoryViewLanguage52);
                break;
            case 2:
                text = getString(R.string.HistoryViewLanguage53);
                break;
            case 3:
                text = getString(R.string.HistoryViewLanguage54);
                break;
            case 4:
                text = getString(R.string.HistoryViewLanguage55);
                break;
            case 5:
                text = getString(R.string.HistoryViewLanguage56);
                break;
            case 6:
                text = getString(R.string.HistoryViewLanguage57);
                break;
            case 7:
                text = getString(R.string.HistoryViewLanguage58);
                break;
            case 8:
                // Codes 8, 0xb, 0xc, 0xd and 0x1b put the user name before the label with a space.
                text = name + " " + getString(R.string.HistoryViewLanguage59);
                break;
            case 9:
                text = getString(R.string.HistoryViewLanguage60);
                break;
            case 0xa:
                text = getString(R.string.HistoryViewLanguage61);
                break;
            case 0xb:
                text = name + " " + getString(R.string.HistoryViewLanguage62);
                break;
            case 0xc:
                text = name + " " + getString(R.string.HistoryViewLanguage63);
                break;
            case 0xd:
                text = name + " " + getString(R.string.HistoryViewLanguage64);
                break;
            case 0xe:
                text = getString(R.string.HistoryViewLanguage65);
                break;
            case 0xf:
                text = getString(R.string.HistoryViewLanguage66);
                break;
            case 0x10:
                text = getString(R.string.HistoryViewLanguage67);
                break;
            case 0x11:
                text = getString(R.string.HistoryViewLanguage68);
                break;
            case 0x12:
                text = getString(R.string.HistoryViewLanguage69);
                break;
            case 0x13:
                text = getString(R.string.HistoryViewLanguage70);
                break;
            case 0x14:
                text = getString(R.string.HistoryViewLanguage71);
                break;
            case 0x15:
                // content is a hexadecimal sub-code
                int resId1 = -1;
                try{
                    // "0a" gives 10 and picks the last case, while "10" gives 16, matches nothing
                    // and leaves the text empty.
                    resId1 = Integer.parseInt(eventInfo.getContent(), 16);
                }catch (Exception e){
                    LogUtils.e("TAG","parseEventLockPush: content>> "+eventInfo.getContent()+">>"+e);
                }
                switch (resId1) {
                    case 0:
                        // Sub-codes 0 to 7 and 9 append a further label separated by getSpace(); 8
                        // and 10 end after the first label.
                        text = name + " " + getString(R.string.HistoryViewLanguage73) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 1:
                        text = name + " " + getString(R.string.HistoryViewLanguage74) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 2:
                        text = name + " " + getString(R.string.HistoryViewLanguage75) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 3:
                        text = name + " " + getString(R.string.HistoryViewLanguage76) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 4:
                        text = name + " " + getString(R.string.HistoryViewLanguage77) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 5:
                        text = name + " " + getString(R.string.HistoryViewLanguage79) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 6:
                        text = name + " " + getString(R.string.HistoryViewLanguage80) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 7:
                        text = name + " " + getString(R.string.HistoryViewLanguage81) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 8:
                        text = name + " " + getString(R.string.HistoryViewLanguage50);
                        break;
                    case 9:
                        text = name + " " + getString(R.string.DeviceViewLanguage15) + getSpace() + getString(R.string.HistoryViewLanguage37);
                        break;
                    case 10:
                        text = name + " " + getString(R.string.NewLanguage94);
                        break;
                    default:
                        break;
                }
                break;
            case 0x16:
                text = getString(R.string.HistoryViewLanguage82);
                break;
            case 0x17:
                text = getString(R.string.HistoryViewLanguage87);
                break;
            case 0x18:
                text = getString(R.string.HistoryViewLanguage88);
                break;
            case 0x19:
                text = getString(R.string.HistoryViewLanguage89);
                break;
            case 0x1a:
                text = getString(R.string.HistoryViewLanguage90);
                break;
            case 0x1b:
                text = name + " " + getString(R.string.HistoryViewLanguage91);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Returns no separator when the default locale is zh-CN, compared case-insensitively; any
     * other, such as zh-TW or en-US, gets one space.
     */
    private String getSpace(){
        Locale locale = Locale.getDefault();
        String flag = locale.getLanguage()+"-"+locale.getCountry();
        if(flag.equalsIgnoreCase("zh-CN")){
            return "";
        }else {
            return " ";
        }
    }

    /**
     * event_type is compared as decimal text; an unmatched type keeps the fixed default label, and
     * so does an unlisted content string under type 10.
     */
    private String parseEventLock(String name,String from, LockEventInfo eventInfo) {
        String text = getString(R.string.HistoryViewLanguage92);
        String type = eventInfo.getEvent_type();
        // Types 12 and 13 insert the user name through a format string; 11 and 14 use fixed
        // labels.
        if ("12".equals(type)) {
            String format = getString(R.string.DeviceViewLanguage11);
            text = String.format(format, name);
        } else if ("13".equals(type)) {
            String format = getString(R.string.DeviceViewLanguage12);
            text = String.format(format, name);
        }  else if ("14".equals(type)) {
            text =getString(R.string.HistoryViewLanguage7);
        } else if ("11".equals(type)) {
            text = getString(R.string.HistoryViewLanguage38);
        } else if ("10".equals(type)) {
            String content = eventInfo.getContent();
            // Content must match the two-digit strings exactly, so "5" or "0A" keep the default
            // label.
            switch (content) {
                case "00":
                    text = name + " " + getString(R.string.DeviceViewLanguage6);
                    break;
                case "01":
                    text = name + " " + getString(R.string.DeviceViewLanguage7);
                    break;
                case "02":
                    text = name + " " + getString(R.string.DeviceViewLanguage8);
                    break;
                case "03":
                    text = name + " " + getString(R.string.DeviceViewLanguage15);
                    break;
                case "04":
                    text = name + " " + getString(R.string.DeviceViewLanguage9);
                    break;
                case "05":
                    text = name + " " + getString(R.string.HistoryViewLanguage50);
                    break;
            }
        }
        return text;
    }

    private String getString(int resId){
        // Strings come from the application instance, so labels follow its resources rather than
        // the adapter's context.
        return App.getInstance().getString(resId);
    }
}
