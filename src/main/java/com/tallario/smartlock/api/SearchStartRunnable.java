/*
 * Starts a DOORBELL2 LAN search reporting to LANService.callback, then schedules the stop message
 * after SEARCH_TIME milliseconds.
 */
package com.tallario.smartlock.api;

import com.renvovio.api.LANUDP;

class SearchStartRunnable implements Runnable {
    @Override
    public void run() {
        LANUDP.startSearch("DOORBELL2", "searching", LANService.callback);
        // 搜索一段时间后停止
        LANService.handler.sendEmptyMessageDelayed(LANService.DELAY_STOP_SEARCH, LANService.SEARCH_TIME);
    }
}
