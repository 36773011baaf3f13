/*
 * Caches a list of local media records in an SQLite table and reads them back one page at a time,
 * grouped by the local calendar date of each record's time stamp. save replaces the whole table
 * with a new list. getList pages through rows newest first and builds one MediaGroupVo per date
 * with image and video counts. getData then fills each group with MediaVo items from the same page
 * query. Every public call opens its own helper and closes it before returning, and the database
 * file takes the table's name.
 */
package com.tallario.smartlock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallario.smartlock.model.Local;
import com.tallario.smartlock.model.MediaGroupVo;
import com.tallario.smartlock.model.MediaVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalAlbumDateBase {
    private final String TABLE_NAME = "localalbum";
    private final int TABLE_VERSION = 1;

    private final String ADDRESS = "address";
    private final String NAME = "name";
    private final String UID = "uid";
    private final String FILE_FORMAT = "file_format";
    private final String TIME_STAMP = "time_stamp";

    private Context context;

    public LocalAlbumDateBase(Context context) {
        this.context = context;
    }

    /**
     * Replaces every stored row with the given list; a null list leaves the table as it is, and an
     * empty list clears it.
     */
    public void save(List<Local> datas) {
        if (datas == null) {
            return;
        }
        LocalAlbumDateBaseHelper helper = new LocalAlbumDateBaseHelper(context, TABLE_NAME, TABLE_VERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The delete runs before beginTransaction, so it is not rolled back if an insert later
        // throws.
        db.delete(TABLE_NAME, null, null);
        db.beginTransaction(); // 手动设置开始事务
        try {
            for (int i = 0; i < datas.size(); i++) {
                Local vo = datas.get(i);
                ContentValues cValue = new ContentValues();
                cValue.put(ADDRESS, vo.getAddress());
                cValue.put(NAME, vo.getName());
                cValue.put(UID, vo.getUid());
                // Lowercased so the 'png', 'jpg' and 'mp4' filters in getList match regardless of
                // the case they arrive in.
                cValue.put(FILE_FORMAT, vo.getFile_format().toLowerCase());
                cValue.put(TIME_STAMP, vo.getTime_stamp());
                //插入ContentValues中，同时配合要插入的值
                //第一个参数是要插入的表名
                //第二个参数是SQl不允许一个空列，如果ContentValues是空的，那么这一列被明确的指明为NULL值
                //第三个参数是ContentValues对象
                db.insert(TABLE_NAME, null, cValue);
            }
            db.setTransactionSuccessful(); // 事务已经执行成功
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction(); // 处理完成
        }
        db.close();
        helper.close();
    }

    /**
     * 获取数据:
     * 根据时间戳从大到小
     * 过滤时间戳为0的记录
     *
     * @return Map ("num": 本页记录数, "data": 按日期分组的列表)
     */
    public Map<String, Object> getList(int page, int pageCount) {
        LocalAlbumDateBaseHelper helper = new LocalAlbumDateBaseHelper(context, TABLE_NAME, TABLE_VERSION);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Offset is page * pageCount, so with page 2 and pageCount 20 this takes rows 41 to 60 of
        // those with a positive stamp, newest first; page counts from zero.
        String sql = "select * from " + TABLE_NAME + " where " + TIME_STAMP + " > 0" + " order by " + TIME_STAMP + " desc limit " + (page * pageCount) + ", " + pageCount;
        // Groups only the rows of this page by local date, so the counts of all groups add up to
        // the number of rows in the page.
        String sqlQueryDate = "select strftime('%Y/%m/%d', " + TIME_STAMP + ", 'unixepoch','localtime') as mydate, count(*) as count from (" + sql + ") group by mydate order by mydate desc";
        Cursor cursor = db.rawQuery(sqlQueryDate, null);
        ArrayList<MediaGroupVo> data = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String mydate = cursor.getString(cursor.getColumnIndex("mydate"));
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                // Unlike count, these image and video totals are taken over the whole table for
                // that date, not just the current page.
                int imgCount = getCountNum(db, "select count(*) as count from " + TABLE_NAME + " where " +
                        "strftime('%Y/%m/%d', " + TIME_STAMP + ", 'unixepoch','localtime') = '" + mydate + "'" + " and " + FILE_FORMAT + " in ('png', 'jpg')");
                int videoCount = getCountNum(db, "select count(*) as count from " + TABLE_NAME + " where " +
                        "strftime('%Y/%m/%d', " + TIME_STAMP + ", 'unixepoch','localtime') = '" + mydate + "'" + " and " + FILE_FORMAT + " in ('mp4')");
                data.add(new MediaGroupVo(mydate, count, imgCount, videoCount));
            } while (cursor.moveToNext());
        }
        // Must run after every group is built, since it hands out the page's rows to groups
        // according to their counts.
        int num = getData(db, sql, data);
        cursor.close();
        db.close();
        helper.close();
        Map<String, Object> stringObjectMap = new HashMap<>();
        stringObjectMap.put("num", num);
        stringObjectMap.put("data", data);
        return stringObjectMap;
    }

    /**
     * Fills each group's media list by walking the page query in order: with group counts 3 and 2,
     * rows 0 to 2 go to the first group and rows 3 and 4 to the second. This lines up because both
     * queries sort descending, by stamp and by date, so rows of one date sit together in group
     * order. Rows for which MediaVo.create returns null are skipped, so a group's list can be
     * shorter than its count. Returns the number of rows in the page.
     */
    private int getData(SQLiteDatabase db, String sql, ArrayList<MediaGroupVo> mediaGroupVos) {
        Cursor cursor = db.rawQuery(sql, null);
        int num = cursor.getCount();
        int offset = 0;
        for (int i = 0; i < mediaGroupVos.size(); i++) {
            ArrayList<MediaVo> mediaVos = new ArrayList<>();
            for (int j = 0; j < mediaGroupVos.get(i).getCount(); j++) {
                cursor.moveToPosition(offset);
                MediaVo mediaVo = MediaVo.create(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                if (mediaVo != null) {
                    mediaVos.add(mediaVo);
                }
                offset++;
            }
            mediaGroupVos.get(i).getMediaVos().addAll(mediaVos);
        }
        cursor.close();
        return num;
    }

    private int getCountNum(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        // A count(*) query always yields exactly one row, so reading column 0 after moveToFirst
        // always finds a value.
        cursor.moveToFirst();
        int num = cursor.getInt(0);
        cursor.close();
        return num;
    }

    class LocalAlbumDateBaseHelper extends SQLiteOpenHelper {

        public LocalAlbumDateBaseHelper(
                Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version
        ) {
            super(context, name, factory, version);
        }

        public LocalAlbumDateBaseHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 建立table: time_stamp 同时用于按日期分组
            db.execSQL("Create table " + TABLE_NAME + " (" + UID + " VARCHAR(30)" + ", " + NAME + " VARCHAR(50)" + ", " + FILE_FORMAT + " VARCHAR(10)" + ", " + TIME_STAMP + " INTEGER(20)" + " DEFAULT 0" + ", " + ADDRESS + " VARCHAR(250))");
        }

        /**
         * No upgrade steps are defined, so raising TABLE_VERSION would leave the existing table
         * unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }

}
