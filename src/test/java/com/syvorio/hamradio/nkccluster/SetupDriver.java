package com.syvorio.hamradio.nkccluster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the setup, settings, node and GPS screens the way a user reaches them. */
public final class SetupDriver {
    public static final Uri NODES = Uri.withAppendedPath(ClusterProvider.contentUri, "nodes");

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("NKCCluster.prefs", 0);
    }

    /** Stores key/value pairs: strings, booleans or longs. */
    public static void store(Object... kv) {
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else if (kv[i + 1] instanceof Long) e.putLong((String) kv[i], (Long) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        }
        e.commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish, 20 s at most. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** A localhost port nothing listens on. */
    public static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A returning user starts the launcher; its main screen gets TelnetService bound. */
    public static ActivityController<ClusterClientMainHD> launch(Object... kv) throws Exception {
        store("eulaAcceptedDate", "1", "lastRelnotesShown", "2.0");
        store(kv);
        ClusterClient client = Robolectric.buildActivity(ClusterClient.class).setup().get();
        waitFor(() -> shadowOf(client).peekNextStartedActivity() != null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app(),
                TelnetService.class), Robolectric.buildService(TelnetService.class).create().get().onBind(null));
        return open(client, ClusterClientMainHD.class);
    }

    /** The next activity that from started, which must be a c, resumed. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        idle();
        return a;
    }

    /** The dialog fragment tagged "dialog" of a support-library activity. */
    public static AlertDialog dialog(FragmentActivity a) {
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    public static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    public static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Taps a preference's row. */
    public static void tap(ListView list, Preference p) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    public static void addNode(String node, String type, int flags) {
        ContentValues v = new ContentValues();
        v.put("node", node);
        v.put("host", "127.0.0.1");
        v.put("port", 1);
        v.put("type", type);
        v.put("flags", flags);
        app().getContentResolver().insert(NODES, v);
    }

    /** The column of the nodes matching where, in name order. */
    public static String nodes(String column, String where, String... args) {
        StringBuilder b = new StringBuilder();
        try (Cursor c = app().getContentResolver().query(NODES, new String[] { column }, where, args, "node")) {
            while (c.moveToNext()) b.append(b.length() > 0 ? "," : "").append(c.getString(0));
        }
        return b.toString();
    }
}
