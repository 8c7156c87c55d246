/*
 * Records order numbers in a local SQLite table, one row per insert. Each insert opens the
 * database through a new helper and closes it afterwards. The database file is created on the
 * first insert, and XinydUtils must already be initialised to supply the context.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* 设备上记下已创建的订单号 */
public class ExtraOrderDBManager {
    private static final String DB_NAME = "extra_order.db";
    private static final String TABLE = "extra_order";

    public static void insertExtraOrder(String orderSn) {
        // getWritableDatabase creates the file and runs onCreate on first use, so no
        // extra_order.db exists until an order has been inserted.
        SQLiteDatabase db = new DBHelper(XinydUtils.getContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_sn", orderSn);
        db.insert(TABLE, null, values);
        db.close();
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // order_sn has no unique constraint, so inserting the same number twice stores two
            // rows with different _id values.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, order_sn TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
