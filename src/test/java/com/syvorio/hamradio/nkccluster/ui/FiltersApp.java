package com.syvorio.hamradio.nkccluster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.syvorio.hamradio.nkccluster.ClusterClient;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;
import com.syvorio.hamradio.nkccluster.TelnetService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
    public static DxClusterNode node;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads (telnet, loaders) post their results, then runs them. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
        idle();
    }

    public static AlertDialog dialog(android.support.v4.app.FragmentActivity a) {
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    public static Intent nextStarted(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** First run from the launcher (EULA and release notes accepted), then the main screen. */
    public static ActivityController<ClusterClientMainHD> start(boolean cbMode) throws Exception {
        Path spots = Files.createTempFile("spots", ".txt");
        Files.write(spots, Arrays.asList(SPOTS));
        spots.toFile().deleteOnExit();
        node = DxClusterNode.start(0, spots);
        RuntimeEnvironment.getApplication().getSharedPreferences("NKCCluster.prefs", 0).edit()
                .putString("clusterHost", "127.0.0.1").putString("clusterPort", "" + node.getPort())
                .putString("userName", "N0CALL").putBoolean("cbMode", cbMode).commit();
        TelnetService svc = Robolectric.buildService(TelnetService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(svc, TelnetService.class), svc.onBind(null));
        ClusterClient client = Robolectric.buildActivity(ClusterClient.class).setup().get();
        for (int i = 0; i < 2; i++) {
            dialog(client).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Intent next = null;
        for (int i = 0; i < 60 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(client).getNextStartedActivity();
        }
        assertNotNull("main screen not opened", next);
        ActivityController<ClusterClientMainHD> mc = Robolectric.buildActivity(ClusterClientMainHD.class, next).setup();
        int n = 0;
        for (int i = 0; i < 100 && n < SPOTS.length; i++) {
            settle();
            try (Cursor c = mc.get().getContentResolver().query(Uri.withAppendedPath(ClusterProvider.contentUri, "spots"), null, null, null, null)) {
                n = c.getCount();
            }
        }
        assertEquals("spots received", SPOTS.length, n);
        return mc;
    }

    /** Menu Filters on the main screen. */
    public static ActivityController<FilterPreferences> filters(ActivityController<ClusterClientMainHD> mc) {
        assertTrue(shadowOf(mc.get()).clickMenuItem(R.id.menu_filter));
        Intent i = nextStarted(mc.get());
        mc.pause();
        return Robolectric.buildActivity(FilterPreferences.class, i).setup();
    }

    /** Opens the editor (a new filter from the footer, or an edit from the context menu). */
    public static AdvancedFilters editor(ActivityController<FilterPreferences> fpc, int row, int menuItem) {
        FilterPreferences fp = fpc.get();
        if (row < 0) {
            touch(fp.findViewById(R.id.add_advanced_filter), MotionEvent.ACTION_UP);
        } else {
            contextMenu(fp, row, menuItem);
        }
        Intent i = nextStarted(fp);
        fpc.pause();
        return i == null ? null : Robolectric.buildActivity(AdvancedFilters.class, i).setup().get();
    }

    /** Long-presses an advanced filter row (0 = newest) and picks a context menu item. */
    public static void contextMenu(FilterPreferences fp, int row, int item) {
        ListView lv = fp.getListView();
        lv.layout(0, 0, 480, 4000); // tall enough to show the rows below the band grid header
        assertTrue(lv.getChildAt(row + 1).showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Picks object and criteria, taps the value field and checks the given dialog items. */
    public static AlertDialog choose(AdvancedFilters af, int object, int criteria, int... items) {
        ((Spinner) af.findViewById(R.id.adv_filters_object)).setSelection(object);
        ((Spinner) af.findViewById(R.id.adv_filters_criteria)).setSelection(criteria);
        idle();
        touch(af.findViewById(R.id.adv_filters_criteria_value), MotionEvent.ACTION_DOWN);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            shadowOf(d).clickOnItem(item);
        }
        return d;
    }

    /** Touches Add (or Cancel) and returns the screens the user comes back through. */
    public static void close(AdvancedFilters af, int button, ActivityController<?> back) {
        touch(af.findViewById(button), MotionEvent.ACTION_DOWN);
        assertTrue(af.isFinishing());
        back.resume();
        idle();
    }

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
        List<String> want = new ArrayList<>(Arrays.asList(dx));
        Collections.sort(want);
        List<String> got = null;
        for (int i = 0; i < 100 && !want.equals(got); i++) {
            settle();
            SpotsFragment f = (SpotsFragment) main.getSupportFragmentManager().findFragmentByTag("SpotsFragment");
            got = f.getListAdapter() == null ? null : listed(f.getListAdapter(), 1);
        }
        assertEquals(want, got);
    }
}
