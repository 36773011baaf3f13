/*
 * Builds the Room database file "friends.db" with its one table of friend rows on first use and
 * hands every caller that same instance, through which the DAO is reached.
 */
package com.tallario.smartlock.room.friends;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.tallario.smartlock.App;

/**
 * Local cache of the friend lists. The screens query it on the main thread.
 */
@Database(entities = {FriendsEntity.class}, version = 1, exportSchema = false)
public abstract class FriendsDB extends RoomDatabase {
    private static volatile FriendsDB instance;

    public abstract FriendsDao friendsDao();

    public static FriendsDB getInstance() {
        if (instance == null) {
            synchronized (FriendsDB.class) {
                // The second null test inside the lock, with the volatile field, keeps two threads
                // that both passed the first test from building two databases on the same file.
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getInstance(), FriendsDB.class, "friends.db")
                            .allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }
}
