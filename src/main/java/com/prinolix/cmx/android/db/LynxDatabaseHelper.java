/*
 * Opens lynx_database.db at schema version 2 through SQLiteOpenHelper, which calls onCreate when
 * the database is first created and onUpgrade when the stored version is older. Both callbacks
 * pass the actual schema work to LynxTable.
 */
package com.prinolix.cmx.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for the Lynx database.
 * 
 */
public class LynxDatabaseHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "lynx_database.db";
	public static final int DATABASE_VERSION = 2;

	public LynxDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		LynxTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LynxTable.onUpgrade(db, oldVersion, newVersion);
	}

}
