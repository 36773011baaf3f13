/*
 * Reads and writes the cached friend rows of one user on one server: a list insert that overwrites
 * on key clash, a delete of one type's rows, and two reads sorted by the cloud's position.
 */
package com.tallario.smartlock.room.friends;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FriendsDao {

    /**
     * A row with the same userId, serviceId, type and id as a stored one replaces it instead of
     * failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<FriendsEntity> friends);

    @Query("DELETE FROM friends WHERE userId = :userId AND serviceId = :serviceId AND type = :type")
    void deleteByUserIdAndType(long userId, int serviceId, int type);

    /**
     * Rows come back in idx order, so one type keeps the cloud's order; an account with no match
     * gives an empty list.
     */
    @Query("SELECT * FROM friends WHERE userId = :userId AND serviceId = :serviceId AND type = :type AND account = :account ORDER BY idx")
    List<FriendsEntity> getFriendsByAccountAndType(long userId, int serviceId, int type, String account);

    /**
     * All rows of the user: those of typeFirst, then those of typeSecond, then the rest, each part
     * in the cloud's order.
     */
    @Query("SELECT * FROM friends WHERE userId = :userId AND serviceId = :serviceId ORDER BY CASE type WHEN :typeFirst THEN 0 WHEN :typeSecond THEN 1 ELSE 2 END, idx")
    List<FriendsEntity> getMyFriendsListOrderTypeCustomize(long userId, int serviceId, int typeFirst, int typeSecond);
}
