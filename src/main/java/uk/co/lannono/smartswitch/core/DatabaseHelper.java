/*
 * SQLiteOpenHelper for the "smartSwitch" database at schema version 8. onCreate builds four
 * tables: battery charging periods, hardware states, data usage counters and user messages.
 * onUpgrade migrates step by step from versions 5, 6 and 7, and for any other old version it drops
 * every table and rebuilds from onCreate, losing all rows.
 */
package uk.co.lannono.smartswitch.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.lannono.smartswitch.SSLogger;

public class DatabaseHelper extends SQLiteOpenHelper {

	//Database name
	private static final String DATABASE_NAME = "smartSwitch";
	/**
	 * Raising this makes the next open call onUpgrade with the stored version; unless a branch is
	 * added for that old value, for example 8, the catch-all branch drops all data.
	 */
	private static final int DATABASE_VERSION = 8;


	private static final String TAG = DatabaseHelper.class.getSimpleName();

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called only when the database is first created; SQLite gives the UNSIGNED BIGINT columns
	 * integer affinity, and the UNSIGNED part is not enforced.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		SSLogger.warn(TAG, "Creating databases");
		
		//Battery state
		db.execSQL("create table batteryCharging (rowid integer primary key autoincrement, " +
				"type integer not null, " +
				"description text not null, " +
				"startCharge integer not null, " +
				"endCharge integer not null, " +
				"startTime integer not null, " +
				"endTime integer not null " +
				");");

		//Hardware state
		db.execSQL("create table hardwareStates (rowid integer primary key autoincrement, " +
				"type integer not null, " +
				"description text not null, " +
				"startTime integer not null, " +
				"endTime integer not null, " +
				"flags integer not null default 0 " +
				");");
		
		//Data usage
		db.execSQL("create table dataUsage (rowid integer primary key autoincrement, " +
				"timestamp integer not null, " +
				"mobile_rxb UNSIGNED BIGINT not null, " +
				"mobile_txb UNSIGNED BIGINT not null, " +
				"wifi_rxb UNSIGNED BIGINT not null, " +
				"wifi_txb UNSIGNED BIGINT not null," +
				"flags integer not null " +
				"); ");

		//User Messages
		db.execSQL("create table userMessages (rowid integer primary key autoincrement, " +
				"timestamp integer not null, " +
				"message text not null, " +
				"icon text not null, " +
				"url text " +
				"); ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// From 5 the flags column is added and the upgrade goes on as from 6, from 6 userMessages
		// is created with its url column, and from 7 that url column is added.
		if(oldVersion==5 && newVersion>=6) {
			// SQLite needs a non-null default to add a NOT NULL column, so existing rows get flags
			// 0.
			db.execSQL("ALTER TABLE hardwareStates ADD COLUMN flags integer not null default 0;");
			// Example 5 to 8: flags is added here, then the version 6 branch creates userMessages
			// with its url column.
			onUpgrade(db, 6, newVersion);
		} else if(oldVersion==6) {
			db.execSQL("create table userMessages (rowid integer primary key autoincrement, " +
					"timestamp integer not null, " +
					"message text not null, " +
					"icon text not null, " +
					"url text " +
					"); ");
		} else if(oldVersion==7) {
			// Rows that already exist get a NULL url.
			db.execSQL("ALTER TABLE userMessages ADD COLUMN url text");
		} else {
			// Reached for old versions below 5, for 5 with a new version below 6, and for any
			// version above 7.
			SSLogger.warn(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS batteryCharging");
			db.execSQL("DROP TABLE IF EXISTS hardwareStates");
			db.execSQL("DROP TABLE IF EXISTS dataUsage");
			db.execSQL("DROP TABLE IF EXISTS userMessages");
			// Rebuilds the empty tables at the current schema.
			onCreate(db);
		}
	}
}
