/*
 * Reads and writes note rows in the book_info table of the database file at DbCreate.DB_PATH. Each
 * method opens its own connection, does its work and closes it, all while holding one static lock,
 * so calls from different threads run one at a time. openOrCreateDatabase creates an empty file if
 * none exists, but the table must already be there, which DbCreate.createDb sees to; the tests
 * call it first. Rows are keyed by the note id, a TEXT primary key.
 */
package com.calterio.riben.travellog.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DbMannager
{
	/** Download threads store covers at the same time, so every access takes this lock. */
	private static final Object LOCK = new Object();

	/**
	 * type 1: every stored note, newest first; type 2: only the downloaded ones.
	 */
	public ArrayList<BookInfo> getInfoList(int type)
	{
		synchronized (LOCK)
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DbCreate.DB_PATH, null);
			ArrayList<BookInfo> list = new ArrayList<BookInfo>();
			// Any type other than 2 passes no WHERE clause and so behaves like type 1. Both types
			// use the same order; ids tie-break as text, so for equal post dates "9" sorts before
			// "10".
			Cursor c = db.query("book_info", null, type == 2 ? "is_down = 1" : null, null, null, null,
					"post_date DESC, id DESC");
			try
			{
				while (c.moveToNext())
				{
					// Columns are found by name, so column order in the table does not matter; any
					// is_down other than 1 reads as false.
					list.add(new BookInfo(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("title")),
							c.getString(c.getColumnIndex("user_name")), c.getString(c.getColumnIndex("post_date")),
							c.getString(c.getColumnIndex("mdd_name")), c.getString(c.getColumnIndex("img_url")),
							c.getInt(c.getColumnIndex("is_down")) == 1));
				}
			}
			finally
			{
				// The cursor is closed before the connection it reads from.
				c.close();
				db.close();
			}
			return list;
		}
	}

	/** Stores the notes; a note already stored keeps its downloaded flag. */
	public void updateBookInfo(ArrayList<BookInfo> list)
	{
		synchronized (LOCK)
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DbCreate.DB_PATH, null);
			try
			{
				for (BookInfo info : list)
				{
					ContentValues values = new ContentValues();
					values.put("title", info.getTitle());
					values.put("user_name", info.getUserName());
					values.put("post_date", info.getPostDate());
					values.put("mdd_name", info.getMddName());
					values.put("img_url", info.getImgUrl());
					// The first attempt updates only the listing columns and leaves is_down out,
					// which is how a stored note keeps its flag. Example: note "1" stored not
					// downloaded, then marked downloaded, then stored again with a new title ends
					// up with the new title and still downloaded.
					if (db.update("book_info", values, "id = ?", new String[] { info.getId() }) == 0)
					{
						// Zero rows updated means the id is new, so the insert adds the id and
						// takes the caller's flag.
						values.put("id", info.getId());
						values.put("is_down", info.getIsDown() ? 1 : 0);
						db.insert("book_info", null, values);
					}
				}
			}
			finally
			{
				db.close();
			}
		}
	}

	/**
	 * Sets only is_down; an id with no row updates nothing and adds no row.
	 */
	public void updateBookDownState(String id, boolean isDown)
	{
		synchronized (LOCK)
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DbCreate.DB_PATH, null);
			try
			{
				ContentValues values = new ContentValues();
				values.put("is_down", isDown ? 1 : 0);
				db.update("book_info", values, "id = ?", new String[] { id });
			}
			finally
			{
				db.close();
			}
		}
	}
}
