package com.nortatra.mandalabreeze;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "cusprogram" database: the custom programs (cusprogram, cuselement) and the
 * basic programs that the legacy upload reads. Its tables and rows come from the asset that
 * Splashscreen copies over it on first run.
 */
public class DBcusprogram extends SQLiteOpenHelper {

    public DBcusprogram(Context context) {
        super(context, "cusprogram", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
