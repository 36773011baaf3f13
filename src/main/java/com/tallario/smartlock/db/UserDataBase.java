/*
 * Stores one saved password per account and server id in a local SQLite table, along with the time
 * it was last saved. Accounts and passwords are lowercased on the way in, and account lookups
 * lowercase their argument, so matching ignores case. The server id comes from NetApi at each
 * call. Each public method opens its own helper on the database named after the table and closes
 * it before returning. isExistAccount is the exception: it borrows the caller's helper and leaves
 * closing to it.
 */
package com.tallario.smartlock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallario.smartlock.api.NetApi;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserDataBase {
    private final String TABLE_NAME = "user";
    private final String ACCOUNT = "account";
    private final String PASSWORD = "password";
    private final String TIME = "time";
    private final String SERVER_ID = "server_id";
    private final int DB_VERSION = 2;

    private Context context;

    public UserDataBase(Context context) {
        this.context = context;
    }

    /**
     * Updates the password and time of an existing account for the current server, or inserts a
     * new row, whose time is then filled by the column default.
     */
    public void saveData(String account, String psd) {
        account = account.toLowerCase();
        psd = psd.toLowerCase();
        MySQliteHelper helper = new MySQliteHelper(context, TABLE_NAME, DB_VERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Passes the helper already opened here, so the check runs on the same database without
        // opening another helper.
        if (isExistAccount(account, helper)) {
            ContentValues content = new ContentValues();
            content.put(PASSWORD, psd);
            content.put(TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            db.update(TABLE_NAME, content, ACCOUNT + " = ? and " + SERVER_ID + " = ?",
                    new String[]{account, String.valueOf(NetApi.getServiceId())});

        } else {
            ContentValues content = new ContentValues();
            content.put(ACCOUNT, account);
            content.put(PASSWORD, psd);
            content.put(SERVER_ID, NetApi.getServiceId());
            db.insert(TABLE_NAME, null, content);
        }

        db.close();
        helper.close();
    }

    /**
     * Returns the stored password, or an empty string when no row matches the account and the
     * current server.
     */
    public String getPsdByAccount(String account) {
        account = account.toLowerCase();
        MySQliteHelper helper = new MySQliteHelper(context, TABLE_NAME, DB_VERSION);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{PASSWORD}, ACCOUNT + " = ? and " + SERVER_ID + " = ?",
                new String[]{account, String.valueOf(NetApi.getServiceId())}, null, null, null);
        if (cursor.moveToFirst()) {
            String password = cursor.getString(cursor.getColumnIndex(PASSWORD));
            cursor.close();
            db.close();
            helper.close();
            return password;
        }
        cursor.close();
        db.close();
        helper.close();
        return "";
    }

    /**
     * Opens a readable database from the given helper but does not close it; the caller owns the
     * helper and its connections.
     */
    public boolean isExistAccount(String account, SQLiteOpenHelper helper) {
        account = account.toLowerCase();//小写
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,//表名
                null,
                ACCOUNT + " = ? and " + SERVER_ID + " = ?",//查询条件
                new String[]{account, String.valueOf(NetApi.getServiceId())},//查询条件值
                null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public void deleteAccount(String account) {
        account = account.toLowerCase();
        MySQliteHelper helper = new MySQliteHelper(context, TABLE_NAME, DB_VERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes only this account's row for the current server; rows stored under other server
        // ids stay.
        db.delete(TABLE_NAME, ACCOUNT + " = ? and " + SERVER_ID + " = ? ",
                new String[]{account, String.valueOf(NetApi.getServiceId())});
        db.close();
        helper.close();
    }

    class MySQliteHelper extends SQLiteOpenHelper {

        public MySQliteHelper(
                Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version
        ) {
            super(context, name, factory, version);
        }

        public MySQliteHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Fresh installs get server_id here, so onUpgrade only has to add it for databases
            // created at version 1; time defaults to the local date and time at insert.
            db.execSQL("Create table " + TABLE_NAME + " ("
                    + ACCOUNT + " VARCHAR(50) NOT NULL, "
                    + PASSWORD + " VARCHAR(20) NOT NULL, "
                    + SERVER_ID + " INTEGER(4) NOT NULL" + " default 0, "
                    + TIME + " TimeStamp NOT NULL DEFAULT (datetime('now','localtime'))"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Dispatches on the first version step to apply. Upgrading from version 1 lands on
            // case 2, which adds server_id with default 0, so existing rows are assigned to server
            // 0. Cases 0 and 1 do nothing.
            switch (oldVersion + 1) {
                case 0:
                    break;

                case 1:
                    break;

                case 2:
                    sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SERVER_ID + " INTEGER(4) NOT NULL default 0");
                    break;
            }
        }
    }
}
