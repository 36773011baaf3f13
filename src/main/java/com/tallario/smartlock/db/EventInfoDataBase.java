/*
 * Stores event records in a local SQLite table, scoped per logged-in user, and answers the date-
 * and timestamp-based queries used to page through them. A lazily built singleton owns one
 * SQLiteOpenHelper and one cached connection in mDB. openReadLink and openWriteLink reuse that
 * connection while it is open, and closeLink leaves it open, so only deleteInstance really closes
 * it. The database and its single table share one name chosen from NetApi.getServiceId(), so each
 * service region keeps separate data. Most reads and writes filter on user_id equal to
 * LoginActivity.getLoginId() at call time, and rows are identified by their id and user_id pair. A
 * data_mark column holds the start, end or start-and-end values of the MARK constants, and
 * deleting a marked row moves its mark onto a neighboring row.
 */
package com.tallario.smartlock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tallario.smartlock.App;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.view.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventInfoDataBase {
    private SQLiteOpenHelper sqLiteOpenHelper;
    /**
     * Single connection shared by all reads and writes; it is opened lazily and kept until
     * closeLink2 runs.
     */
    private SQLiteDatabase mDB = null;
    /**
     * Schema version handed to the helper. onUpgrade has steps up to version 3, so raising this
     * needs a new case there, and onCreate must already build every column of the newest version.
     */
    private final int TABLE_VERSION = 3;
    private final String ID = "id";
    private final String UID = "uid";
    private final String EVENT_GUID = "event_guid";
    private final String TIME = "time";
    private final String TYPE = "type";
    private final String IMG = "img";
    private final String STARTTIME = "starttime";
    private final String ENDTIME = "endtime";
    private final String VIDEO_STATUS = "video_status";

    private final String INFO = "info";
    private final String TIME_STAMP = "time_stamp";
    private final String USER_ID = "user_id";

    private final String EVENT_USER_ID = "event_user_id";
    private final String MEMBER_TYPE = "member_type";
    private final String REMARKS = "remarks";


    private final String DATA_MARK = "data_mark";
    private final String IMG_LOAD_TYPE = "img_load_type";
    /**
     * Values for the data_mark column. Rows default to MARK_DEFAULT (0) per the table definition,
     * and deleteDeleteARecordByUser combines a start and an end into the START_END values 5 and 6.
     */
    public static final int MARK_DEFAULT = 0;
    public static final int MARK_DATA_START = 1;
    public static final int MARK_DATA_END = 2;
    public static final int MARK_DAY_START = 3;
    public static final int MARK_DAY_END = 4;
    public static final int MARK_DATA_START_END = 5;
    public static final int MARK_DAY_START_END = 6;

    /**
     * Built by getInstance and cleared by deleteInstance; its helper and connection belong to the
     * database name that was current when it was created.
     */
    private static EventInfoDataBase mInstance;

    //构造函数，创建数据库
    private EventInfoDataBase(Context context) {
        sqLiteOpenHelper = new EventInfoDBHelper(context, getDBName(), TABLE_VERSION);
    }

    /**
     * Creates the instance on first use with the application context, holding the class lock for
     * the whole check, so concurrent first calls share one instance.
     */
    public static EventInfoDataBase getInstance() {
        synchronized (EventInfoDataBase.class) {
            if (mInstance == null) {
                synchronized (EventInfoDataBase.class) {
                    mInstance = new EventInfoDataBase(App.getInstance());
                }
            }
            return mInstance;
        }
    }

    /**
     * Closes the cached connection and then the helper, and drops the singleton, so the next
     * getInstance opens a fresh helper under the current getDBName(). With no instance it only
     * sets mInstance to null.
     */
    public static synchronized void deleteInstance() {
        if (mInstance != null) {
            if (mInstance.sqLiteOpenHelper != null) {
                mInstance.closeLink2();
                mInstance.sqLiteOpenHelper.close();
            }
            mInstance.sqLiteOpenHelper = null;
        }
        mInstance = null;
    }


    /**
     * 获取读数据库
     */
    private SQLiteDatabase openReadLink() {
        // Both open methods share mDB, so whichever one opened it first hands that same connection
        // to later callers while it stays open.
        if (mDB == null || !mDB.isOpen()) {
            mDB = sqLiteOpenHelper.getReadableDatabase();
        }
        return mDB;
    }

    /**
     * 获取写数据库
     */
    private SQLiteDatabase openWriteLink() {
        if (mDB == null || !mDB.isOpen()) {
            mDB = sqLiteOpenHelper.getWritableDatabase();
        }
        return mDB;
    }

    /**
     * 连接保持打开，不在此处关闭
     */
    private void closeLink() {
        // Callers invoke this after each operation, but the body does nothing, so mDB remains open
        // for reuse; closeLink2 is the variant that closes.
        if (mDB != null && mDB.isOpen()) {
        }
    }

    /**
     * Closes and forgets mDB so the next open call reconnects; only deleteInstance calls it.
     */
    private void closeLink2() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * The database file and its table share this name, picked by service id: 1 gives
     * event_info_usa, 2 gives event_info_eur, and 0 or any other id gives event_info_cn. The name
     * is re-read on every query while the helper keeps the file it first opened, so the service id
     * should stay the same for the life of an instance.
     */
    private static String getDBName() {
        String dbName = "";
        switch (NetApi.getServiceId()) {
            case 0:
                dbName = "event_info_cn";
                break;
            case 1:
                dbName = "event_info_usa";
                break;
            case 2:
                dbName = "event_info_eur";
                break;
            default:
                dbName = "event_info_cn";
                break;
        }
        return dbName;
    }

    /**
     * Upserts each event for the current login. Remarks are first spread to matching rows; then
     * each item is inserted when no row has its id for this user, or otherwise updated in place. A
     * null list does nothing, and an empty list only runs the remarks pass, which also does
     * nothing.
     */
    public void save(List<EventInfo> entityInfoList) {
        if (entityInfoList == null) {
            return;
        }
        // Runs before the loop so that existing rows with the same member type, uid and event user
        // id get the new remarks, including rows that are not in this list.
        updateLocalRemarks(entityInfoList);
        for (int i = 0; i < entityInfoList.size(); i++) {
            EventInfo eventInfo = entityInfoList.get(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put(UID, eventInfo.getUid());
            contentValues.put(EVENT_GUID, eventInfo.getEvent_guid());
            contentValues.put(TIME, eventInfo.getUtcTime());
            contentValues.put(TYPE, eventInfo.getType());
            contentValues.put(IMG, eventInfo.getBase64Data());
            contentValues.put(STARTTIME, eventInfo.getStartTime());
            contentValues.put(ENDTIME, eventInfo.getEndTime());
            contentValues.put(VIDEO_STATUS, eventInfo.getVideoStatus());
            contentValues.put(INFO, eventInfo.getInfo());
            contentValues.put(TIME_STAMP, eventInfo.getTime_stamp());
            contentValues.put(DATA_MARK, eventInfo.getDataMark());
            contentValues.put(EVENT_USER_ID, eventInfo.getEventUserId());
            contentValues.put(MEMBER_TYPE, eventInfo.getMemberType());
            contentValues.put(REMARKS, eventInfo.getRemarks());
            // id and user_id are set only on insert; on update they serve as the match keys and
            // stay unchanged. Each item costs one existence query plus one write, and no
            // transaction wraps the loop.
            if (!isExistEventInfo(eventInfo.getId())) {
                contentValues.put(ID, eventInfo.getId());
                contentValues.put(USER_ID, LoginActivity.getLoginId());
                openWriteLink().insert(getDBName(), null, contentValues);
            } else {
                openWriteLink().update(getDBName(), contentValues, ID + " = ? and " + USER_ID + " = ? ", new String[]{String.valueOf(eventInfo.getId()), String.valueOf(LoginActivity.getLoginId())});
            }
        }
        closeLink();
    }

    /**
     * Rewrites remarks on every stored row of the current login whose member_type, uid and
     * event_user_id equal the event's; events with a null or empty event user id are skipped.
     * Example: an event with member type 1, uid U and event user id 7 sets its remarks on all rows
     * holding those three values.
     */
    public void updateLocalRemarks(List<EventInfo> entityInfoList) {
        for (EventInfo eventInfo : entityInfoList) {
            String eventUserId = eventInfo.getEventUserId();
            if (!TextUtils.isEmpty(eventUserId)) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put(REMARKS, eventInfo.getRemarks());
                openWriteLink().update(getDBName(), contentValues2, MEMBER_TYPE + " = ? and " + UID + " = ? and " + EVENT_USER_ID + " = ? and " + USER_ID + " = ? ", new String[]{String.valueOf(eventInfo.getMemberType()), eventInfo.getUid(), eventUserId, String.valueOf(LoginActivity.getLoginId())});
            }
        }
        closeLink();
    }

    public void save(EventInfo eventInfo) {
        if (eventInfo == null) {
            return;
        }
        List<EventInfo> list = new ArrayList<>();
        list.add(eventInfo);
        save(list);
    }

    /**
     * True when a row with this id exists for the current login. The same id stored under another
     * login counts as absent, so save inserts a separate row for it.
     */
    private boolean isExistEventInfo(long id) {
        Cursor cursor = openReadLink().query(getDBName(), null, ID + " = ? and " + USER_ID + " = ? ", new String[]{String.valueOf(id), String.valueOf(LoginActivity.getLoginId())}, null, null, null);
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        closeLink();
        return exist;
    }

    /**
     * Returns up to limit events of the current login whose time_stamp lies strictly between date1
     * and date2, newest first. Example: date1 100, date2 200 and limit 20 give at most the 20
     * latest rows with time_stamp 101 to 199; the bounds themselves are excluded.
     */
    public List<EventInfo> getDataByTimeStampRegion(long date1, long date2, int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(getDBName()).append(" where ").append(TIME_STAMP).append(" > ").append(date1 + " and ").append(TIME_STAMP).append(" < ");
        sql.append(date2).append(" and ").append(USER_ID).append(" = ").append(LoginActivity.getLoginId());
        sql.append(" order by ").append(TIME_STAMP);
        sql.append(" desc limit ").append("0, ").append(limit);
        Cursor cursor = openReadLink().rawQuery(sql.toString(), null);
        List<EventInfo> eventInfoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                EventInfo eventInfo = getEventInfo(cursor);
                eventInfoList.add(eventInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeLink();
        return eventInfoList;
    }

    /**
     * 获取时间戳之后的记录
     */
    public EventInfo getRecentDataMarkAfterTimeStamp(String day, int[] markList, long time_stamp) {
        // Builds an OR group over the wanted marks, so {1, 5} gives ( data_mark = 1 or data_mark =
        // 5 ). markList needs at least one entry for the group to be valid SQL.
        StringBuilder append = new StringBuilder();
        append.append("( ");
        for (int i = 0; i < markList.length; i++) {
            append.append(DATA_MARK + " = ").append(markList[i]);
            if (i < markList.length - 1) {
                append.append(" or ");
            }
        }
        append.append(" )");
        // day is compared with SQLite's date(time_stamp, 'unixepoch', 'localtime'), which reads
        // time_stamp as seconds since the epoch and yields yyyy-MM-dd in the device time zone, so
        // day must use that format. Ascending order with limit 1 picks the closest later marked
        // row within that day, or null when there is none.
        String sql = "select * from " + getDBName() + " where " + "date(" + TIME_STAMP + ", 'unixepoch','localtime')" + " = ? and " + USER_ID + " = " + LoginActivity.getLoginId() + " and " + append.toString() + " and " + TIME_STAMP + " > " + time_stamp + " order by " + TIME_STAMP + " asc limit 0 , 1";
        Cursor cursor = openReadLink().rawQuery(sql, new String[]{String.valueOf(day)});
        EventInfo eventInfo = null;
        if (cursor.moveToFirst()) {
            eventInfo = getEventInfo(cursor);
        }
        cursor.close();
        closeLink();
        return eventInfo;
    }

    /**
     * Mirror of the method above: it returns the closest earlier row of the same local day that
     * has one of the given marks, found with time_stamp below the given value in descending order,
     * or null when there is none.
     */
    public EventInfo getRecentDataMarkBeforeTimeStamp(String day, int[] markList, long time_stamp) {
        StringBuilder append = new StringBuilder();
        append.append("( ");
        for (int i = 0; i < markList.length; i++) {
            append.append(DATA_MARK + " = ").append(markList[i]);
            if (i < markList.length - 1) {
                append.append(" or ");
            }
        }
        append.append(" )");
        String sql = "select * from " + getDBName() + " where " + "date(" + TIME_STAMP + ", 'unixepoch','localtime')" + " = ? and " + USER_ID + " = " + LoginActivity.getLoginId() + " and " + append.toString() + " and " + TIME_STAMP + " < " + time_stamp + " order by " + TIME_STAMP + " desc limit 0 , 1";

        Cursor cursor = openReadLink().rawQuery(sql, new String[]{String.valueOf(day)});
        EventInfo eventInfo = null;
        if (cursor.moveToFirst()) {
            eventInfo = getEventInfo(cursor);
        }
        cursor.close();
        closeLink();
        return eventInfo;
    }

    /**
     * 时间戳之前的数据
     */
    public List<EventInfo> getEventInfoListBeforeTimeStamp(long time) {
        // Returns rows older than time for every user, not just the current login, newest first;
        // getEventInfoListBeforeTimeStampWithUser is the per-user form.
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(getDBName()).append(" where ").append(TIME_STAMP).append(" < ").append(time);
        sql.append(" order by ").append(TIME_STAMP).append(" desc");
        Cursor cursor = openReadLink().rawQuery(sql.toString(), null);
        List<EventInfo> eventInfoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                EventInfo eventInfo = getEventInfo(cursor);
                eventInfoList.add(eventInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeLink();
        return eventInfoList;
    }

    public List<EventInfo> getEventInfoListBeforeTimeStampWithUser(long time) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(getDBName()).append(" where ").append(TIME_STAMP).append(" < ").append(time).append(" and ").append(USER_ID).append(" = ").append(LoginActivity.getLoginId());
        sql.append(" order by ").append(TIME_STAMP).append(" desc");
        Cursor cursor = openReadLink().rawQuery(sql.toString(), null);
        List<EventInfo> eventInfoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                EventInfo eventInfo = getEventInfo(cursor);
                eventInfoList.add(eventInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeLink();
        return eventInfoList;
    }

    /**
     * Deletes rows with time_stamp below time for all users of this table.
     */
    public void deleteBeforeTimeStamp(long time) {
        openWriteLink().delete(getDBName(), TIME_STAMP + " < ?", new String[]{String.valueOf(time)});
        closeLink();
    }

    /**
     * Same cutoff as deleteBeforeTimeStamp, but only for the current login.
     */
    public void deleteBeforeTimeStampWithUser(long time) {
        openWriteLink().delete(getDBName(), TIME_STAMP + " < ? and " + USER_ID + " = ?", new String[]{String.valueOf(time), String.valueOf(LoginActivity.getLoginId())});
        closeLink();
    }

    /**
     * Returns the row with this id for the current login, or null.
     */
    public EventInfo getEventInfoByIDAndUser(long eventIfoId) {
        Cursor cursor = openReadLink().query(getDBName(), null, ID + " = ? and " + USER_ID + " = ? ", new String[]{String.valueOf(eventIfoId), String.valueOf(LoginActivity.getLoginId())}, null, null, null);
        EventInfo eventInfo = null;
        if (cursor.moveToFirst()) {
            eventInfo = getEventInfo(cursor);
        }
        cursor.close();
        closeLink();
        return eventInfo;
    }

    /**
     * Deletes one event of the current login while keeping the day and data-run boundaries marked.
     * A start mark passes to the nearest older row and an end mark to the nearest newer row. A
     * DEFAULT neighbor takes the mark as is, and a neighbor already holding the opposite mark of
     * the same kind becomes a START_END mark. Example: deleting a row marked 1 whose nearest older
     * row is marked 2 turns that row into 5. Rows marked 0, 5 or 6 are deleted without moving
     * anything, and an unknown id does nothing.
     */
    public void deleteDeleteARecordByUser(long eventInfoId) {
        EventInfo eventInfo = getEventInfoByIDAndUser(eventInfoId);
        if (eventInfo == null) {
            return;
        }
        // The neighbor search spans all of the user's rows, not just the same day. A neighbor
        // holding any other mark keeps it but is still saved, which also reruns the remarks pass.
        if (eventInfo.getDataMark() == EventInfoDataBase.MARK_DATA_START || eventInfo.getDataMark() == EventInfoDataBase.MARK_DAY_START) {
            EventInfo recentEventInfoBefore = getRecentEventInfoByTimeStampAndUser(eventInfo.getTime_stamp(), false);
            if (recentEventInfoBefore != null) {
                if (recentEventInfoBefore.getDataMark() == EventInfoDataBase.MARK_DEFAULT) {
                    recentEventInfoBefore.setDataMark(eventInfo.getDataMark());
                } else if (recentEventInfoBefore.getDataMark() == EventInfoDataBase.MARK_DATA_END) {
                    recentEventInfoBefore.setDataMark(EventInfoDataBase.MARK_DATA_START_END);
                } else if (recentEventInfoBefore.getDataMark() == EventInfoDataBase.MARK_DAY_END) {
                    recentEventInfoBefore.setDataMark(EventInfoDataBase.MARK_DAY_START_END);
                }
                save(recentEventInfoBefore);
                deleteDeleteARecordByUser2(eventInfoId);
            } else {
                deleteDeleteARecordByUser2(eventInfoId);
            }
        } else if (eventInfo.getDataMark() == EventInfoDataBase.MARK_DATA_END || eventInfo.getDataMark() == EventInfoDataBase.MARK_DAY_END) {
            // For an end mark the nearest newer row is used, with DATA_START becoming 5 and
            // DAY_START becoming 6.
            EventInfo recentEventInfoAfter = getRecentEventInfoByTimeStampAndUser(eventInfo.getTime_stamp(), true);
            if (recentEventInfoAfter != null) {
                if (recentEventInfoAfter.getDataMark() == EventInfoDataBase.MARK_DEFAULT) {
                    recentEventInfoAfter.setDataMark(eventInfo.getDataMark());
                } else if (recentEventInfoAfter.getDataMark() == EventInfoDataBase.MARK_DATA_START) {
                    recentEventInfoAfter.setDataMark(EventInfoDataBase.MARK_DATA_START_END);
                } else if (recentEventInfoAfter.getDataMark() == EventInfoDataBase.MARK_DAY_START) {
                    recentEventInfoAfter.setDataMark(EventInfoDataBase.MARK_DAY_START_END);
                }
                save(recentEventInfoAfter);
                deleteDeleteARecordByUser2(eventInfoId);
            } else {
                deleteDeleteARecordByUser2(eventInfoId);
            }
        } else {
            deleteDeleteARecordByUser2(eventInfoId);
        }
    }

    /**
     * Returns the nearest row of the current login strictly after (isAfter) or before timeStamp,
     * or null. The number and the login id are written as quoted text; SQLite converts such text
     * to a number when comparing it with an INTEGER-affinity column, so the comparison stays
     * numeric.
     */
    public EventInfo getRecentEventInfoByTimeStampAndUser(long timeStamp, boolean isAfter) {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(getDBName()).append(" where ");
        sql.append(TIME_STAMP);
        if (isAfter) {
            sql.append(" > '");
        } else {
            sql.append(" < '");
        }
        sql.append(timeStamp);
        sql.append("' and ").append(USER_ID).append(" = '").append(LoginActivity.getLoginId());
        sql.append("' order by ").append(TIME_STAMP);
        if (isAfter) {
            sql.append(" asc limit 0, 1");
        } else {
            sql.append(" desc limit 0, 1");
        }

        Cursor cursor = openReadLink().rawQuery(sql.toString(), null);
        EventInfo eventInfo = null;
        if (cursor.moveToFirst()) {
            eventInfo = getEventInfo(cursor);
        }
        cursor.close();
        closeLink();
        return eventInfo;
    }

    /**
     * Deletes the row with this id for the current login without touching any marks;
     * deleteDeleteARecordByUser moves the marks first.
     */
    private void deleteDeleteARecordByUser2(long eventInfoId) {
        openWriteLink().delete(getDBName(), ID + " = ? and " + USER_ID + " = ?", new String[]{String.valueOf(eventInfoId), String.valueOf(LoginActivity.getLoginId())});
        closeLink();
    }

    /**
     * Sets remarks on all rows of the current login that match the member type, uid and event user
     * id. This is the same match as updateLocalRemarks, but with explicit values; when nothing
     * matches, the table is unchanged.
     */
    public void updateRemarks(String eventUserId, String uid, int memberType, String remarks) {
        ContentValues contentValues2 = new ContentValues();
        contentValues2.put(REMARKS, remarks);
        openWriteLink().update(getDBName(), contentValues2, MEMBER_TYPE + " = ? and " + UID + " = ? and " + EVENT_USER_ID + " = ? and " + USER_ID + " = ? ", new String[]{String.valueOf(memberType), uid, eventUserId, String.valueOf(LoginActivity.getLoginId())});
        closeLink();
    }

    /**
     * Returns the latest event of the current login on the given local day (yyyy-MM-dd), or null
     * when that day has no rows.
     */
    public EventInfo getNewestEventInfoOfDate(String day) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(getDBName()).append(" where ").append("date(").append(TIME_STAMP).append(", 'unixepoch','localtime')").append(" = ? and ");
        sql.append(USER_ID).append(" = ").append(LoginActivity.getLoginId());
        sql.append(" order by ").append(TIME_STAMP);
        sql.append(" desc limit ").append("0, ").append("1");
        Cursor cursor = openReadLink().rawQuery(sql.toString(), new String[]{String.valueOf(day)});
        EventInfo eventInfo = null;
        if (cursor.moveToFirst()) {
            eventInfo = getEventInfo(cursor);
        }

        cursor.close();
        closeLink();
        return eventInfo;
    }

    /**
     * Matches by id alone, so rows with this id under every login get the new img_load_type.
     */
    public void updateImgLoadType(long id, int loadType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(IMG_LOAD_TYPE, loadType);
        openWriteLink().update(getDBName(), contentValues, ID + " = ? ", new String[]{String.valueOf(id)});
        closeLink();
    }

    /**
     * Maps the current cursor row to an EventInfo. Each column name must exist in the table, which
     * onCreate and onUpgrade ensure. The constructor takes type before time, unlike the column
     * order, and the four newer fields are set afterwards.
     */
    private EventInfo getEventInfo(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(ID));
        String uid = cursor.getString(cursor.getColumnIndex(UID));
        String event_guid = cursor.getString(cursor.getColumnIndex(EVENT_GUID));
        // String UTC 事件发生的时间
        String time = cursor.getString(cursor.getColumnIndex(TIME));
        String type = cursor.getString(cursor.getColumnIndex(TYPE));
        String img = cursor.getString(cursor.getColumnIndex(IMG));
        long starttime = cursor.getLong(cursor.getColumnIndex(STARTTIME));
        long endtime = cursor.getLong(cursor.getColumnIndex(ENDTIME));
        int videoStatus = cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS));
        String info = cursor.getString(cursor.getColumnIndex(INFO));
        long time_stamp = cursor.getLong(cursor.getColumnIndex(TIME_STAMP));
        //该事件在Day中标记
        int data_mark = cursor.getInt(cursor.getColumnIndex(DATA_MARK));
        //图片加载类型
        int imgLoadType = cursor.getInt(cursor.getColumnIndex(IMG_LOAD_TYPE));
        int memberType = cursor.getInt(cursor.getColumnIndex(MEMBER_TYPE));
        String eventUserId = cursor.getString(cursor.getColumnIndex(EVENT_USER_ID));
        String remarks = cursor.getString(cursor.getColumnIndex(REMARKS));

        EventInfo eventInfo = new EventInfo(id, uid, event_guid, type, time, img, starttime, endtime, videoStatus, info, time_stamp, data_mark);
        eventInfo.setMemberType(memberType);
        eventInfo.setEventUserId(eventUserId);
        eventInfo.setRemarks(remarks);
        eventInfo.setImgLoadType(imgLoadType);
        return eventInfo;
    }

    /**
     * Counts the current login's rows whose local date equals date (yyyy-MM-dd). Only the cursor's
     * row count is used, so the ordering has no effect on the result.
     */
    public int getGroupNumByDate(String date) {
        String sql = "select * from " + getDBName() + " where " + "date(" + TIME_STAMP + ", 'unixepoch','localtime')" + " = ? and " + USER_ID + " = " + LoginActivity.getLoginId() + " order by " + TIME_STAMP + " desc";
        Cursor cursor = openReadLink().rawQuery(sql, new String[]{String.valueOf(date)});
        int count = cursor.getCount();
        cursor.close();
        closeLink();
        return count;
    }


    /**
     * Returns one entry per local day from date onward with that day's row count, newest day
     * first; days with no rows are absent. SQLite accepts the mytime alias in WHERE, and the >=
     * test compares zero-padded yyyy-MM-dd text, whose order matches calendar order.
     */
    public List<MsgGroupDateVo> getGroupDataByDate(String date) {
        String sql = "select date(" + TIME_STAMP + ", 'unixepoch','localtime') " + "as mytime, count(*) as mycount from " + getDBName() + " where " + USER_ID + " = " + LoginActivity.getLoginId() + " and " + "mytime" + " >= ? group by " + "mytime" + " order by " + "mytime" + " desc";
        Cursor cursor = openReadLink().rawQuery(sql, new String[]{String.valueOf(date)});
        List<MsgGroupDateVo> eventInfoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                int newCount = cursor.getInt(cursor.getColumnIndex("mycount"));
                String time = cursor.getString(cursor.getColumnIndex("mytime"));
                MsgGroupDateVo msgGroupDateVo = new MsgGroupDateVo(time, newCount);
                eventInfoList.add(msgGroupDateVo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeLink();
        return eventInfoList;
    }

    /**
     * Builds numDays entries with count 0, oldest first, ending on the day of date. Start is
     * numDays days before date and step i adds i days, so numDays 3 yields date minus 2 days, date
     * minus 1 day, and date itself. Days are formatted in the default time zone, and numDays of
     * zero or less returns an empty list.
     */
    private List<MsgGroupDateVo> getDateList(Date date, int numDays) {
        List<MsgGroupDateVo> dates = new ArrayList<>();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        long startTime = date.getTime() - numDays * 24 * 3600000L;

        for (int i = 1; i <= numDays; i++) {
            Date currDate = new Date();
            currDate.setTime(startTime + i * 24 * 3600000L);
            dates.add(i - 1, new MsgGroupDateVo(sdf1.format(currDate), 0));
        }
        return dates;
    }

    /**
     * Creates and upgrades the table named by getDBName() inside the database of the same name.
     */
    class EventInfoDBHelper extends SQLiteOpenHelper {
        public EventInfoDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public EventInfoDBHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            // The table has no primary key or unique constraint, so isExistEventInfo is what keeps
            // each id and user_id pair to a single row.
            sql.append("Create table ").append(getDBName()).append(" (").append(ID).append(" INTEGER(20) NOT NULL, ");
            sql.append(UID).append(" VARCHAR(30) NOT NULL");
            sql.append(", ").append(EVENT_GUID).append(" VARCHAR(50)");
            sql.append(", ").append(TIME).append(" VARCHAR(30)");
            sql.append(",").append(TYPE).append(" VARCHAR(5)").append(" NOT NULL");
            sql.append(",").append(IMG).append(" VARCHAR(400)").append(" NOT NULL");
            sql.append(", ").append(STARTTIME).append(" INTEGER(20)");
            sql.append(", ").append(ENDTIME).append(" INTEGER(20)");
            sql.append(", ").append(VIDEO_STATUS).append(" INTEGER(5)");
            sql.append(", ").append(INFO).append(" VARCHAR(400)").append(" NOT NULL");
            sql.append(", ").append(EVENT_USER_ID).append(" VARCHAR(20)").append(" NOT NULL default \"\"");
            sql.append(", ").append(REMARKS).append(" VARCHAR(50)").append(" NOT NULL default \"\"");
            sql.append(", ").append(MEMBER_TYPE).append(" INTEGER(6)").append(" NOT NULL default 0");
            sql.append(", ").append(TIME_STAMP).append(" INTEGER(20)").append(" NOT NULL");
            //默认标记为0
            sql.append(", ").append(DATA_MARK).append(" INTEGER(4)").append(" NOT NULL default 0");
            //图片加载类型
            sql.append(", ").append(IMG_LOAD_TYPE).append(" INTEGER(4)").append(" NOT NULL default 0");
            sql.append(", ").append(USER_ID).append(" INTEGER(20)").append(" NOT NULL");

            sql.append(" )");
            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade switches on oldVersion + 1, the first missing version: from version 1 all
            // four ALTERs run, and from version 2 only img_load_type is added. Each added NOT NULL
            // column carries a default, which SQLite requires to add such a column to a table that
            // may already hold rows.
            StringBuilder sql;
            // 从旧版本起逐级升级，case 2 故意贯穿到 case 3
            switch (oldVersion + 1) {
                case 2:

                    sql = new StringBuilder();
                    sql.append("ALTER TABLE ").append(EventInfoDataBase.getDBName()).append(" ADD COLUMN ").append(EVENT_USER_ID).append(" VARCHAR(20)")
                            .append(" NOT NULL default \"\"");
                    db.execSQL(sql.toString());

                    sql = new StringBuilder();
                    sql.append("ALTER TABLE ").append(EventInfoDataBase.getDBName()).append(" ADD COLUMN ").append(REMARKS).append(" VARCHAR(50)")
                            .append(" NOT NULL default \"\"");
                    db.execSQL(sql.toString());

                    sql = new StringBuilder();
                    sql.append("ALTER TABLE ").append(EventInfoDataBase.getDBName()).append(" ADD COLUMN ").append(MEMBER_TYPE).append(" INTEGER(6)")
                            .append(" NOT NULL default 0");
                    db.execSQL(sql.toString());
                case 3:
                    sql = new StringBuilder();
                    sql.append("ALTER TABLE ").append(EventInfoDataBase.getDBName()).append(" ADD COLUMN ").append(IMG_LOAD_TYPE).append(" INTEGER(4)")
                            .append(" NOT NULL default 0");
                    db.execSQL(sql.toString());
                    break;
            }
            return;
        }
    }
}
