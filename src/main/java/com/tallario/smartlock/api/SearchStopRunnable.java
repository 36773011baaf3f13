package com.tallario.smartlock.api;

import com.renvovio.api.LANUDP;

/**
 * Stops the search now and queues the next start after WAIT_TIME, 30000 ms.
 */
class SearchStopRunnable implements Runnable {
    @Override
    public void run() {
        LANUDP.stopSearch();
        // 等待一段时间后再次开始搜索（2 = 开始局域网搜索消息）
        LANService.handler.sendEmptyMessageDelayed(2, LANService.WAIT_TIME);
    }
}
