package com.tallario.smartlock.api;

import com.renvovio.api.LANUDP;

/**
 * Starts a DOORBELL2 search and queues its stop after SEARCH_TIME, 60000 ms.
 */
class SearchStartRunnable implements Runnable {
    @Override
    public void run() {
        LANUDP.startSearch("DOORBELL2", "searching", LANService.callback);
        // 搜索一段时间后停止（1 = 停止局域网搜索消息）
        LANService.handler.sendEmptyMessageDelayed(1, LANService.SEARCH_TIME);
    }
}
