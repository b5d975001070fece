/*
 * Robolectric tests of both settings screens: the header-based ClusterPreferencesHC and the
 * single-list ClusterPreferences. Header indices used by these tests: 0 holds the user fields and
 * locator, 1 the node fields and the node-list entry, 2 the callbook, 3 display options, and 4 CB
 * mode. The tests check that only a change to the node settings makes the main screen reconnect on
 * resume. They also cover locator and screen-saver warnings that Back cannot dismiss, masked
 * password and digit-only port fields, the callbook site turning XML off, and the manual node that
 * the single-list screen saves when it stops. The helpers header, shown, list and warning are also
 * used by NodeSelectionTest.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.syvorio.hamradio.nkccluster.SetupDriver.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.ListView;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps header i and returns the helper fragment it shows. */
    static PreferenceFragment header(ClusterPreferencesHC hc, int i) {
        // Clicks the header's list row and runs pending work so the fragment transaction commits
        // before the fragment is looked up.
        hc.getListView().performItemClick(null, i, i);
        idle();
        return shown(hc);
    }

    static PreferenceFragment shown(ClusterPreferencesHC hc) {
        PreferenceFragment f = null;
        // Keeps the last PreferenceFragment in the manager, which is the one just shown; the
        // result is null when none is attached.
        for (Fragment x : hc.getFragmentManager().getFragments()) {
            if (x instanceof PreferenceFragment) f = (PreferenceFragment) x;
        }
        return f;
    }

    static ListView list(PreferenceFragment f) {
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    static AlertDialog warning(ClusterPreferencesHC hc) {
        idle();
        // The warnings here are shown as a DialogFragment tagged "dialog"; null means no warning
        // is up.
        DialogFragment d = (DialogFragment) hc.getFragmentManager().findFragmentByTag("dialog");
        return d == null ? null : (AlertDialog) d.getDialog();
    }

    /**
     * Both screens must mask the password and accept only digits for the port.
     */
    static void assertMaskedAndDigits(EditTextPreference password, EditTextPreference port) {
        assertTrue(password.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(port.getEditText().getKeyListener() instanceof DigitsKeyListener);
    }

    @Test
    public void changedPortInSettingsMakesMainScreenReconnectOnResume() throws Exception {
        try (ServerSocket node = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // A 10000 ms timeout makes the final accept throw instead of hanging if the main
            // screen never connects.
            node.setSoTimeout(10000);
            ActivityController<ClusterClientMainHD> main =
                    launch("userName", "N0ABC", "clusterHost", "127.0.0.1", "clusterPort", "" + closedPort());
            // Acts as a marker: a reconnect attempt is expected to reset it to false, while no
            // reconnect leaves it true.
            store("lastConnSuccessful", true);

            // a display setting does not reconnect
            shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
            // The main screen is paused and stopped while settings are open, so restart and resume
            // below run its resume path as on a device.
            main.pause().stop();
            ClusterPreferencesHC hc = open(main.get(), ClusterPreferencesHC.class).get();
            assertEquals(5, hc.getListAdapter().getCount());
            PreferenceFragment f = header(hc, 3);
            tap(list(f), f.findPreference("disableWebImages"));
            assertTrue(prefs().getBoolean("disableWebImages", false));
            main.restart().resume();
            idle();
            // Still true, so changing a display setting did not start a reconnect.
            assertTrue(prefs().getBoolean("lastConnSuccessful", false));

            // the node's port does
            shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
            main.pause().stop();
            hc = open(main.get(), ClusterPreferencesHC.class).get();
            f = header(hc, 1);
            type(list(f), f.findPreference("clusterPort"), "" + node.getLocalPort());
            main.restart().resume();
            idle();
            // Cleared after the port change, and the accept then proves the main screen really
            // connected to this socket.
            assertFalse(prefs().getBoolean("lastConnSuccessful", true));
            node.accept().close();
        }
    }

    @Test
    public void headerScreensCheckLocatorScreenSaverCallbookAndOpenNodeList() throws Exception {
        ClusterPreferencesHC hc = Robolectric.buildActivity(ClusterPreferencesHC.class).setup().get();
        PreferenceFragment f = header(hc, 0);
        type(list(f), f.findPreference("userQTHLoc"), "JN");
        // Both the two-letter "JN" and the six-character "JN58td" are accepted without a warning.
        type(list(f), f.findPreference("userQTHLoc"), "JN58td");
        assertNull(warning(hc));
        assertEquals("JN58td", prefs().getString("userQTHLoc", ""));
        type(list(f), f.findPreference("userQTHLoc"), "ZZ99");
        AlertDialog bad = warning(hc);
        assertEquals(String.format(hc.getString(R.string.invalid_locator), "ZZ99"), message(bad));
        // The warning names the rejected value; answering with the positive button clears the
        // stored locator to "".
        bad.onBackPressed(); // Back leaves both warnings up: a button must answer them
        assertSame(bad, warning(hc));
        press(bad, BUTTON_POSITIVE);
        assertEquals("", prefs().getString("userQTHLoc", null));

        // The password preference is taken from header 0 before switching and is checked once
        // header 1 is shown.
        EditTextPreference password = (EditTextPreference) f.findPreference("userPassword");
        f = header(hc, 1);
        assertMaskedAndDigits(password, (EditTextPreference) f.findPreference("clusterPort"));
        tap(list(f), f.findPreference("nodeListPlaceholder"));
        assertEquals(NodeSelectorCompat.class.getName(), shadowOf(hc).getNextStartedActivity().getComponent().getClassName());

        f = header(hc, 2);
        // XML is turned on first, so the later false value shows that choosing list item 1 (QRZ)
        // turned it off and disabled the checkbox.
        tap(list(f), f.findPreference("callBookIsXML"));
        tap(list(f), f.findPreference("callBookSite"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals(hc.getString(R.string.cb_qrz_name), prefs().getString("callBookSite", ""));
        assertFalse(prefs().getBoolean("callBookIsXML", true));
        assertFalse(f.findPreference("callBookIsXML").isEnabled());

        assertNotNull(header(hc, 4).findPreference("cbMode"));
        f = header(hc, 3);
        tap(list(f), f.findPreference("disableScreenSaver"));
        AlertDialog saver = warning(hc);
        saver.onBackPressed();
        assertSame(saver, warning(hc));
        // The negative button leaves the screen saver enabled, so the setting stays false.
        press(saver, BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("disableScreenSaver", true));
        f = shown(hc);
        tap(list(f), f.findPreference("disableScreenSaver"));
        // Confirming stores true.
        press(warning(hc), BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("disableScreenSaver", false));
    }

    @Test
    public void singleListScreenChecksEditsAndAddsManualNodeOnStop() throws Exception {
        // The ActivityController is kept so that stop can be driven at the end, where the manual
        // node is saved.
        ActivityController<ClusterPreferences> c = Robolectric.buildActivity(ClusterPreferences.class).setup();
        ClusterPreferences p = c.get();
        ListView l = p.getListView();
        assertMaskedAndDigits((EditTextPreference) p.findPreference("userPassword"),
                (EditTextPreference) p.findPreference("clusterPort"));

        // The plain screen shows the warning as an ordinary dialog, so it is found as the latest
        // dialog rather than by fragment tag.
        type(l, p.findPreference("userQTHLoc"), "ZZ99");
        AlertDialog bad = (AlertDialog) ShadowDialog.getLatestDialog();
        // the message is built before the new value is stored, so it names the one before
        assertTrue(message(bad).endsWith(String.format(p.getString(R.string.invalid_locator), "")));
        press(bad, BUTTON_POSITIVE);
        assertEquals("", prefs().getString("userQTHLoc", null));

        tap(l, p.findPreference("callBookSite"));
        // Item 2 also disables the XML checkbox.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();
        assertFalse(p.findPreference("callBookIsXML").isEnabled());

        tap(l, p.findPreference("nodeListPlaceholder"));
        // The node list is started for a result with request code 2.
        assertEquals(2, shadowOf(p).getNextStartedActivityForResult().requestCode);

        // Ticking saveToNodeList first makes the node typed afterwards be stored when the screen
        // stops.
        tap(l, p.findPreference("saveToNodeList"));
        type(l, p.findPreference("clusterNode"), "MYNODE");
        type(l, p.findPreference("clusterHost"), "127.0.0.1");
        type(l, p.findPreference("clusterPort"), "7300");

        tap(l, p.findPreference("disableScreenSaver"));
        press((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("disableScreenSaver", false));
        // Confirming the screen-saver change finishes this screen and starts ClusterPreferences
        // again.
        assertTrue(p.isFinishing());
        assertEquals(ClusterPreferences.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // On stop the typed node is stored as USER_DEFINED, a "saved" toast appears, and RESULT_OK
        // carries the node name as an extra.
        c.pause().stop();
        assertEquals("127.0.0.1:7300:USER_DEFINED", nodes("host || ':' || port || ':' || type", "node=?", "MYNODE"));
        assertEquals(p.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("MYNODE", shadowOf(p).getResultIntent().getStringExtra("com.syvorio.hamradio.nkccluster.clusterNode"));
    }
}
