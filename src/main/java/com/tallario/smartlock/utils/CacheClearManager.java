/*
 * Deletes stored data older than a set number of days, 31 by default. It removes old message
 * groups, then finds old event records and deletes each event's image from Glide's disk cache
 * before deleting those records. The clearLocalAccount flag chooses the per-user database methods
 * instead of the general ones. start runs the work on a new thread, ignores calls while a run is
 * in progress, and the optional callback reports completion.
 */
package com.tallario.smartlock.utils;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tallario.smartlock.db.EventInfoDataBase;
import com.tallario.smartlock.db.MessageGroupDataBase;
import com.tallario.smartlock.model.EventInfo;

import java.io.File;
import java.util.List;

public class CacheClearManager implements Runnable{
    /**
     * Set by start and cleared at the end of run, so start calls made during a clean are ignored.
     */
    private boolean isCleaning = false;
    private int days = 31;
    private Context context;
    private ClearOverCallback clearOverCallback;
    private boolean clearLocalAccount = false;

    /**
     * Keeps the 31-day default, uses the general delete methods and has no completion callback.
     */
    public CacheClearManager(Context context){
        this.context = context;
        clearLocalAccount = false;
    }

    public CacheClearManager(Context mContext, boolean clearLocalAccount, int cacheDays, ClearOverCallback clearOverCallback){
        this.clearLocalAccount = clearLocalAccount;
        this.context = mContext;
        this.clearOverCallback = clearOverCallback;
        days = cacheDays;
    }

    public interface ClearOverCallback{
        void onClearOver();
    }

    @Override
    public void run() {
        int daysBE = days;
        // Cutoff at the start of the day daysBE days ago, e.g. 31 days back; the message database
        // takes it as a string and the event database as a long timestamp.
        String lastTimeStripe = TimeUtils.getStringStartTimestampOfDaysAgo(daysBE);
        if(clearLocalAccount) {
            MessageGroupDataBase.getInstance().deleteAllDataBeforeDateWithUser(lastTimeStripe);
        }else {
            MessageGroupDataBase.getInstance().deleteAllDataBeforeDate(lastTimeStripe);
        }
        long lastTimeStamp = TimeUtils.getStartTimestampOfDaysAgo(daysBE);
        List<EventInfo> eventInfoList = null;
        if(clearLocalAccount) {
            eventInfoList = EventInfoDataBase.getInstance().getEventInfoListBeforeTimeStampWithUser(lastTimeStamp);
        }else {
            eventInfoList = EventInfoDataBase.getInstance().getEventInfoListBeforeTimeStamp(lastTimeStamp);
        }
        if(!eventInfoList.isEmpty()){
            for(int i=0; i<eventInfoList.size(); i++){
                try{
                    // onlyRetrieveFromCache prevents any download, so only images already cached
                    // are found. get() blocks this worker thread, and an uncached image throws,
                    // which is caught so the loop moves on to the next event.
                    File imgFile = Glide.with(context)
                            .downloadOnly()
                            .load(eventInfoList.get(i).getImgUrl())
                            .apply(new RequestOptions().onlyRetrieveFromCache(true))
                            .submit()
                            .get();
                    if(imgFile.exists()){
                        imgFile.delete();
                    }
                }catch (Exception e){
                    Log.d("Cache", "No date");
                }
            }
            // Records are deleted only after the image pass, because their URLs are needed to find
            // the cached files, and only when old events were found.
            if(clearLocalAccount) {
                EventInfoDataBase.getInstance().deleteBeforeTimeStampWithUser(lastTimeStamp);
            }else {
                EventInfoDataBase.getInstance().deleteBeforeTimeStamp(lastTimeStamp);
            }
        }

        isCleaning = false;
        if(clearOverCallback != null){
            // When started through start, the callback runs on the background cleaning thread, not
            // the main thread.
            clearOverCallback.onClearOver();
        }
    }

    public void start() {
        if(isCleaning){
            return;
        }
        isCleaning = true;
        new Thread(this).start();
    }
}
