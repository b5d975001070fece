package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Window;

import com.syvorio.hamradio.nkccluster.billing.DonationGPlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class AboutDonateTest {
    ClusterClientMainHD main;

    @Before
    public void openMainScreen() throws Exception {
        main = main(returning("automaticUpdate", false, "dxclusterInfoVersion", "1", "countryListVersion", "1")).get();
    }

    Intent menu(int id) {
        shadowOf(main).clickMenuItem(id);
        return next(main);
    }

    @Test
    public void helpFaqAndContactOpenTheirPagesAndTheMailChooser() {
        Intent i = menu(R.id.menu_help);
        assertEquals(Intent.ACTION_VIEW + " http://www.syvorio.com/hamradio/help.html", i.getAction() + " " + i.getData());
        i = menu(R.id.menu_faq);
        assertEquals(Intent.ACTION_VIEW + " http://www.syvorio.com/hamradio/faq.html", i.getAction() + " " + i.getData());
        i = menu(R.id.menu_contact);
        assertEquals(Intent.ACTION_CHOOSER + " Send e-mail with:", i.getAction() + " " + i.getStringExtra(Intent.EXTRA_TITLE));
        i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822 support@syvorio.com DX Cluster Client 2.0", i.getType() + " "
                + i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + i.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void donateWithoutPlayServicesOffersTheDonationLinkAndLegalNoticesStayHidden() throws Exception {
        RoboMenu options = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        assertTrue(options.findItem(R.id.menu_donate).isVisible());
        assertFalse(options.findItem(R.id.menu_legal_notices).isVisible());
        Intent donate = menu(R.id.menu_donate);
        DonationGPlay d = Robolectric.buildActivity(DonationGPlay.class, donate).setup().get();
        AlertDialog dialog = dialog(d);
        assertEquals(d.getText(R.string.inapp_billing_unavailable), shadowOf(dialog).getTitle());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent link = next(d);
        assertEquals(Intent.ACTION_VIEW + " http://www.syvorio.com/hamradio/donate.html", link.getAction() + " " + link.getData());

        d = Robolectric.buildActivity(DonationGPlay.class, donate).setup().get();
        press(dialog(d), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(d.isFinishing());
    }
}
