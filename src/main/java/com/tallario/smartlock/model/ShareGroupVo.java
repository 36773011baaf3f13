/*
 * Describes one sharing group: the owner uid, friend ids, group name, start and end times, a list
 * of permission strings taken from SharePermission, and a status. The no-arg constructor starts
 * with the live-view permission and status 1, and addOtherPermission() grants the other three.
 * getPermissions() removes duplicate entries before returning the list.
 */
package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShareGroupVo implements Serializable {
    private String uid = "";                      //用户uid
    private List<Long> friendId = new ArrayList<>();    //朋友的用户id列表
    /**
     * Gson reads and writes this field as group_name; the other fields use their Java names.
     */
    @SerializedName("group_name")
    private String groupName = "";              //分享组名
    private long startTime = 0;                 //开始时间
    private long endTime = 0;                   //结束时间
    private List<String> permissions = new ArrayList<>();        //权限设置
    private int status;

    /**
     * The permission strings stored in permissions.
     */
    public interface SharePermission {
        String PERMISSION_LIVE = "See_video";
        String PERMISSION_REPLAY = "Replay_theater";
        String PERMISSION_TALK = "Video_intercom";
        String PERMISSION_PUSH = "Alarm_push";
    }

    /**
     * Sets only the name, so permissions stays an empty list and status stays 0, unlike the no-arg
     * constructor.
     */
    public ShareGroupVo(String groupName) {
        this.groupName = groupName;
    }

    public ShareGroupVo() {
        uid = "";                      //用户uid
        friendId = new ArrayList<>();           //朋友的用户id列表
        groupName = "";                    //分享组名
        startTime = 0;                            //开始时间
        endTime = 0;                             //结束时间
        permissions = new ArrayList<>();                         //权限设置
        permissions.add(ShareGroupVo.SharePermission.PERMISSION_LIVE);
        status = 1;
    }

    /**
     * Appends without checking, so repeated calls add duplicates that getPermissions() later
     * removes.
     */
    public void addOtherPermission(){
        if(permissions != null) {
            permissions.add(ShareGroupVo.SharePermission.PERMISSION_REPLAY);
            permissions.add(ShareGroupVo.SharePermission.PERMISSION_TALK);
            permissions.add(ShareGroupVo.SharePermission.PERMISSION_PUSH);
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public List<Long> getFriendId() {
        return friendId;
    }

    public void setFriendId(List<Long> friendId) {
        this.friendId = friendId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Each call on a non-empty list installs a new deduplicated list. A list passed to
     * setPermissions() or returned earlier is then no longer the one held, and later edits to it
     * are not seen.
     */
    public List<String> getPermissions() {
        removeDuplicates();
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Keeps the first occurrence of each string, in order: [See_video, Replay_theater, See_video]
     * becomes [See_video, Replay_theater]. temp is seeded with element 0, and the i = 0 pass then
     * finds it already present and skips it.
     */
    private void removeDuplicates(){
        if(permissions == null || permissions.isEmpty()){
            return;
        }
        int i, j;
        List<String> temp = new ArrayList<>();
        temp.add(permissions.get(0));
        for(i=0; i<permissions.size(); i++){
            for(j=0; j<temp.size(); j++){
                if(temp.get(j).equals(permissions.get(i))){
                    break;
                }
            }
            // j reaching temp.size() means the inner loop found no equal entry.
            if(j == temp.size()) temp.add(permissions.get(i));
        }
        permissions = temp;
    }
}
