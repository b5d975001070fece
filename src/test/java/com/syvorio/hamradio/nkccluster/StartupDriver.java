package com.syvorio.hamradio.nkccluster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user would, for the tests of issue 7: launcher, dialogs, main screen. */
public class StartupDriver {
    public static TelnetService service;

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NKCCluster.prefs", 0);
    }

    /** Waits up to 15 s (real time; the looper clock moves a second a step) for a non-null value. */
    public static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            T t = what.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    public static Dialog dialog(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null ? null : f.getDialog();
    }

    public static void click(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new process: the static state of the launcher and the service as the class loader leaves it. */
    public static void newProcess() {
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
        for (int i = 0; i < 2; i++) {
            Dialog d = dialog(c);
            if (d instanceof AlertDialog && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                click(d, AlertDialog.BUTTON_POSITIVE);
            }
        }
        return await(() -> shadowOf(c).getNextStartedActivity());
    }

    /** Opens the main screen from the launcher's intent, its TelnetService bound as Android would. */
    public static ClusterClientMainHD main(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(TelnetService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TelnetService.class), service.onBind(null));
        return Robolectric.buildActivity(ClusterClientMainHD.class, intent).setup().get();
    }

    public static Intent next(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }
}
