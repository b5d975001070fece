/*
 * Exercises the app's content provider through the resolver. For each of its five tables it
 * inserts two rows, then reads, updates and deletes by selection. It checks that a row URI refuses
 * delete, update and insert, and that a deeper unknown path is refused by every operation.
 */
package com.syvorio.hamradio.nkccluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClusterProviderTest {
    final ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();

    String read(Uri uri, String column) {
        try (Cursor c = r.query(uri, null, null, null, null)) {
            // Returns the column from the first row followed by the row count after a slash, for
            // example A/1, or none when the cursor is empty.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) + "/" + c.getCount() : "none";
        }
    }

    @Test
    public void servesAllFiveTablesAndAnswersUnknownUris() {
        String[][] tables = { { "spots", "dx" }, { "nodes", "node" }, { "prefixes", "prefix" },
                { "announcements", "message" }, { "filters", "band" } };
        for (String[] t : tables) {
            Uri table = Uri.withAppendedPath(ClusterProvider.contentUri, t[0]);
            ContentValues v = new ContentValues();
            v.put(t[1], "A");
            Uri row = r.insert(table, v);
            // The second insert creates row 2, so deleting _id 1 later leaves a single A row,
            // which the final read shows as A/1.
            r.insert(table, v);
            // Each table starts empty in the test, so the first insert gets id 1 and its row URI
            // ends in /1.
            assertEquals(t[0], Uri.withAppendedPath(table, "1"), row);
            assertEquals(t[0], "A/1", read(row, t[1]));
            v.put(t[1], "B");
            assertEquals(t[0], 1, r.update(table, v, "_id=?", new String[] { "1" }));
            assertEquals(t[0], "B/1", read(row, t[1]));
            // A row URI answers -1 to delete and update and null to insert; only whole-table URIs
            // change rows.
            assertEquals(t[0], -1, r.delete(row, null, null));
            assertEquals(t[0], -1, r.update(row, v, null, null));
            assertNull(t[0], r.insert(row, v));
            assertEquals(t[0], 1, r.delete(table, "_id=?", new String[] { "1" }));
            assertEquals(t[0], "A/1", read(table, t[1]));
        }
        Uri unknown = Uri.withAppendedPath(ClusterProvider.contentUri, "spots/x");
        assertNull(r.query(unknown, null, null, null, null));
        assertNull(r.insert(unknown, new ContentValues()));
        assertEquals(-1, r.update(unknown, new ContentValues(), null, null));
        assertEquals(-1, r.delete(unknown, null, null));
    }
}
