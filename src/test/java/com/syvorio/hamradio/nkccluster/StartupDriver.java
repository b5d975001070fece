/*
 * Shared machinery for driving the app under Robolectric. launch resets the static process state,
 * runs the splash activity, accepts its dialogs and waits for the intent to the main screen; main
 * registers a fresh TelnetService binder and builds that screen from the intent. The main looper
 * only advances through idle, idleFor and await, so each helper idles before reading what the app
 * posted. The static service holds the TelnetService of the last bind, for tests that reach into
 * it.
 */
package com.syvorio.hamradio.nkccluster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Drives the app as a user would. It holds what every test helper shares: the app's preferences and
 * tables, the main looper, bounded waits, the dialog tagged "dialog", and the way from the launcher to
 * the main screen.
 */
public class StartupDriver {
    /**
     * Steps for await: SECOND moves the looper clock one second per try.
     */
    public static final Duration SECOND = Duration.ofSeconds(1), TENTH = Duration.ofMillis(100);
    /**
     * Replaced by every bind(), so it holds the service of the latest main screen.
     */
    public static TelnetService service;

    /**
     * Android lets an app that targets KitKat or older bind a service by an implicit intent (this one
     * targets 18, and binds in-app billing so); Robolectric refuses it on every SDK, so this shadow,
     * named in robolectric.properties, gives it back.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class LegacyServiceIntents extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // Apps targeting Lollipop or newer still get Robolectric's check; this app's lower
            // target skips it.
            if (app().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The app's own settings file, mode 0 being MODE_PRIVATE; StartupListsTest reads
        // lastRelnotesShown back from here.
        return app().getSharedPreferences("NKCCluster.prefs", 0);
    }

    /** Stores key/value pairs: strings, booleans or longs. */
    public static void store(Object... kv) {
        SharedPreferences.Editor e = prefs().edit();
        // kv alternates key and value; an odd length throws ArrayIndexOutOfBounds, and a value of
        // another type, such as an Integer, fails the String cast.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else if (kv[i + 1] instanceof Long) e.putLong((String) kv[i], (Long) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        }
        // commit writes synchronously, so a launch that follows reads the new values.
        e.commit();
    }

    public static Cursor query(String table, String where) {
        // A null projection gives every column, rows come sorted by _id, and the caller closes the
        // cursor.
        return app().getContentResolver().query(Uri.withAppendedPath(ClusterProvider.contentUri, table), null, where, null, "_id");
    }

    public static int count(String table) {
        try (Cursor c = query(table, null)) {
            return c.getCount();
        }
    }

    public static void idle() {
        // Runs every task due at the looper's current time without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration time) {
        // Moves the clock by time, running tasks that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Runs the main looper, its clock moved by step each time, until value gives neither null nor
     * false, and returns that; 400 times, 50 ms apart, at most.
     */
    public static <T> T await(String what, Duration step, Supplier<T> value) throws InterruptedException {
        // With SECOND as step that is up to 400 looper seconds, yet only about 20 real seconds
        // (400 × 50 ms).
        for (int i = 0; i < 400; i++) {
            idleFor(step);
            T t = value.get();
            // Rejects Boolean.FALSE as well as null, so a BooleanSupplier can be waited on through
            // the same loop.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            // The real pause lets other threads, such as network readers and server threads,
            // deliver what the looper then runs.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until cond holds, the looper clock standing: no timer fires that the test did not move to. */
    public static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Checked once before touching the looper, so a condition already true returns at once.
        if (!cond.getAsBoolean()) {
            await(what, Duration.ZERO, cond::getAsBoolean);
        }
    }

    /** The dialog fragment tagged "dialog" of a support-library activity. */
    public static AlertDialog dialog(FragmentActivity a) {
        // Idling first commits pending fragment transactions, so a dialog just requested is found.
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    public static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs what the click posted before the caller reads the result.
        idle();
    }

    public static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    public static Intent next(Activity a) {
        idle();
        // getNextStartedActivity consumes the intent it returns; null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    /** A new process: the static state of the launcher and the service as the class loader leaves it. */
    public static void newProcess() {
        // Statics survive between launches on the same class loader, so each launch clears them as
        // a new process would.
        TelnetService.setRunning(false);
        TelnetService.entries.clear();
        ClusterClient.skipDxInfoUpdate = false;
        ClusterClient.skipCountryListUpdate = false;
        ClusterClient.upgradeDetected = false;
    }

    /** Starts the launcher, answers the EULA and release notes if shown, returns the main screen's intent. */
    public static Intent launch() throws InterruptedException {
        newProcess();
        ClusterClient c = Robolectric.buildActivity(ClusterClient.class).setup().get();
        // Two passes answer the EULA and then the release notes; a dialog without a positive
        // button is left alone.
        for (int i = 0; i < 2; i++) {
            AlertDialog d = dialog(c);
            if (d != null && d.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                press(d, AlertDialog.BUTTON_POSITIVE);
            }
        }
        // Since getNextStartedActivity consumes the intent, the wait ends on the first activity
        // the launcher starts.
        return await("the main screen", SECOND, () -> shadowOf(c).getNextStartedActivity());
    }

    /** A returning user (EULA accepted, release notes seen) with these preferences starts the launcher. */
    public static Intent returning(Object... kv) throws InterruptedException {
        // Stored before kv, so kv may override either key.
        store("eulaAcceptedDate", "1", "lastRelnotesShown", "2.0");
        store(kv);
        return launch();
    }

    /** Registers a created TelnetService's binder, as Android binds it for the main screen. */
    public static void bind() {
        service = Robolectric.setupService(TelnetService.class);
        // Android would hand this binder to the main screen's bindService for TelnetService.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TelnetService.class), service.onBind(null));
    }

    /** Opens the main screen from the launcher's intent, its TelnetService bound as Android would. */
    public static ActivityController<ClusterClientMainHD> main(Intent intent) {
        // The binder must be registered before setup, so the activity's bindService finds it.
        bind();
        return Robolectric.buildActivity(ClusterClientMainHD.class, intent).setup();
    }

    /** A returning user with these preferences starts the launcher; its main screen. */
    public static ActivityController<ClusterClientMainHD> launch(Object... kv) throws InterruptedException {
        // A call with no arguments still reaches the Intent-returning launch() above, since Java
        // considers varargs methods last.
        ActivityController<ClusterClientMainHD> c = main(returning(kv));
        idle();
        return c;
    }
}
