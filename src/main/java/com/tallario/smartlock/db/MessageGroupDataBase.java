/*
 * Keeps a per-day message total for each user and server pair in SQLite and turns it into a
 * day-by-day series ending today. One shared instance, created lazily from the application
 * context, holds a single connection in mDB that read and write calls reuse. deleteInstance closes
 * that connection and the helper, then drops the instance so the next getInstance builds a fresh
 * one. Rows are scoped by the login id from LoginActivity and the service id from NetApi, read at
 * each call, so results follow whichever user and server are current. saveMessageGroupData upserts
 * rows, the delete methods prune them, and getGroupDataByDateFromNow merges stored totals into a
 * zero-filled date list.
 */
package com.tallario.smartlock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallario.smartlock.App;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.view.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 按日期保存每个用户的消息数量
 *
 * "今天"的记录 total_determine = 0, 其余日期 total_determine = 1
 * */
public class MessageGroupDataBase {
    /**
     * Shared instance handed out by getInstance; null until the first call and again after
     * deleteInstance.
     */
    private static MessageGroupDataBase mInstance = null;
    /**
     * Single connection shared by every method; reopened on demand when it is null or closed.
     */
    private SQLiteDatabase mDB = null;

    private final String TABLE_NAME = "MessageGroup";
    private final int TABLE_VERSION = 1;
    private final String TOTAL = "total";
    private final String TIME = "time";
    private final String USER_ID = "user_id";
    private final String SERVER_ID = "server_id";
    private final String TOTAL_DETERMINE = "total_determine";

    private SQLiteOpenHelper sqLiteOpenHelper;


    /**
     * 初始化 MessageGroupDataBase 数据库
     * */
    public MessageGroupDataBase(Context context) {
        sqLiteOpenHelper = new MessageGroupDBHelper(context, TABLE_NAME, TABLE_VERSION);
    }


    public static synchronized MessageGroupDataBase getInstance() {
        synchronized (EventInfoDataBase.class) {
            if (mInstance == null) {
                mInstance = new MessageGroupDataBase(App.getInstance());
            }
        }
        return mInstance;
    }

    /**
     * References obtained before this call must not be used afterwards, since their helper is set
     * to null; getInstance creates a new instance instead.
     */
    public synchronized static void deleteInstance() {
        if (mInstance != null) {
            mInstance.closeLink2();
            if (mInstance.sqLiteOpenHelper != null) {
                mInstance.sqLiteOpenHelper.close();
            }
            mInstance.sqLiteOpenHelper = null;
        }
        mInstance = null;
    }

    private SQLiteDatabase openReadLink() {
        // Reuses whatever connection is already open, whether it was first opened for reading or
        // for writing.
        if (mDB == null || !mDB.isOpen()) {
            mDB = sqLiteOpenHelper.getReadableDatabase();
        }
        return mDB;
    }

    private SQLiteDatabase openWriteLink() {
        if (mDB == null || !mDB.isOpen()) {
            mDB = sqLiteOpenHelper.getWritableDatabase();
        }
        return mDB;
    }

    // 连接保持打开, 由 closeLink2 关闭
    private void closeLink() {
    }

    private void closeLink2() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
    }


    /**
     * 查询是否有备份
     *
     * @param time time
     */
    public boolean isExistData(String time, SQLiteOpenHelper sqLite) {
        // A row is identified by its time together with the current user id and service id. The
        // table has no unique constraint, so this check is what keeps one row per such triple.
        Cursor cursor = openReadLink().query(TABLE_NAME, null, TIME + " = ? " + "and " + USER_ID + " = ? " + "and " +
                SERVER_ID + " = ? ", new String[]{time, String.valueOf(LoginActivity.getLoginId()), String.valueOf(NetApi.getServiceId())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        closeLink();
        return count > 0;
    }

    /**
     * 保存
     *
     * @param msgGroupDateVos msgGroupDateVos
     */
    public void saveMessageGroupData(List<MsgGroupDateVo> msgGroupDateVos) {
        if (msgGroupDateVos == null) {
            return;
        }
        // Each entry is either updated in place or inserted, one query per entry, all on the
        // shared connection.
        for (int i = 0; i < msgGroupDateVos.size(); i++) {
            MsgGroupDateVo m = msgGroupDateVos.get(i);
            if (isExistData(m.getTime(), sqLiteOpenHelper)) {//有备份
                ContentValues content = new ContentValues();
                content.put(TOTAL, m.getTotal());
                content.put(TIME, m.getTime());
                // Today's row is flagged 0 and every other date 1, so saving the same date again
                // on a later day flips its flag to 1.
                if (TimeUtils.getToday().equals(m.getTime())) {
                    content.put(TOTAL_DETERMINE, 0);
                } else {
                    content.put(TOTAL_DETERMINE, 1);
                }
                // user_id and server_id are left out of the update values because they are already
                // fixed by the match.
                openWriteLink().update(TABLE_NAME, content, TIME + " = ? " + "and " + USER_ID + " = ? " + "and " +
                        SERVER_ID + " = ? ", new String[]{m.getTime(), String.valueOf(LoginActivity.getLoginId()), String.valueOf(NetApi.getServiceId())});
            } else {//无备份
                ContentValues content = new ContentValues();
                content.put(TOTAL, m.getTotal());
                content.put(TIME, m.getTime());
                // Only inserts set the scope columns, taken from the same getters that isExistData
                // matched on.
                content.put(USER_ID, LoginActivity.getLoginId());
                content.put(SERVER_ID, NetApi.getServiceId());
                if (TimeUtils.getToday().equals(m.getTime())) {
                    content.put(TOTAL_DETERMINE, 0);
                } else {
                    content.put(TOTAL_DETERMINE, 1);
                }
                openWriteLink().insert(TABLE_NAME, null, content);
            }
        }
        closeLink();
    }

    /**
     * 删除data之前的所有数据
     *
     * @param data data
     */
    public void deleteAllDataBeforeDate(String data) {
        // Removes rows of the current service for all users whose time sorts before data. With
        // times stored as yyyy-MM-dd text, as getDateList produces, text order matches date order.
        openWriteLink().delete(TABLE_NAME, SERVER_ID + " = ? " + "and " + TIME + " < ? ",
                new String[]{String.valueOf(NetApi.getServiceId()), data});
        closeLink();
    }

    /**
     * 删除用户id下的 ，data之前的所有数据
     *
     * @param data data
     */
    public void deleteAllDataBeforeDateWithUser(String data) {
        // Same cut-off as deleteAllDataBeforeDate, but limited to the logged-in user.
        openWriteLink().delete(TABLE_NAME, SERVER_ID + " = ? " + "and " + TIME + " < ? " + "and " + USER_ID + " = ? ",
                new String[]{String.valueOf(NetApi.getServiceId()), data, String.valueOf(LoginActivity.getLoginId())});
        closeLink();
    }

    /**
     * 删除用户下所有数据
     **/
    public void deleteAllDataByUserId() {
        openWriteLink().delete(TABLE_NAME, SERVER_ID + " = ? " + "and " + USER_ID + " = ? ",
                new String[]{String.valueOf(NetApi.getServiceId()), String.valueOf(LoginActivity.getLoginId())});
        closeLink();
    }


    /**
     * 获得所有数据
     *
     * @return List<MsgGroupDateVo>
     */
    public List<MsgGroupDateVo> getAllDataByUserID() {
        // Oldest first; the result is never null, just an empty list when the user has no rows.
        Cursor cursor = openReadLink().query(TABLE_NAME, null, //查询所有列
                USER_ID + " = ? and " + SERVER_ID + " = ? ",
                new String[]{String.valueOf(LoginActivity.getLoginId()), String.valueOf(NetApi.getServiceId())},//指定user_id
                null, null, TIME + " asc");//时间从小到大
        List<MsgGroupDateVo> vos = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String time = cursor.getString(cursor.getColumnIndex(TIME));
                int total = cursor.getInt(cursor.getColumnIndex(TOTAL));
                vos.add(new MsgGroupDateVo(time, total));
            } while (cursor.moveToNext());
        }
        cursor.close();

        closeLink();
        return vos;
    }


    /**
     * 获得当前用户最近 days 天(含今天)每天的数据
     *
     * @param days 天数, 数据库中没有的日期 total 为 0
     * @return List<MsgGroupDateVo>, 数据库无数据时返回 null
     */
    public List<MsgGroupDateVo> getGroupDataByDateFromNow(int days) {
        List<MsgGroupDateVo> allDataByUserID = getAllDataByUserID();
        // Returns null rather than a zero-filled list when the user has no stored rows at all.
        if (allDataByUserID == null || allDataByUserID.isEmpty()) {
            return null;
        }

        // Each day is matched by exact string equality on time, taking the first stored row with
        // that date; days without a match keep total 0.
        List<MsgGroupDateVo> dateList = getDateList(new Date(), days);
        for (int i = 0; i < dateList.size(); i++) {
            for (int j = 0; j < allDataByUserID.size(); j++) {
                if (dateList.get(i).getTime().equals(allDataByUserID.get(j).getTime())) {
                    dateList.get(i).setTotal(allDataByUserID.get(j).getTotal());
                    break;
                }
            }
        }

        return dateList;
    }

    /**
     * 获取日期然后构建list
     *
     * @param endDate 结束日期
     * @param day     起始时间 day 天前
     */
    private List<MsgGroupDateVo> getDateList(Date endDate, int day) {
        // Builds day entries ending at endDate, oldest first. With day 3, time is endDate minus
        // three days, and i = 1, 2, 3 give endDate minus two days, minus one day, and endDate
        // itself, each formatted as yyyy-MM-dd with total 0. A day of 0 or less yields an empty
        // list.
        List<MsgGroupDateVo> list = new ArrayList<MsgGroupDateVo>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Works in fixed 24-hour steps of milliseconds, so the dates come from elapsed time rather
        // than calendar arithmetic.
        long time = endDate.getTime() - ((long) day) * 24 * 3600 * 1000;
        int index = 0;
        for (int i = 1; i <= day; i++) {
            Date tempDate = new Date();
            tempDate.setTime(((long) i) * 24 * 3600 * 1000 + time);
            list.add(index, new MsgGroupDateVo(sdf.format(tempDate), 0));
            index++;
        }
        return list;
    }


    class MessageGroupDBHelper extends SQLiteOpenHelper {
        public MessageGroupDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public MessageGroupDBHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // time is declared DATE, both ids are required, and total and total_determine default
            // to 0 when not given.
            db.execSQL("Create table " + TABLE_NAME + " (" +
                    TIME + " DATE" + " NOT NULL, " +
                    USER_ID + " INTEGER(20) NOT NULL, " +
                    SERVER_ID + " INTEGER(4) NOT NULL, " +
                    TOTAL_DETERMINE + " INTEGER(3) NOT NULL DEFAULT 0, " +
                    TOTAL + " INTEGER(6)" + " NOT NULL DEFAULT 0)");
        }

        /**
         * No upgrade steps exist, so a version bump leaves the table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        }
    }

}
