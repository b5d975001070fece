/*
 * Creates and upgrades the SQLite database holding spots, nodes, prefixes, announcements and
 * filters. A fresh install runs onCreate. An upgrade keeps nodes, prefixes and filters by copying
 * each through a temporary table into a freshly created table. Spots and announcements are simply
 * dropped and recreated, so their rows are lost.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the framework call onUpgrade on databases created with a lower
	 * number, which rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 17;
	private static final String DATABASE_NAME = "nkccluster.db";
	/**
	 * Set only in onCreate; onUpgrade works on its own db parameter instead.
	 */
	private SQLiteDatabase database;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		database = db;
		database.execSQL("CREATE TABLE spots " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time DATETIME, dx TEXT, dx_cty_id INTEGER, spotter TEXT, spotter_cty_id INTEGER, frequency REAL, comment TEXT,spotter_loc TEXT, flags INTEGER, prefix_id INTEGER);");
		database.execSQL("CREATE TABLE nodes " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, node TEXT, host TEXT, port INTEGER, type TEXT, date_time DATETIME, flags INTEGER);");
		database.execSQL("CREATE TABLE prefixes " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, prefix TEXT, country_name TEXT, cq_zone INTEGER, itu_zone INTEGER, continent TEXT, lat REAL, lon REAL, tz_offset REAL, prim_prefix TEXT);");
		database.execSQL("CREATE TABLE announcements " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time DATETIME, spotter TEXT, message TEXT);");
		database.execSQL("CREATE TABLE filters " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, band TEXT, object INTEGER, criteria INTEGER, criteria_value TEXT, alarm_type INTEGER);");
	}

	/**
	 * oldVersion and newVersion are not read, so every upgrade performs the same full rebuild
	 * whatever versions are involved.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Copy the kept data to temporary tables while the tables are recreated
		db.beginTransaction();
		try {
			// The temporary copy belongs to this connection only and holds the old rows while
			// nodes is dropped and recreated.
			db.execSQL("CREATE TEMPORARY TABLE NODES_TEMP " +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT, node TEXT, host TEXT, port INTEGER, type TEXT, date_time DATETIME, flags INTEGER);");
			try {
				// The copy is guarded because the old table may be missing or lack a listed
				// column; on failure the rebuild goes on with an empty copy. Only node, host, port
				// and type are carried over, so date_time and flags come back null and rows get
				// fresh _id values.
				db.execSQL("INSERT OR IGNORE INTO NODES_TEMP (node,host,port,type) SELECT node,host,port,type FROM nodes");
			}
			catch (Exception e) {
				;
			}
			db.execSQL("DROP TABLE IF EXISTS nodes");
			db.execSQL("CREATE TABLE nodes " +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT, node TEXT, host TEXT, port INTEGER, type TEXT, date_time DATETIME, flags INTEGER);");
			try {
				db.execSQL("INSERT INTO nodes(node,host,port,type)  SELECT node,host,port,type FROM NODES_TEMP");
			}
			catch (Exception e) {
				;
			}
			// Marks the block successful so endTransaction commits. If any unguarded statement
			// throws first, endTransaction rolls the block back.
			db.setTransactionSuccessful();
		}
		finally {
			db.execSQL("DROP TABLE IF EXISTS NODES_TEMP");
			db.endTransaction();
		}

		db.beginTransaction();
		try {
			db.execSQL("CREATE TEMPORARY TABLE PREFIXES_TEMP " +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT, prefix TEXT, country_name TEXT, cq_zone INTEGER, itu_zone INTEGER, continent TEXT, lat REAL, lon REAL, tz_offset REAL, prim_prefix TEXT);");
			try {

				// Columns are named in both lists, so the column order of the old table does not
				// matter.
				db.execSQL("INSERT OR IGNORE INTO PREFIXES_TEMP (country_name,prefix,cq_zone,itu_zone,continent,lat,lon,tz_offset,prim_prefix) SELECT country_name,prefix,cq_zone,itu_zone,continent,lat,lon,tz_offset,prim_prefix FROM prefixes");
			}
			catch (Exception e) {
				;
			}
			db.execSQL("DROP TABLE IF EXISTS prefixes");
			db.execSQL("CREATE TABLE prefixes " +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT, prefix TEXT, country_name TEXT, cq_zone INTEGER, itu_zone INTEGER, continent TEXT, lat REAL, lon REAL, tz_offset REAL, prim_prefix TEXT);");
			try {

				db.execSQL("INSERT INTO prefixes(country_name,prefix,cq_zone,itu_zone,continent,lat,lon,tz_offset,prim_prefix)  SELECT country_name,prefix,cq_zone,itu_zone,continent,lat,lon,tz_offset,prim_prefix FROM PREFIXES_TEMP");
			}
			catch (Exception e) {
				;
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.execSQL("DROP TABLE IF EXISTS PREFIXES_TEMP");
			db.endTransaction();
		}

		db.beginTransaction();
		try {
			db.execSQL("CREATE TEMPORARY TABLE FILTERS_TEMP " +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT, band TEXT, object INTEGER, criteria INTEGER, criteria_value TEXT, alarm_type INTEGER);");
			try {

				db.execSQL("INSERT OR IGNORE INTO FILTERS_TEMP (band,object,criteria,criteria_value,alarm_type) SELECT band,object,criteria,criteria_value,alarm_type FROM filters");
			}
			catch (Exception e) {
				;
			}
			db.execSQL("DROP TABLE IF EXISTS filters");
			db.execSQL("CREATE TABLE filters " +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT, band TEXT, object INTEGER, criteria INTEGER, criteria_value TEXT, alarm_type INTEGER);");
			try {

				db.execSQL("INSERT INTO filters(band,object,criteria,criteria_value,alarm_type)  SELECT band,object,criteria,criteria_value,alarm_type FROM FILTERS_TEMP");
			}
			catch (Exception e) {
				;
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.execSQL("DROP TABLE IF EXISTS FILTERS_TEMP");
			db.endTransaction();
		}

		// These statements run outside any transaction, and nothing is copied, so an upgrade
		// empties spots and announcements.
		db.execSQL("DROP TABLE IF EXISTS spots");
		db.execSQL("CREATE TABLE spots " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time DATETIME, dx TEXT, dx_cty_id INTEGER, spotter TEXT, spotter_cty_id INTEGER, frequency REAL, comment TEXT,spotter_loc TEXT, flags INTEGER, prefix_id INTEGER);");
		db.execSQL("DROP TABLE IF EXISTS announcements");
		db.execSQL("CREATE TABLE announcements " +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time DATETIME, spotter TEXT, message TEXT);");
	}
}
