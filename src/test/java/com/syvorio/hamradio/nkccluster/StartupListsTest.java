/*
 * Tests the splash screen and the node and country lists: declining the EULA, and lists served by
 * a WebStandIn from a temporary directory that replace the bundled ones, are skipped when
 * unchanged and are replaced again on an upgrade while user-defined nodes stay. lists writes both
 * files with one version, and rows reads a column of a ClusterProvider table as one space-joined
 * string, so a whole table compares in one assertion. Each launch() resets the static process
 * state, so the launches in one test act as separate starts.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ui.HelpBrowser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class StartupListsTest {
    final ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
    WebStandIn web;

    @After
    public void tearDown() {
        // Moves http.proxyPort away from this test's stopped proxy, since the property is
        // JVM-wide.
        System.setProperty("http.proxyPort", "1");
        if (web != null) web.stop();
    }

    /**
     * col may be an SQL expression, as the prefix assertions join columns with ||; rows come in
     * _id order, that is in insertion order.
     */
    String rows(String table, String col, String where) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = r.query(Uri.withAppendedPath(ClusterProvider.contentUri, table), new String[] { col }, where, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(' ').append(c.getString(0));
            }
        }
        return sb.toString().trim();
    }

    static String r(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void lists(Path dir, String version, String node) throws Exception {
        StringBuilder csv = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            // Four DX Spider nodes, node+1 to node+4, on localhost ports 7310, 7320, 7330 and
            // 7340.
            csv.append("\"" + node + i + "\",\"localhost\",\"73" + i + "0\",\"DX Spider\"\n");
        }
        // The VERSION row ends the csv; cty.dat carries the same version as the call-sign entry
        // =VER<version>, which the upgrade assertion looks up in the prefixes table.
        Files.writeString(dir.resolve("dxclusters.csv"), csv + "\"VERSION\",\"" + version + "\"\n");
        Files.writeString(dir.resolve("cty.dat"),
                "Testland:                 14:  28:  EU:   50.00:    10.50:    -1.0:  *T1:\n"
                + "    T1,T2(5)[8],=T1ABC,\n    =VER" + version + ";\n"
                + "Otherland:                 05:  08:  NA:   37.50:   -91.00:     5.0:  OT:\n"
                + "    OT,OU<1>{2},=OT1XYZ(3)[7];\n");
    }

    @Test
    public void splashShowsVersionAndEulaWhoseDeclineEndsTheProcess() {
        ClusterClient c = Robolectric.buildActivity(ClusterClient.class).setup().get();
        // The version text ends in a space.
        assertEquals("Version 2.0 ", ((TextView) c.findViewById(R.id.app_version)).getText().toString());
        AlertDialog eula = dialog(c);
        assertTrue(shadowOf(eula).getMessage().toString().startsWith("END USER LICENSE AGREEMENT\n"));
        press(eula, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void webListsReplaceBundledOnesKeepUserNodesAreSkippedWhenUnchangedAndShowInAbout() throws Exception {
        Path dir = Files.createTempDirectory("lists");
        lists(dir, "20261201", "NODE");
        web = WebStandIn.start(0, null, dir);
        web.installAsHttpProxy();

        // First run with empty preferences: launch accepts the EULA and release notes, and the
        // lists come from the web.
        launch();
        List<String> progress = new ArrayList<>();
        // Messages of the progress dialogs shown during that start, in order.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) progress.add(shadowOf((AlertDialog) d).getMessage().toString());
        }
        assertEquals(List.of(r(R.string.populating_node_list), r(R.string.populating_countries_list)), progress);
        // The csv's four nodes come first; 11M-DX-1 and 11M-DX-2 are expected as well, though the
        // csv holds neither.
        assertEquals("NODE1 NODE2 NODE3 NODE4 11M-DX-1 11M-DX-2", rows("nodes", "node", null));
        assertEquals("T1 T2 =T1ABC =VER20261201 OT OU =OT1XYZ", rows("prefixes", "prefix", null));
        // T2 takes primary prefix T1 and its own (5)[8] zones; Testland's longitude 10.50 is
        // expected stored as -10.5, just as -91.00 becomes 91.0 below.
        assertEquals("T1 5 8 -10.5", rows("prefixes", "prim_prefix || ' ' || cq_zone || ' ' || itu_zone || ' ' || lon", "prefix='T2'"));
        assertEquals("OT 3 7 91.0", rows("prefixes", "prim_prefix || ' ' || cq_zone || ' ' || itu_zone || ' ' || lon", "prefix='=OT1XYZ'"));

        // the same lists again, with automatic updates on: only the version is fetched, the tables stay
        ContentValues v = new ContentValues();
        v.put("node", "MINE");
        v.put("type", "USER_DEFINED");
        r.insert(Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"), v);
        v.put("node", "MARK");
        v.put("type", "DX Spider");
        r.insert(Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"), v);
        store("automaticUpdate", true);
        launch();
        assertEquals("NODE1 NODE2 NODE3 NODE4 11M-DX-1 11M-DX-2 MINE MARK", rows("nodes", "node", null));
        List<String> asked = web.getRequests();
        // Five requests over both launches; the fourth, for the csv, ends in 206 Partial Content
        // rather than 200.
        assertEquals(5, asked.size());
        assertTrue(asked.get(3).endsWith("dxclusters.csv -> 206"));

        // an upgrade shows the release notes and takes newer lists, keeping user-defined nodes
        lists(dir, "20261215", "NEW");
        // A stored version below 2.0 makes this launch an upgrade.
        store("lastRelnotesShown", "1.9");
        launch();
        assertEquals("2.0", prefs().getString("lastRelnotesShown", null));
        // MINE keeps its earlier _id and so comes first, the reloaded nodes follow, and MARK,
        // typed DX Spider like the web nodes, is gone.
        assertEquals("MINE NEW1 NEW2 NEW3 NEW4 11M-DX-1 11M-DX-2", rows("nodes", "node", null));
        assertEquals("=VER20261215", rows("prefixes", "prefix", "prefix LIKE '=VER%'"));

        ClusterClientMainHD main = main(launch()).get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        HelpBrowser about = Robolectric.buildActivity(HelpBrowser.class, next(main)).setup().get();
        String page = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadData().data;
        // Both list versions shown are the ones just loaded from the csv and cty.dat.
        assertTrue(page, page.contains("<h2>DX Cluster Client</h2>\n<p>Version 2.0</p>")
                && page.contains("node list version: 20261215<br>\nCountry list version: 20261215</p>"));
    }
}
