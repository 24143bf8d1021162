package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/** Local store of JSON entries. */
public class JSONStorage {
	public SQLiteDatabase getWritableDatabase() {
		throw new UnsupportedOperationException("issue 6");
	}

	public void delete(String whereClause, String[] whereArgs) {
		throw new UnsupportedOperationException("issue 6");
	}

	public void replace(List<ContentValues> values) {
		throw new UnsupportedOperationException("issue 6");
	}
}
