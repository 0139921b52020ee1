package com.Zenritro.RopulseDM;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The records table; the column order is the one RecordsDataSource reads by index.
 */
public class SQLiteRecords extends SQLiteOpenHelper {

	public SQLiteRecords(Context context) {
		super(context, "records.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table records (_id integer primary key autoincrement, start text, end text, "
				+ "liter integer, maxliter integer, typ integer, srnr text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
