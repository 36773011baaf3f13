/*
 * Groups a device list into main and shared entries, either of which may be null. The size getters
 * treat a null list as empty.
 */
package com.tallario.smartlock.model;

import java.util.List;

public class DeviceInfo {

    private List<MainDeviceInfo> mainList;
    private List<ShareDeviceVo> shareList;

    public List<MainDeviceInfo> getMainList() {
        return mainList;
    }

    public void setMainList(List<MainDeviceInfo> mainList) {
        this.mainList = mainList;
    }

    public List<ShareDeviceVo> getShareList() {
        return shareList;
    }

    public void setShareList(List<ShareDeviceVo> shareList) {
        this.shareList = shareList;
    }

    /**
     * For example, three main devices and a null share list give 3.
     */
    public int getDeviceSize(){
        int mainSize = mainList == null ? 0 : mainList.size();
        int sharedSize = shareList == null ? 0 : shareList.size();
        return mainSize + sharedSize;
    }

    public int getMainListSize(){
        return mainList == null ? 0 : mainList.size();
    }

    public int getShareListSize(){
        return shareList == null ? 0 : shareList.size();
    }
}
