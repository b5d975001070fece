/*
 * Robolectric tests of the main screen's help, FAQ, contact, donate and legal notices menu items
 * in a large landscape configuration. Each test starts the main activity with Play services
 * reported as available or not. It then clicks an options item and checks the intent that comes
 * out or the dialog it leads to. The donation activity is built from the intent the menu produced,
 * so it follows the same path a user's tap would.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Window;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.syvorio.hamradio.nkccluster.billing.DonationGPlay;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class AboutDonateTest {
    /**
     * Set by openMainScreen. Every helper below reads it, so each test must call that first.
     */
    ClusterClientMainHD main;

    /** The main screen from the launcher, on a device with or without Play services. */
    void openMainScreen(boolean playServices) throws Exception {
        // Set before the activity is built, so its menu is created under this answer.
        GooglePlayServicesUtil.setTestAvailable(playServices);
        // Builds the main activity through StartupDriver with these three preference values
        // already in place.
        main = main(returning("automaticUpdate", false, "dxclusterInfoVersion", "1", "countryListVersion", "1")).get();
    }

    @After
    public void playServicesMissing() {
        // The flag is set through a static call, so it outlives the test instance and is reset
        // after every test.
        GooglePlayServicesUtil.setTestAvailable(false);
    }

    Intent menu(int id) {
        // Clicks the item through the activity's shadow; next is expected to hand back the intent
        // that the click started.
        shadowOf(main).clickMenuItem(id);
        return next(main);
    }

    RoboMenu options() {
        // A fresh menu is built through onCreatePanelMenu, so item visibility reflects the current
        // Play services setting.
        RoboMenu options = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        return options;
    }

    @Test
    public void helpFaqAndContactOpenTheirPagesAndTheMailChooser() throws Exception {
        openMainScreen(false);
        Intent i = menu(R.id.menu_help);
        // Action and data are joined into one string so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " http://www.syvorio.com/hamradio/help.html", i.getAction() + " " + i.getData());
        i = menu(R.id.menu_faq);
        assertEquals(Intent.ACTION_VIEW + " http://www.syvorio.com/hamradio/faq.html", i.getAction() + " " + i.getData());
        i = menu(R.id.menu_contact);
        assertEquals(Intent.ACTION_CHOOSER + " Send e-mail with:", i.getAction() + " " + i.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual mail intent in EXTRA_INTENT; its type, first recipient and
        // subject are checked there.
        i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822 support@syvorio.com DX Cluster Client 2.0", i.getType() + " "
                + i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + i.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void donateWithoutPlayServicesOffersTheDonationLinkAndLegalNoticesStayHidden() throws Exception {
        openMainScreen(false);
        RoboMenu options = options();
        assertTrue(options.findItem(R.id.menu_donate).isVisible());
        // Without Play services the donate item stays visible while legal notices is hidden.
        assertFalse(options.findItem(R.id.menu_legal_notices).isVisible());
        Intent donate = menu(R.id.menu_donate);
        // The activity is built by hand from the recorded intent, since Robolectric only records
        // the activities it is asked to start.
        DonationGPlay d = Robolectric.buildActivity(DonationGPlay.class, donate).setup().get();
        AlertDialog dialog = dialog(d);
        assertEquals(d.getText(R.string.inapp_billing_unavailable), shadowOf(dialog).getTitle());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent link = next(d);
        assertEquals(Intent.ACTION_VIEW + " http://www.syvorio.com/hamradio/donate.html", link.getAction() + " " + link.getData());

        // A second instance built from the same intent checks the negative button, which finishes
        // the activity.
        d = Robolectric.buildActivity(DonationGPlay.class, donate).setup().get();
        press(dialog(d), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(d.isFinishing());
    }

    @Test
    public void donateWithPlayServicesAsksBillingForThePurchaseAndShowsItsAnswer() throws Exception {
        openMainScreen(true);
        DonationGPlay d = Robolectric.buildActivity(DonationGPlay.class, menu(R.id.menu_donate)).setup().get();
        // The last started service is the billing bind that the donation activity asks for when
        // Play services are available.
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        Intent bind = started.get(started.size() - 1);
        assertEquals("com.android.vending com.android.vending.billing.InAppBillingService.BIND", bind.getPackage() + " " + bind.getAction());
        AlertDialog dialog = dialog(d);
        assertEquals(d.getText(R.string.inapp_billing_unavailable), shadowOf(dialog).getTitle());
        assertEquals(d.getString(R.string.no_google_play), message(dialog));
    }

    @Test
    public void withPlayServicesLegalNoticesShowThePlayServicesLicenceText() throws Exception {
        openMainScreen(true);
        assertTrue(options().findItem(R.id.menu_legal_notices).isVisible());
        // The return value is ignored because this item opens a dialog on main instead of starting
        // an activity.
        menu(R.id.menu_legal_notices);
        AlertDialog legal = dialog(main);
        assertEquals(main.getText(R.string.legal), shadowOf(legal).getTitle());
        assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(main), message(legal));
    }
}
