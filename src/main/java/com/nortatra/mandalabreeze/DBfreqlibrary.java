package com.nortatra.mandalabreeze;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "nfreqlibrary" database: the frequency libraries, their elements with
 * their names and descriptions, and the basic programs. Its tables and rows come from the asset that
 * Splashscreen copies over it on first run.
 */
public class DBfreqlibrary extends SQLiteOpenHelper {

    public DBfreqlibrary(Context context) {
        super(context, "nfreqlibrary", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
