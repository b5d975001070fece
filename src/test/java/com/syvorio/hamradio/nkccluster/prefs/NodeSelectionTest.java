/*
 * Robolectric tests of the node-selection screen, reached from settings or opened directly, and of
 * the dialog for adding an own node. Reachable and unreachable nodes are simulated on loopback: a
 * live ServerSocket stands for a good node, and the port from closedPort stands for every other
 * node. The tests cover the probe run with its progress dialog, the "good only" checkbox, choosing
 * a row (which writes the node's name, host and port to prefs), CB-mode filtering with the chosen
 * row marked, and field checks in UserDefinedNode. The helpers fragment, rows, fill and newNode
 * are shared by the tests and assume the layouts shown by these activities.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import static com.syvorio.hamradio.nkccluster.SetupDriver.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.widget.*;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NodeSelectionTest {

    static ClusterNodeSelectorCompatFragment fragment(NodeSelectorCompat s) {
        // Assumes the selector's list fragment is the first fragment in the support manager; any
        // other fragment there makes this cast fail.
        return (ClusterNodeSelectorCompatFragment) s.getSupportFragmentManager().getFragments().get(0);
    }

    /** The listed node names, in list order. */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is the adapter's Cursor moved to row i, so the "node" column is read
            // from that row; for example, row 0 then row 1 give "DXFUN,GB7DJK".
            Cursor c = (Cursor) list.getItemAtPosition(i);
            b.append(i > 0 ? "," : "").append(c.getString(c.getColumnIndex("node")));
        }
        return b.toString();
    }

    /** Fills the fields, taps OK and tells whether the screen closed. */
    static boolean fill(UserDefinedNode u, String... values) {
        // The fields are filled in the order name, host, port, so values needs at least three
        // entries or the loop throws.
        String[] tags = { "clusterNode", "clusterHost", "clusterPort" };
        for (int i = 0; i < 3; i++) {
            ((EditText) u.findViewById(R.id.dialog_new_node_root).findViewWithTag(tags[i])).setText(values[i]);
        }
        u.findViewById(R.id.dialog_new_node_ok).performClick();
        idle();
        // The activity finishes only when OK accepts the input; a refused input leaves it open, so
        // false here means "rejected".
        return u.isFinishing();
    }

    static UserDefinedNode newNode() {
        return Robolectric.buildActivity(UserDefinedNode.class).setup().get();
    }

    @Test
    public void nodeListFromSettingsProbesNodesFiltersGoodOnesAndAddsOwnNode() throws Exception {
        // Port 0 with a loopback address gives a free local port that accepts the probe's
        // connection; try-with-resources closes it when the test ends.
        try (ServerSocket good = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Every node except W3LPL will point at this port, so only W3LPL can pass the probe.
            int closed = closedPort();
            ClusterClientMainHD main = launch("userName", "N0ABC", "clusterHost", "127.0.0.1", "clusterPort", "" + closed).get();
            // The five non-CB nodes of the bundled list, before any change.
            assertEquals("DXFUN,GB7DJK,NC7J,VE7CC-1,W3LPL", nodes("node", "type != 'CB'"));
            // the bundled list names public hosts: point them at this machine before any probe
            ContentValues v = new ContentValues();
            v.put("host", "127.0.0.1");
            v.put("port", closed);
            // With a null selection this update repoints every node; the next update must come
            // after it, or W3LPL would be overwritten back to the closed port.
            app().getContentResolver().update(NODES, v, null, null);
            v.put("port", good.getLocalPort());
            app().getContentResolver().update(NODES, v, "node=?", new String[] { "W3LPL" });

            shadowOf(main).clickMenuItem(R.id.menu_settings);
            ClusterPreferencesHC hc = open(main, ClusterPreferencesHC.class).get();
            PreferenceFragment f = SettingsTest.header(hc, 1);
            tap(SettingsTest.list(f), f.findPreference("nodeListPlaceholder"));
            NodeSelectorCompat sel = open(hc, NodeSelectorCompat.class).get();
            ClusterNodeSelectorCompatFragment frag = fragment(sel);
            // The probe run is over once the progress dialog is gone; it then has to report 100
            // and store the list timestamp.
            assertTrue(await("the probes", TENTH, () -> !frag.progressDialog.isShowing()));
            assertEquals(100, frag.progressDialog.getProgress());
            assertTrue(prefs().contains("dxClusterListTimestamp"));
            ListView list = frag.getListView();
            assertTrue(await("the good node", TENTH, () -> list.getCount() == 1));
            assertEquals("W3LPL", rows(list));

            ((CheckBox) sel.findViewById(R.id.node_selector_good_checkbox)).setChecked(false);
            assertTrue(await("all nodes", TENTH, () -> list.getCount() == 5));
            // Position 4 is W3LPL, the last in the sorted order DXFUN, GB7DJK, NC7J, VE7CC-1,
            // W3LPL; choosing it stores its name, host and port as strings and shows a toast.
            list.performItemClick(null, 4, 4);
            assertEquals("W3LPL 127.0.0.1 " + good.getLocalPort(), prefs().getString("clusterNode", "") + " "
                    + prefs().getString("clusterHost", "") + " " + prefs().getString("clusterPort", ""));
            assertEquals(sel.getString(R.string.cluster_node) + ": W3LPL", ShadowToast.getTextOfLatestToast());

            sel.findViewById(R.id.icon_add).performClick();
            assertTrue(fill(open(sel, UserDefinedNode.class).get(), "MYNODE", "127.0.0.1", "7300"));
            assertTrue(await("the own node", TENTH, () -> list.getCount() == 6));
            // The new node sorts into place between GB7DJK and NC7J instead of being appended.
            assertEquals("DXFUN,GB7DJK,MYNODE,NC7J,VE7CC-1,W3LPL", rows(list));
        }
    }

    @Test
    public void cbModeListsCbAndOwnNodesMarksTheChosenAndFreshListIsNotProbed() throws Exception {
        // A fresh timestamp means the list is not probed, which the null progressDialog below
        // confirms; "MY (HOME)" is stored as the chosen node.
        store("cbMode", true, "clusterNode", "MY (HOME)", "dxClusterListTimestamp", System.currentTimeMillis());
        addNode("VE7CC-1", "CC Cluster", 1);
        addNode("11M-DX-1", "CB", 0);
        addNode("MY (HOME)", "USER_DEFINED", 1);
        NodeSelectorCompat sel = Robolectric.buildActivity(NodeSelectorCompat.class).setup().get();
        ListView list = fragment(sel).getListView();
        assertTrue(await("two nodes", TENTH, () -> list.getCount() == 2));
        // In CB mode only the CB node and the user-defined node show; the CC Cluster node is left
        // out.
        assertEquals("11M-DX-1,MY (HOME)", rows(list));
        assertNull(fragment(sel).progressDialog);
        // The chosen row, row 1, gets a different background from the other row, and its text
        // colour also differs from that background.
        assertNotEquals(color(list, 0), color(list, 1));
        TextView chosen = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row1);
        assertNotEquals(color(list, 1), chosen.getCurrentTextColor());
    }

    static int color(ListView list, int row) {
        // getView with a null convertView builds a fresh row; the background must be a
        // ColorDrawable or this cast throws.
        return ((ColorDrawable) list.getAdapter().getView(row, null, list).findViewById(R.id.row1).getBackground()).getColor();
    }

    @Test
    public void userDefinedNodeChecksFieldsAndUpdatesNodeOfSameName() throws Exception {
        // Each case breaks one field: a one-letter name, the host "h", port 7, port 65536, and a
        // non-numeric port.
        String[][] bad = { { "M", "127.0.0.1", "7300" }, { "MYNODE", "h", "7300" }, { "MYNODE", "127.0.0.1", "7" },
                { "MYNODE", "127.0.0.1", "65536" }, { "MYNODE", "127.0.0.1", "ab" } };
        for (String[] b : bad) {
            // The port string serves as the failure message; a refused case must store no node and
            // no prefs.
            assertFalse(b[2], fill(newNode(), b[0], b[1], b[2]));
            assertFalse(b[2], prefs().contains("clusterNode"));
        }
        assertEquals("", nodes("node", null));
        assertNull(ShadowToast.getLatestToast());

        assertTrue(fill(newNode(), "MYNODE", "127.0.0.1", "7300"));
        assertEquals("MYNODE", prefs().getString("clusterNode", ""));
        assertEquals("127.0.0.1:7300:USER_DEFINED:1", nodes("host || ':' || port || ':' || type || ':' || flags", "node=?", "MYNODE"));
        // Saving under a name that already exists replaces that node's host and port, so one row
        // with the new values remains.
        assertTrue(fill(newNode(), "MYNODE", "localhost", "10"));
        assertEquals("localhost:10", nodes("host || ':' || port", "node=?", "MYNODE"));
    }
}
