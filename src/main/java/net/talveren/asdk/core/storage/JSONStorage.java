package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import net.talveren.asdk.core.Core;

/**
 * Local store of JSON entries: table "json_data", one row per "_key", grouped by "_filter", with
 * the entry's JSON text, its date (ms) and an optional image.
 */
public class JSONStorage extends SQLiteOpenHelper {
	private static final String TABLE = "json_data";

	public JSONStorage() {
		super(Core.getInstance().getContext(), "json_storage.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_key TEXT PRIMARY KEY, _filter TEXT, _json_string TEXT, "
				+ "_date INTEGER, _image BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void delete(String whereClause, String[] whereArgs) {
		getWritableDatabase().delete(TABLE, whereClause, whereArgs);
	}

	/** Inserts each entry, replacing the row of the same key, in one transaction. */
	public void replace(List<ContentValues> values) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// replace deletes any row with the same _key and inserts a new one. Columns
				// missing from cv come back null rather than keeping their old values.
				db.replace(TABLE, null, cv);
			}
			// Without this mark, endTransaction rolls back, so an exception thrown mid-loop leaves
			// none of the entries written.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
