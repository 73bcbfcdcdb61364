/*
 * Caches channel lists in SQLite, one row per channel, tagged with its category and its position
 * in the server's list. The columns after type are built from Ch.TEXT_FIELDS, so the schema and
 * the reflective copy in and out of Ch stay in step. saveCategory replaces a category in one
 * transaction, while getCategory and getById share query, which orders by category, then pos.
 */
package com.jalrerix.watch.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores each category's channels as the server gave them, in one channels table.
 */
public class DataHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "watch.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "channels";

	public DataHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
				+ " (category INTEGER, pos INTEGER, id INTEGER, type INTEGER");
		for (String field : Ch.TEXT_FIELDS)
			sql.append(", ").append(field).append(" TEXT");
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops every cached row, so the next getCategory finds nothing and Api fetches
		// again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** Replaces the rows of the category with these channels, kept in their order. */
	public void saveCategory(int category, ArrayList<Ch> list) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Delete and inserts share one transaction, so an exception thrown midway rolls back
			// and leaves the previous list whole.
			db.delete(TABLE, "category = ?", new String[] { String.valueOf(category) });
			for (int i = 0; i < list.size(); i++) {
				Ch ch = list.get(i);
				ContentValues values = new ContentValues();
				values.put("category", category);
				// pos keeps the list index, so the third channel gets pos 2 and query can restore
				// the server's order.
				values.put("pos", i);
				values.put("id", ch.id);
				values.put("type", ch.type);
				for (String field : Ch.TEXT_FIELDS)
					values.put(field, ch.get(field));
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored channels of the category in the server's order; empty when none are stored. */
	public ArrayList<Ch> getCategory(int category) {
		return query("category = ?", String.valueOf(category));
	}

	/** The stored channel with this id, or null. */
	public Ch getById(int id) {
		ArrayList<Ch> list = query("id = ?", String.valueOf(id));
		// An id stored under several categories yields the row with the lowest category, then the
		// lowest pos.
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<Ch> query(String where, String arg) {
		ArrayList<Ch> list = new ArrayList<Ch>();
		Cursor c = getReadableDatabase().query(TABLE, null, where,
				new String[] { arg }, null, null, "category, pos");
		try {
			while (c.moveToNext()) {
				Ch ch = new Ch();
				ch.id = c.getInt(c.getColumnIndexOrThrow("id"));
				ch.type = c.getInt(c.getColumnIndexOrThrow("type"));
				for (String field : Ch.TEXT_FIELDS)
					ch.set(field, c.getString(c.getColumnIndexOrThrow(field)));
				list.add(ch);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
