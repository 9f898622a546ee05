/*
 * Wraps one SQLite table through an anonymous SQLiteOpenHelper. open must be called before any
 * other method, since every query uses the db field it sets, and close releases the helper's
 * connection. Booleans are stored as INTEGER 1 or 0. No method deletes a row, so retiring a beacon
 * means disabling it, either one at a time through updateBeacon or all at once.
 */
package com.velrovex.app892403;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, kept in SQLite; _id is the beacon's own id.
 */
public class DBBeaconsAdapter {
	private static final String TABLE = "beacons";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		// onCreate runs only when beacons.db does not exist yet, so changes to this schema never
		// reach a file already created at version 1.
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		values.put("enabled", false);
		// The null where clause matches every row in the table.
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Returns all columns ordered by _id. The caller owns the cursor and must close it.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// SQLiteDatabase.insert returns -1 instead of throwing on a conflict, so adding an id that
		// already exists leaves the old row unchanged.
		db.insert(TABLE, null, values);
	}

	public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
