/*
 * Builds the Room database file "live_control_order.db" on first use and gives every caller that
 * one instance; its converter lets Room store each button-order list in a single text column and
 * rebuild it on read.
 */
package com.tallario.smartlock.room.liveorder;

import android.text.TextUtils;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.tallario.smartlock.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved button orders of the live views. Read and written on the main thread.
 */
@Database(entities = {LiveControlOrder.class}, version = 1, exportSchema = false)
@TypeConverters(LiveControlOrderDB.OrderConverter.class)
public abstract class LiveControlOrderDB extends RoomDatabase {
    private static volatile LiveControlOrderDB instance;

    public abstract LiveControlOrderDao liveControlOrderDao();

    public static LiveControlOrderDB getInstance() {
        if (instance == null) {
            synchronized (LiveControlOrderDB.class) {
                // The second null test inside the lock, with the volatile field, stops two racing
                // threads from building two databases on the same file.
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getInstance(), LiveControlOrderDB.class, "live_control_order.db")
                            .allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /**
     * Stores a button order as text such as "3,1,2".
     */
    public static class OrderConverter {
        @TypeConverter
        public static String fromList(List<Integer> order) {
            // A null list is stored as empty text, which toList reads back as an empty list, not
            // null.
            return order == null ? "" : TextUtils.join(",", order);
        }

        @TypeConverter
        public static List<Integer> toList(String text) {
            List<Integer> order = new ArrayList<>();
            if (!TextUtils.isEmpty(text)) {
                // Each piece must be a bare integer, as Integer.valueOf throws
                // NumberFormatException otherwise; "3, 1" fails on " 1", while "3,1,2" gives [3,
                // 1, 2].
                for (String s : text.split(",")) order.add(Integer.valueOf(s));
            }
            return order;
        }
    }
}
