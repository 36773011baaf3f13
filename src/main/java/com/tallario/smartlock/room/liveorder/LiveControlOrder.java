package com.tallario.smartlock.room.liveorder;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.tallario.smartlock.view.LoginActivity;

import java.util.List;

/**
 * The user's order of the live-view control buttons for one layout (0 landscape list, 1 portrait
 * list), own (0) or shared (1) devices and one device type. The row belongs to the logged-in user.
 */
@Entity(tableName = "live_control_order", primaryKeys = {"userId", "layout", "shared", "deviceType"})
public class LiveControlOrder {

    private long userId;
    private int layout;
    private int shared;
    @NonNull
    private String deviceType;
    @ColumnInfo(name = "button_order")
    private List<Integer> order;

    public LiveControlOrder(long userId, int layout, int shared, @NonNull String deviceType, List<Integer> order) {
        this.userId = userId;
        this.layout = layout;
        this.shared = shared;
        this.deviceType = deviceType;
        this.order = order;
    }

    @Ignore
    public LiveControlOrder(int layout, int shared, String deviceType, List<Integer> order) {
        this(LoginActivity.getLoginId(), layout, shared, deviceType == null ? "" : deviceType, order);
    }

    public long getUserId() {
        return userId;
    }

    public int getLayout() {
        return layout;
    }

    public int getShared() {
        return shared;
    }

    @NonNull
    public String getDeviceType() {
        return deviceType;
    }

    public List<Integer> getOrder() {
        return order;
    }
}
