/*
 * Exposes the app's SQLite tables spots, nodes, prefixes, announcements and filters through one
 * content authority. A UriMatcher maps each path to an odd code for a whole table or the next even
 * code for a single numeric row id. Every operation switches on that code and uses the one
 * writable database opened in onCreate. Writes notify the content resolver, so cursors returned
 * from query, which are registered on their own Uri, are told to reload. Paths that do not match
 * are logged and answered with null or -1.
 */
package com.syvorio.hamradio.nkccluster;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import unnamed.DatabaseHelper;

public class ClusterProvider extends ContentProvider {
	/**
	 * Base of every Uri this provider serves: its authority is the one given to the matcher below,
	 * and insert builds row Uris by appending to it.
	 */
	public static final Uri contentUri=Uri.parse("content://com.syvorio.hamradio.nkccluster.contentprovider");
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private static final UriMatcher uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Codes come in pairs: odd for a table path and the next even one for that table plus '#'.
		// Since '#' matches only a numeric segment, query can splice the last segment straight
		// into its row filter.
		uriMatcher.addURI(contentUri.getAuthority(), "spots", 1);
		uriMatcher.addURI(contentUri.getAuthority(), "spots/#", 2);
		uriMatcher.addURI(contentUri.getAuthority(), "nodes", 3);
		uriMatcher.addURI(contentUri.getAuthority(), "nodes/#", 4);
		uriMatcher.addURI(contentUri.getAuthority(), "prefixes", 5);
		uriMatcher.addURI(contentUri.getAuthority(), "prefixes/#", 6);
		uriMatcher.addURI(contentUri.getAuthority(), "announcements", 7);
		uriMatcher.addURI(contentUri.getAuthority(), "announcements/#", 8);
		uriMatcher.addURI(contentUri.getAuthority(), "filters", 9);
		uriMatcher.addURI(contentUri.getAuthority(), "filters/#", 10);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only table-level codes are handled, so a row Uri such as spots/4 falls to default and
		// returns -1 without touching the database or notifying anyone.
		int affected=-1;
		switch (uriMatcher.match(uri)) {
		case 1:
			affected=database.delete("spots", selection, selectionArgs);
			break;
		case 3:
			affected=database.delete("nodes", selection, selectionArgs);
			break;
		case 5:
			affected=database.delete("prefixes", selection, selectionArgs);
			break;
		case 7:
			affected=database.delete("announcements", selection, selectionArgs);
			break;
		case 9:
			affected=database.delete("filters", selection, selectionArgs);
			break;
		default:
			Log.w("ClusterProvider","unimplemented delete for uri="+uri);
			return affected;
		}
		// Notifies on the Uri the caller passed, so observers of that table path hear of the
		// change whatever selection was used.
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}

	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		Uri ret=null;
		switch (uriMatcher.match(uri)) {
		case 1:
			// SQLiteDatabase.insert returns -1 when the row cannot be added, so the returned Uri
			// then ends in spots/-1, and observers are still notified.
			id=database.insert("spots", "", values);
			ret = Uri.withAppendedPath(contentUri, "spots/"+id);
			break;
		case 3:
			id=database.insert("nodes", "", values);
			ret = Uri.withAppendedPath(contentUri, "nodes/"+id);
			break;
		case 5:
			id=database.insert("prefixes", "", values);
			ret = Uri.withAppendedPath(contentUri, "prefixes/"+id);
			break;
		case 7:
			id=database.insert("announcements", "", values);
			ret = Uri.withAppendedPath(contentUri, "announcements/"+id);
			break;
		case 9:
			id=database.insert("filters", "", values);
			ret = Uri.withAppendedPath(contentUri, "filters/"+id);
			break;
		default:
			Log.w("ClusterProvider","unimplemented insert for uri="+uri);
			return ret;
		}
		// Notifies on the new row's Uri, for example .../spots/12, rather than on the table path.
		getContext().getContentResolver().notifyChange(ret, null);
		return ret;
	}

	
	@Override
	public boolean onCreate() {
		boolean ret=false;
		// Opens the writable database once, and every other method works on this shared handle
		// without reopening it.
		dbHelper=new DatabaseHelper(getContext());
		database = dbHelper.getWritableDatabase();
		return ret;
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor ret=null;
		SQLiteQueryBuilder queryBuilder=new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) { 
		case 1:
			queryBuilder.setTables("spots");
			break;
		case 2:
			queryBuilder.setTables("spots");
			// The '#' matcher guarantees digits here: spots/42 gives the filter _id=42, which the
			// builder ANDs with any selection the caller passes.
			queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
			break;
		case 3:
			queryBuilder.setTables("nodes");
			break;
		case 4:
			queryBuilder.setTables("nodes");
			queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
			break;
		case 5:
			queryBuilder.setTables("prefixes");
			break;
		case 6:
			queryBuilder.setTables("prefixes");
			queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
			break;
		case 7:
			queryBuilder.setTables("announcements");
			break;
		case 8:
			queryBuilder.setTables("announcements");
			queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
			break;
		case 9:
			queryBuilder.setTables("filters");
			break;
		case 10:
			queryBuilder.setTables("filters");
			queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
			break;
		default:
			Log.w("ClusterProvider","unimplemented query for uri="+uri);
			return ret;
		}
		
		ret=queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor on this Uri so the notifyChange calls in insert, update and delete
		// can tell it to reload.
		ret.setNotificationUri(getContext().getContentResolver(),uri);
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Works like delete: only table codes reach the database, the result is the updated row
		// count, and anything else returns -1 with no notification.
		int affected=-1;
		switch (uriMatcher.match(uri)) {
		case 1:
			affected=database.update("spots", values, selection, selectionArgs);
			break;
		case 3:
			affected=database.update("nodes", values, selection, selectionArgs);
			break;
		case 5:
			affected=database.update("prefixes", values, selection, selectionArgs);
			break;
		case 7:
			affected=database.update("announcements", values, selection, selectionArgs);
			break;
		case 9:
			affected=database.update("filters", values, selection, selectionArgs);
			break;
		default:
			Log.w("ClusterProvider","unimplemented delete for uri="+uri);
			return affected;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}

	
}
