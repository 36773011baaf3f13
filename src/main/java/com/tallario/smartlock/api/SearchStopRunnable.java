/*
 * Stops the LAN search and queues the restart message after WAIT_TIME milliseconds, closing the
 * cycle.
 */
package com.tallario.smartlock.api;

import com.renvovio.api.LANUDP;

class SearchStopRunnable implements Runnable {
    @Override
    public void run() {
        LANUDP.stopSearch();
        // 等待一段时间后再次开始搜索
        LANService.handler.sendEmptyMessageDelayed(LANService.DELAY_START_SEARCH, LANService.WAIT_TIME);
    }
}
