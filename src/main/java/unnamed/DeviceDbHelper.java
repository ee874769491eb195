/*
 * Stores known devices, keyed by address, in a single-table SQLite database created from
 * DeviceEntry's schema. getDeviceEntryList reads every row into a DeviceEntry object. saveDevice
 * inserts one row or updates an existing one, matching on address. Both methods are synchronized
 * on the helper and close the database when they finish, so each call opens it again.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "DeviceDbHelper";

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "device.db";

    public DeviceDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The table definition comes from
        // DeviceEntry.
        db.execSQL(DeviceEntry.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 数据查询本地设备列表
     */
    public synchronized List<DeviceEntry> getDeviceEntryList() {
        // Returns an empty list when the table has no rows. The query has no ORDER BY, so rows
        // come in whatever order the query returns them.
        AppLog.debug(TAG, "getDeviceEntryList()");

        List<DeviceEntry> deviceEntryList = new ArrayList<DeviceEntry>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = getReadableDatabase();
            if(db != null){
                cursor = db.query(DeviceEntry.TABLE_NAME, null, null, null, null, null, null);

                if(cursor.moveToFirst()){
                    do{
                        String name = cursor.getString(cursor.getColumnIndex(DeviceEntry.COLUMN_NAME));
                        String address = cursor.getString(cursor.getColumnIndex(DeviceEntry.COLUMN_ADDRESS));

                        DeviceEntry deviceEntry = new DeviceEntry(name, address);
                        deviceEntryList.add(deviceEntry);
                    }while(cursor.moveToNext());
                }
            }


        }finally {
            // These closes run even when the query throws, and the exception still reaches the
            // caller.
            if(cursor != null){
                cursor.close();
            }

            if(db != null){
                db.close();
            }
        }


        return deviceEntryList;
    }





    /**
     * 数据库存储
     */
    public synchronized void saveDevice(DeviceEntry entry){

        // Upserts by address. If a row with entry.address exists, its name is replaced. Otherwise
        // a new row stores both fields. The address of an existing row is never rewritten, which
        // keeps the UNIQUE constraint satisfied.
        AppLog.debug(TAG, "save(" + entry + ")");

        SQLiteDatabase db = getWritableDatabase();

        // 先查询一下是否存在同样的数据
        boolean exists = false;
        Cursor cursor = null;
        try{
            String selection = DeviceEntry.COLUMN_ADDRESS + "=?";
            String[] selectionArgs = new String[]{entry.address};
            cursor = db.query(DeviceEntry.TABLE_NAME, new String[]{DeviceEntry.COLUMN_ADDRESS}, selection, selectionArgs, null, null, null);
            // Only the row count matters here, so the query fetches just the address column.
            exists = (cursor.getCount() > 0);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put(DeviceEntry.COLUMN_NAME, entry.name); // 可更新

        if(!exists){
            values.put(DeviceEntry.COLUMN_ADDRESS, entry.address); // 不可更新
            // inserts a new row, returns the primary key value of the new row
            db.insert(DeviceEntry.TABLE_NAME, null, values);
        }else{
            // updates a row
            String whereClause = DeviceEntry.COLUMN_ADDRESS + "=?";
            String[] whereArgs = new String[]{entry.address};
            // At this point values holds only the name, so the update rewrites just the name of
            // the matching row.
            db.update(DeviceEntry.TABLE_NAME, values, whereClause, whereArgs);
        }

        db.close();
    }
}
