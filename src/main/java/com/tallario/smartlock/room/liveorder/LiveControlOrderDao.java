package com.tallario.smartlock.room.liveorder;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LiveControlOrderDao {

    /**
     * A new order replaces the saved one of the same user, layout, share flag and device type.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LiveControlOrder order);

    @Query("SELECT * FROM live_control_order WHERE userId = :userId AND layout = :layout AND shared = :shared AND deviceType = :deviceType")
    List<LiveControlOrder> getOrderbyUserId2(long userId, int layout, int shared, String deviceType);
}
