/*
 * Holds one greenDAO session for the database named hz-db. init must run with a Context before
 * getDaoSession, which returns null until then.
 */
package com.milato.hihz.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.milato.hihz.entiy.DaoMaster;
import com.milato.hihz.entiy.DaoSession;

public class DBUtil {

    private DBUtil() {
    }

    private DaoMaster.DevOpenHelper helper = null;
    private DaoSession daoSession;
    private static DBUtil instance;

    public static DBUtil getInstance() {
        if (instance == null) {
            instance = new DBUtil();
        }
        return instance;
    }

    /**
     * Opens the database for writing and builds the session from it; calling init again replaces
     * both the helper and the session.
     */
    public void init(Context context) {
        helper = new DaoMaster.DevOpenHelper(context, "hz-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
