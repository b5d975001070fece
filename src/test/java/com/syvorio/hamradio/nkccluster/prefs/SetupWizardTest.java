/*
 * Robolectric tests of ConfiguratorWizard, a four-page setup flow: page 1 for user and locator, 2
 * for the node, 3 for the callbook, and 4 as a final page where Forward saves and finishes. Pages
 * are read through view tags and the "n / 4" progress text. Forward checks the locator and shows a
 * warning dialog for a bad one. The node button and the GPS button hand off to NodeSelectorCompat
 * and GPSLocator, and their results are fed back into the fields. Cancel asks for confirmation
 * and, once confirmed, leaves without saving. GPSLocator runs under the GpsLocatorTest.LegacyGps
 * shadow, so GpsLocatorTest.fix can supply the location fix.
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
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.*;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.tools.GPSLocator;
import com.syvorio.hamradio.nkccluster.tools.GpsLocatorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsLocatorTest.LegacyGps.class)
public class SetupWizardTest {

    static TextView field(ConfiguratorWizard w, String tag) {
        // Looks up fields by tag inside the content area of the current page; a tag missing from
        // that page gives null, so val then throws.
        return (TextView) w.findViewById(R.id.configurator_content).findViewWithTag(tag);
    }

    static String step(ConfiguratorWizard w) {
        return ((TextView) w.findViewById(R.id.configurator_txt_progress)).getText().toString();
    }

    static String val(ConfiguratorWizard w, String tag) {
        return field(w, tag).getText().toString();
    }

    static void click(ConfiguratorWizard w, int id) {
        w.findViewById(id).performClick();
        // Runs pending work so that page changes and dialogs caused by the click are in place
        // before the test reads them.
        idle();
    }

    static void next(ConfiguratorWizard w) {
        click(w, R.id.configurator_forward);
    }

    /** The wizard as the main screen's menu starts it. */
    static ActivityController<ConfiguratorWizard> wizard() {
        ActivityController<ConfiguratorWizard> c = Robolectric.buildActivity(ConfiguratorWizard.class).setup();
        idle();
        return c;
    }

    @Test
    public void setupDialogOfNewUserOpensWizardWhosePagesAreSavedOnDone() throws Exception {
        // Only a call sign is stored and no node yet, so the main screen shows its setup prompt.
        ClusterClientMainHD main = launch("userName", "N0ABC").get();
        // no node yet: the configure warning covers the setup dialog; its OK uncovers it
        press(dialog(main), BUTTON_POSITIVE);
        AlertDialog setup = dialog(main);
        assertEquals(main.getString(R.string.enter_setup_dialog), message(setup));
        press(setup, BUTTON_POSITIVE);
        ConfiguratorWizard w = open(main, ConfiguratorWizard.class).get();

        assertEquals("1 / 4", step(w));
        assertEquals("N0ABC", val(w, "userName"));
        field(w, "userQTHLoc").setText("JN88nd");
        next(w);
        assertEquals("2 / 4", step(w));
        field(w, "clusterHost").setText("127.0.0.1");
        field(w, "clusterPort").setText("7300");
        next(w);
        assertEquals("3 / 4", step(w));
        field(w, "callBookUsername").setText("n0abc");
        field(w, "callBookPassword").setText("secret");
        next(w);
        assertEquals("4 / 4", step(w));
        next(w);

        assertTrue(w.isFinishing());
        // The callbook site was never chosen, so the wizard saves HamQTH with XML on; the name,
        // locator, host, port and login are the typed values.
        assertEquals("N0ABC JN88nd 127.0.0.1 7300 HamQTH n0abc secret", String.join(" ",
                prefs().getString("userName", ""), prefs().getString("userQTHLoc", ""),
                prefs().getString("clusterHost", ""), prefs().getString("clusterPort", ""),
                prefs().getString("callBookSite", ""), prefs().getString("callBookUsername", ""),
                prefs().getString("callBookPassword", "")));
        assertTrue(prefs().getBoolean("callBookIsXML", false));
    }

    @Test
    public void badLocatorIsRefusedAndNodeListAndGpsFillThePages() throws Exception {
        // A fresh list timestamp keeps the node list from probing, so the one added node shows at
        // once.
        store("userQTHLoc", "JN58td", "dxClusterListTimestamp", System.currentTimeMillis());
        addNode("OK1NODE", "DX Spider", 1);
        ActivityController<ConfiguratorWizard> c = wizard();
        ConfiguratorWizard w = c.get();
        assertEquals("JN58td", val(w, "userQTHLoc"));

        field(w, "userQTHLoc").setText("ZZ99");
        next(w);
        AlertDialog bad = dialog(w);
        assertEquals(String.format(w.getString(R.string.invalid_locator), "ZZ99"), message(bad));
        press(bad, BUTTON_POSITIVE);
        // Confirming the warning clears the stored locator and keeps the wizard on page 1.
        assertEquals("", prefs().getString("userQTHLoc", null));
        assertEquals("1 / 4", step(w));
        // An empty locator is accepted and lets the wizard move on.
        field(w, "userQTHLoc").setText("");
        next(w);

        // the node button opens the node list; the chosen node shows when the wizard is back
        assertNull(dialog(w));
        assertEquals("2 / 4", step(w));
        click(w, R.id.configurator_node_selector);
        // The wizard is paused and stopped while the node list is in front, then restarted, so its
        // fields are refilled on resume.
        c.pause().stop();
        NodeSelectorCompat nodes = open(w, NodeSelectorCompat.class).get();
        ListView list = ((ListFragment) nodes.getSupportFragmentManager().getFragments().get(0)).getListView();
        assertTrue(await("the node", TENTH, () -> list.getCount() == 1));
        list.performItemClick(null, 0, 0);
        c.restart().resume();
        idle();
        assertEquals("2 / 4", step(w));
        // Host and port come from the node row that addNode stored.
        assertEquals("127.0.0.1:1", field(w, "clusterHost").getText() + ":" + field(w, "clusterPort").getText());

        // back on page 1 the bad locator is not kept; the GPS button asks GPSLocator for one
        click(w, R.id.configurator_back);
        assertEquals("1 / 4", step(w));
        assertEquals("", val(w, "userQTHLoc"));
        click(w, R.id.configurator_gpslocator_launcher);
        // The GPS locator is started for a result with request code 7.
        IntentForResult asked = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(7, asked.requestCode);
        GPSLocator gps = Robolectric.buildActivity(GPSLocator.class, asked.intent).setup().get();
        GpsLocatorTest.fix(5);
        shadowOf(gps).clickMenuItem(R.id.gpslocator_menu_save);
        shadowOf(gps).clickMenuItem(android.R.id.home);
        assertTrue(gps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gps).getResultCode());
        assertEquals("JN88ND", shadowOf(gps).getResultIntent().getStringExtra("com.syvorio.hamradio.nkccluster.QTH"));
        // The result is handed back by hand as the system would deliver it; the upper-case locator
        // "JN88ND" is then accepted by Forward.
        shadowOf(w).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(gps).getResultIntent());
        assertEquals("JN88ND", val(w, "userQTHLoc"));
        next(w);
        assertNull(dialog(w));
        assertEquals("2 / 4", step(w));
    }

    @Test
    public void pageOneKeepsWhatWasTypedWhenTheGpsLocatorReturns() throws Exception {
        ActivityController<ConfiguratorWizard> c = wizard();
        ConfiguratorWizard w = c.get();
        // Pairs of tag and value, hence the step of 2.
        String[] typed = { "userName", "OH2KXQ", "userFirstName", "Aino", "userQTH", "Espoo", "userHomeNode", "OH2AQ" };
        for (int i = 0; i < typed.length; i += 2) {
            field(w, typed[i]).setText(typed[i + 1]);
        }
        // The five-character "KP20X" is refused, and the warning is answered so the wizard stays
        // on page 1.
        field(w, "userQTHLoc").setText("KP20X");
        next(w);
        press(dialog(w), BUTTON_POSITIVE);

        // as Android leaves the wizard for the GPS locator and comes back with its fix
        click(w, R.id.configurator_gpslocator_launcher);
        IntentForResult asked = shadowOf(w).getNextStartedActivityForResult();
        // State is saved before stop, and the result arrives after restart but before resume, so
        // the typed fields must survive this order.
        c.pause().saveInstanceState(new Bundle()).stop();
        GPSLocator gps = Robolectric.buildActivity(GPSLocator.class, asked.intent).setup().get();
        GpsLocatorTest.fix(5);
        shadowOf(gps).clickMenuItem(R.id.gpslocator_menu_save);
        shadowOf(gps).clickMenuItem(android.R.id.home);
        c.restart();
        shadowOf(w).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(gps).getResultIntent());
        c.resume();
        idle();
        assertEquals("OH2KXQ Aino Espoo OH2AQ JN88ND", String.join(" ", val(w, "userName"),
                val(w, "userFirstName"), val(w, "userQTH"), val(w, "userHomeNode"), val(w, "userQTHLoc")));

        // Forward from page 2 with host and port filled, then through pages 3 and 4, saves the
        // restored page-1 values together with the host.
        next(w);
        field(w, "clusterHost").setText("127.0.0.1");
        field(w, "clusterPort").setText("7300");
        next(w);
        next(w);
        next(w);
        assertTrue(w.isFinishing());
        assertEquals("OH2KXQ Aino Espoo OH2AQ JN88ND 127.0.0.1", String.join(" ",
                prefs().getString("userName", ""), prefs().getString("userFirstName", ""),
                prefs().getString("userQTH", ""), prefs().getString("userHomeNode", ""),
                prefs().getString("userQTHLoc", ""), prefs().getString("clusterHost", "")));
    }

    @Test
    public void otherCallbookHidesLoginAndSetsNoXmlAndCancelNeedsConfirmation() throws Exception {
        store("callBookUsername", "n0abc");
        ConfiguratorWizard w = wizard().get();
        click(w, R.id.configurator_cancel);
        AlertDialog sure = dialog(w);
        assertEquals(w.getString(R.string.cancel_confirmation), message(sure));
        // The negative answer closes the confirmation and keeps the wizard open.
        press(sure, BUTTON_NEGATIVE);
        assertNull(dialog(w));
        assertFalse(w.isFinishing());

        next(w);
        next(w);
        // The stored callbook user name is shown on page 3.
        assertEquals("n0abc", val(w, "callBookUsername"));
        ((Spinner) w.findViewById(R.id.callbook_selector_spinner)).setSelection(1);
        idle();
        assertEquals(View.GONE, field(w, "callBookUsername").getVisibility());
        assertEquals(View.GONE, field(w, "callBookPassword").getVisibility());
        next(w);
        next(w);
        assertTrue(w.isFinishing());
        assertEquals(w.getString(R.string.cb_qrz_name), prefs().getString("callBookSite", ""));
        assertFalse(prefs().getBoolean("callBookIsXML", true));

        // Cancel, then OK, leaves without saving; a new wizard starts on its first page
        w = wizard().get();
        assertEquals("1 / 4", step(w));
        field(w, "userName").setText("N0NEW");
        click(w, R.id.configurator_cancel);
        press(dialog(w), BUTTON_POSITIVE);
        assertTrue(w.isFinishing());
        assertEquals("", prefs().getString("userName", ""));
    }
}
