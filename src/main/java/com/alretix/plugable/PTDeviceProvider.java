/*
 * Caches paired strips and their timers in a SQLite file, and turns each cache URI into a table, a
 * WHERE clause and bound arguments in where(). query, insert, update and delete all go through
 * that one mapping before calling SQLiteDatabase, so a MAC or index in the path becomes a ?
 * argument rather than text spliced into SQL. The caller's own selection is used only on the
 * devices path, and its selectionArgs only where the URI yields no arguments of its own. The
 * helper built in onCreate owns the database for every call.
 */
package com.alretix.plugable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Cache of the paired power strips and their timers, kept in SQLite. Every screen and
 * BluetoothDevicesService read and write it through these URIs:
 * DB_URI/devices (selection passed through), DB_URI/* (every device), DB_URI/<MAC> (one device),
 * DB_URI/<MAC>/timers/* (its timers), DB_URI/<MAC>/timers/<n> (timer_index n) and
 * DB_URI/<MAC>/timers/_id/<n> (the timer row with _id n).
 */
public class PTDeviceProvider extends ContentProvider {
	/**
	 * Activities and tests implement this interface so that DB_URI can be used without
	 * qualification.
	 */
	public interface PTDBConstants {
		Uri DB_URI = Uri.parse("content://com.alretix.plugable.PTDeviceProvider/PTDeviceCache");
	}

	/**
	 * Ends in "devices", which matches DEVICES, the one path where the caller's selection is used
	 * as given.
	 */
	public interface PTDevicesConstants {
		Uri DB_DEVICE_URI = Uri.withAppendedPath(PTDBConstants.DB_URI, "devices");
	}

	/**
	 * Must equal DB_URI's authority; otherwise no URI matches and where throws for every call.
	 */
	private static final String AUTHORITY = "com.alretix.plugable.PTDeviceProvider";
	/**
	 * These codes are returned by uriMatcher.match and switched on in where.
	 */
	private static final int DEVICES = 0;
	private static final int DEVICE = 1;
	private static final int TIMERS = 2;
	private static final int TIMER_ID = 3;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Exact segments are added before the wildcards beside them, so that they win there.
		uriMatcher.addURI(AUTHORITY, "PTDeviceCache/devices", DEVICES);
		// "*" matches exactly one segment, so this matches both a MAC and the literal "*"; where
		// tells the two apart.
		uriMatcher.addURI(AUTHORITY, "PTDeviceCache/*", DEVICE);
		// "#" matches digits only, so a non-numeric _id matches nothing; with five segments this
		// never clashes with the four-segment TIMERS pattern.
		uriMatcher.addURI(AUTHORITY, "PTDeviceCache/*/timers/_id/#", TIMER_ID);
		// The last segment is either a timer_index or "*" for all of the device's timers.
		uriMatcher.addURI(AUTHORITY, "PTDeviceCache/*/timers/*", TIMERS);
	}

	/**
	 * Null until onCreate runs; the database file itself is opened only on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "PTDeviceCache.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Because of the defaults, a row inserted with only MAC_Addr reads 0 or '' in
				// every other column, and V000 stays '' until it is written. MAC_Addr carries no
				// UNIQUE constraint, so the callers decide whether a MAC occurs once.
				db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, MAC_Addr TEXT,"
						+ " device_name TEXT DEFAULT '', product_id INTEGER DEFAULT 0,"
						+ " device_ready INTEGER DEFAULT 0, nfc_enable INTEGER DEFAULT 0,"
						+ " nf_outletStatus INTEGER DEFAULT 0, timer_outletStatus INTEGER DEFAULT 0,"
						+ " ground_status INTEGER DEFAULT 0, protect_status INTEGER DEFAULT 0,"
						+ " PIN_enable INTEGER DEFAULT 0, PIN_code BLOB, V000 TEXT DEFAULT '',"
						+ " RSSI_value INTEGER DEFAULT 0, nfc_act INTEGER DEFAULT 0)");
				// Timers are tied to devices only through the dev_Addr text; timer_index numbers a
				// device's timers, while _id is unique across all of them.
				db.execSQL("CREATE TABLE timers (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_Addr TEXT,"
						+ " timer_index INTEGER, timer_name TEXT DEFAULT '', repeat INTEGER DEFAULT 0,"
						+ " start INTEGER DEFAULT 0, stop INTEGER DEFAULT 0, enable INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Table, WHERE clause and its arguments for a URI; "*" in place of a MAC or index means all. */
	private String[] where(Uri uri, String selection) {
		// Segments are [PTDeviceCache, MAC, "timers", index], or with "_id" at 3 and the row id at
		// 4.
		java.util.List<String> seg = uri.getPathSegments();
		switch (uriMatcher.match(uri)) {
		case DEVICES:
			return new String[] { "devices", selection };
		case DEVICE:
			return seg.get(1).equals("*") ? new String[] { "devices", null }
					: new String[] { "devices", "MAC_Addr = ?", seg.get(1) };
		case TIMERS:
			// For example, PTDeviceCache/00:11:22:33:44:02/timers/2 gives {"timers", "dev_Addr = ?
			// AND timer_index = ?", MAC, "2"}.
			return seg.get(3).equals("*") ? new String[] { "timers", "dev_Addr = ?", seg.get(1) }
					: new String[] { "timers", "dev_Addr = ? AND timer_index = ?", seg.get(1), seg.get(3) };
		case TIMER_ID:
			// dev_Addr is also bound, so an _id that belongs to another device's timer matches no
			// row.
			return new String[] { "timers", "dev_Addr = ? AND _id = ?", seg.get(1), seg.get(4) };
		default:
			// Reached for any path without a pattern, for example PTDeviceCache/<MAC>/timers with
			// only three segments.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] args(String[] w, String[] selectionArgs) {
		// Everything after the table and the clause counts as arguments: {"timers", "dev_Addr =
		// ?", MAC} gives {MAC}. An array of length two falls back to the caller's selectionArgs.
		return w.length > 2 ? java.util.Arrays.copyOfRange(w, 2, w.length) : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] w = where(uri, selection);
		// A null projection returns every column; grouping and having are always null.
		return helper.getReadableDatabase().query(w[0], projection, w[1], args(w, selectionArgs), null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table name is used from the mapping, so the MAC or index in the URI is never
		// written into the row; values must carry dev_Addr or MAC_Addr themselves, as TimerAdd
		// does.
		String[] w = where(uri, null);
		long id = helper.getWritableDatabase().insert(w[0], null, values);
		// Success gives back the same URI rather than one with the new row id; a failed insert
		// (-1) gives null.
		return id < 0 ? null : uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] w = where(uri, selection);
		// The result is the number of changed rows, which is 0 when the URI matches nothing.
		return helper.getWritableDatabase().update(w[0], values, w[1], args(w, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] w = where(uri, selection);
		// Only the matched rows are removed; this code leaves the timer_index of the remaining
		// timers unchanged.
		return helper.getWritableDatabase().delete(w[0], w[1], args(w, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
