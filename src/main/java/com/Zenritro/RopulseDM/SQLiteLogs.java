/*
 * Creates the logs database with its single table when the file is first opened.
 */
package com.Zenritro.RopulseDM;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The logs table; the column order is the one LogsDataSource reads by index.
 */
public class SQLiteLogs extends SQLiteOpenHelper {

	public SQLiteLogs(Context context) {
		// SQLiteOpenHelper opens logs.db at version 1 and calls onCreate only when the file does
		// not exist yet; onUpgrade is reached only once that number is raised.
		super(context, "logs.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table logs (_id integer primary key autoincrement, created text, modified text, "
				+ "protocol_type integer, protocol_name text, protocol_name_long text, receipient text, "
				+ "image_company text, data blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
