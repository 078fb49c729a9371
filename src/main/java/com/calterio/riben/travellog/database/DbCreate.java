package com.calterio.riben.travellog.database;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DbCreate
{
	/** The notes' database lives beside the notes' folders. */
	static final String DB_PATH = "/sdcard/mfw/travelDiary/riben/travellog.db";

	/** Makes the folder, the database and its table when they are missing. */
	public void createDb()
	{
		// The riben folder must exist first, because openOrCreateDatabase fails when the folder is
		// missing.
		new File(DB_PATH).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
		try
		{
			// IF NOT EXISTS lets this run at every start without touching stored rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS book_info (id TEXT PRIMARY KEY, title TEXT, user_name TEXT, "
					+ "post_date TEXT, mdd_name TEXT, img_url TEXT, is_down INTEGER DEFAULT 0)");
		}
		finally
		{
			db.close();
		}
	}
}
