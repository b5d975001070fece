/*
 * Test driver shared by the filter tests. start() writes SPOTS to a temporary file, starts a local
 * cluster node that serves it, stores the connection settings, passes the first-run screens and
 * waits until every spot is stored. The other helpers go from the main screen to FilterPreferences
 * and to the AdvancedFilters editor, set spinners and tick dialog items, and finish the editor.
 * assertSpots polls the spot list. node is static and public so that each test's @After can stop
 * it, and every start() replaces it.
 */
package com.syvorio.hamradio.nkccluster.ui;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DxClusterNode;

/** Drives the app from its launcher to the main screen, connected to a node on localhost. */
public class FiltersApp {
    /** Spots on 20m cw/ssb/data, 40m cw/ssb, 80m cw, 30m cw, 11m; DX in CQ zones 14, 5, 25, 30, 11. */
    static final String[] SPOTS = {
        "DX de I2AB:      14025.0  DL1AA        cw                             1200Z",
        "DX de I2AB:      14200.0  K1AA         ssb                            1201Z",
        "DX de PY2AA:      7010.0  F5AA         cw                             1202Z",
        "DX de PY2AA:      7150.0  JA1AA        ssb                            1203Z",
        "DX de PY2AA:      3510.0  G3AA         cw                             1204Z",
        "DX de I2AB:      14075.0  VK2AA        ft8                            1205Z",
        "DX de W1AW:      10120.0  PY1AA        cw                             1206Z",
        "DX de W1AW:      27205.0  1AT001       cb                             1207Z"};
    /**
     * Holds the node from the latest start(); the tests read it only to stop it.
     */
    public static DxClusterNode node;

    public static void touch(View v, int action) {
        // Down time and event time are both now, at point (1,1) with no meta state; idle() then
        // runs what the touch posted.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
        idle();
    }

    /** First run from the launcher (EULA and release notes accepted), then the main screen. */
    public static ActivityController<ClusterClientMainHD> start(boolean cbMode) throws Exception {
        // The file is removed when the JVM exits.
        Path spots = Files.createTempFile("spots", ".txt");
        Files.write(spots, Arrays.asList(SPOTS));
        spots.toFile().deleteOnExit();
        node = DxClusterNode.start(0, spots);
        // The port the node reports is stored as clusterPort, so the app connects to this node.
        store("clusterHost", "127.0.0.1", "clusterPort", "" + node.getPort(), "userName", "N0CALL", "cbMode", cbMode);
        ActivityController<ClusterClientMainHD> mc = main(launch());
        // Waits until the stored spot count equals the eight SPOTS lines, so every test starts
        // from the full list.
        await("the spots received", Duration.ZERO, () -> count("spots") == SPOTS.length);
        return mc;
    }

    /** Menu Filters on the main screen. */
    public static ActivityController<FilterPreferences> filters(ActivityController<ClusterClientMainHD> mc) {
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(mc.get()).clickMenuItem(R.id.menu_filter));
        Intent i = next(mc.get());
        // The main screen is paused as it would be when covered; callers resume it to bring it
        // back.
        mc.pause();
        return Robolectric.buildActivity(FilterPreferences.class, i).setup();
    }

    /** Opens the editor (a new filter from the footer, or an edit from the context menu). */
    public static AdvancedFilters editor(ActivityController<FilterPreferences> fpc, int row, int menuItem) {
        FilterPreferences fp = fpc.get();
        // A negative row means a new filter from the footer; otherwise the context menu of that
        // row opens the editor.
        if (row < 0) {
            touch(fp.findViewById(R.id.add_advanced_filter), MotionEvent.ACTION_UP);
        } else {
            contextMenu(fp, row, menuItem);
        }
        Intent i = next(fp);
        fpc.pause();
        // Null when nothing was started.
        return i == null ? null : Robolectric.buildActivity(AdvancedFilters.class, i).setup().get();
    }

    /** Long-presses an advanced filter row (0 = newest) and picks a context menu item. */
    public static void contextMenu(FilterPreferences fp, int row, int item) {
        ListView lv = fp.getListView();
        lv.layout(0, 0, 480, 4000); // tall enough to show the rows below the band grid header
        // Child 0 is the band grid header, so row r sits at child r + 1.
        assertTrue(lv.getChildAt(row + 1).showContextMenu());
        // The context menu appears as an alert dialog, and the item is clicked there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Picks object and criteria, taps the value field and checks the given dialog items. */
    public static AlertDialog choose(AdvancedFilters af, int object, int criteria, int... items) {
        ((Spinner) af.findViewById(R.id.adv_filters_object)).setSelection(object);
        ((Spinner) af.findViewById(R.id.adv_filters_criteria)).setSelection(criteria);
        // idle() lets the spinners' selection handlers run before the value field is touched, so
        // the dialog that opens belongs to the chosen criteria.
        idle();
        touch(af.findViewById(R.id.adv_filters_criteria_value), MotionEvent.ACTION_DOWN);
        // The dialog is returned even when no items are given, so callers can check its title or
        // pick by label.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            shadowOf(d).clickOnItem(item);
        }
        return d;
    }

    /** Touches Add (or Cancel) and returns the screens the user comes back through. */
    public static void close(AdvancedFilters af, int button, ActivityController<?> back) {
        touch(af.findViewById(button), MotionEvent.ACTION_DOWN);
        // Both Add and Cancel must finish the editor; the screen passed as back is then resumed.
        assertTrue(af.isFinishing());
        back.resume();
        idle();
    }

    /**
     * Only Cursor rows are read, so any other list item is skipped. The result is sorted, so list
     * order does not matter.
     */
    static List<String> listed(ListAdapter a, int column) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Cursor) {
                l.add(((Cursor) o).getString(column));
            }
        }
        Collections.sort(l);
        return l;
    }

    /** Waits (bounded) until the main screen's spot list holds exactly these DX calls. */
    public static void assertSpots(ClusterClientMainHD main, String... dx) throws Exception {
        // Sorted like listed(), so the comparison ignores the order of the list.
        List<String> want = new ArrayList<>(Arrays.asList(dx));
        Collections.sort(want);
        await("the spots " + want, Duration.ZERO, () -> {
            SpotsFragment f = (SpotsFragment) main.getSupportFragmentManager().findFragmentByTag("SpotsFragment");
            // Column 1 of each row holds the DX call, and the adapter may still be null before the
            // first load.
            return f.getListAdapter() != null && want.equals(listed(f.getListAdapter(), 1));
        });
    }
}
