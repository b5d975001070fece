/*
 * Helpers for tests of the setup, settings, node and GPS screens, built on StartupDriver's looper
 * and dialog helpers. open follows an activity's last started intent into a resumed activity, tap
 * and type work a preference list as a touch would, and addNode and nodes write and read the nodes
 * table through ClusterProvider.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the setup, settings, node and GPS screens the way a user reaches them. */
public final class SetupDriver {
    public static final Uri NODES = Uri.withAppendedPath(ClusterProvider.contentUri, "nodes");

    /** A localhost port nothing listens on. */
    public static int closedPort() throws Exception {
        // Port 0 picks a free port; the socket closes on return, leaving the port with no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The next activity that from started, which must be a c, resumed. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; idle then runs what it
        // posted.
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        idle();
        return a;
    }

    /** Taps a preference's row. */
    public static void tap(ListView list, Preference p) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched by identity, not equals, against the adapter's items.
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + p.getKey());
    }

    /** Types a text preference's value into its dialog and presses OK. */
    public static void type(ListView list, Preference p, String value) {
        tap(list, p);
        ((EditTextPreference) p).getEditText().setText(value);
        // Relies on tap having opened the preference's dialog, so it is the latest dialog shown.
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    public static void addNode(String node, String type, int flags) {
        ContentValues v = new ContentValues();
        v.put("node", node);
        // Every node added this way points at localhost port 1.
        v.put("host", "127.0.0.1");
        v.put("port", 1);
        v.put("type", type);
        v.put("flags", flags);
        app().getContentResolver().insert(NODES, v);
    }

    /** The column of the nodes matching where, in name order. */
    public static String nodes(String column, String where, String... args) {
        StringBuilder b = new StringBuilder();
        // Sorted by the node column; try-with-resources closes the cursor.
        try (Cursor c = app().getContentResolver().query(NODES, new String[] { column }, where, args, "node")) {
            while (c.moveToNext()) b.append(b.length() > 0 ? "," : "").append(c.getString(0));
        }
        return b.toString();
    }
}
