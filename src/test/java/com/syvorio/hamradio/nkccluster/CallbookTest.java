/*
 * Robolectric tests of the spot details and callsign search paths from the main screen, against
 * the callbook server set up by CallbookFixture. setUp inserts two prefix rows and two spots,
 * builds the main activity and waits until the list holds both spots. Tapping a spot then runs the
 * lookups to completion before the ten detail fields are checked. The search tests follow the menu
 * item through CallsignSearch's result back to main and check the HelpBrowser URL built for each
 * callbook site setting.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.CallbookFixture.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.syvorio.hamradio.nkccluster.ui.CallsignSearch;
import com.syvorio.hamradio.nkccluster.ui.HelpBrowser;
import com.syvorio.hamradio.nkccluster.ui.SpotDetails;
import com.syvorio.hamradio.nkccluster.ui.SpotsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.WebStandIn;

/** Jobs 7 and 11 from the main screen: a tapped spot's details, and the callsign search. */
@RunWith(RobolectricTestRunner.class)
public class CallbookTest {
    WebStandIn web;
    ClusterClientMainHD main;
    ListView spots;

    @Before
    public void setUp() throws Exception {
        // With the XML callbook on and an account set, lookups go to the server and return
        // locators.
        web = start(true, "ok1abc", "secret");
        bind();
        // The ids of the inserted rows become the dx_cty_id values of the spots below.
        String de = insert("prefixes", "prefix", "DL", "country_name", "Germany", "cq_zone", 14, "itu_zone", 28,
                "continent", "EU", "prim_prefix", "DL").getLastPathSegment();
        String ok = insert("prefixes", "prefix", "OK", "country_name", "Czech Republic", "cq_zone", 15, "itu_zone", 28,
                "continent", "EU", "prim_prefix", "OK").getLastPathSegment();
        // The taps assume the later spot is listed first: position 1 is the DL1XYZ spot and
        // position 0 the OK1ABC/P one.
        spot("2026-12-16 10:15:00", "DL1XYZ", de, "OK1ABC", 14025.0, "CQ test");
        spot("2026-12-16 10:20:00", "OK1ABC/P", ok, "DL1XYZ", 7010.5, "599");
        main = Robolectric.buildActivity(ClusterClientMainHD.class).setup().get();
        spots = SpotsFragment.findInstance(main.getSupportFragmentManager()).getListView();
        // Waits for the list to load before any tap.
        await("the spots", () -> spots.getCount() == 2);
    }

    @After
    public void tearDown() {
        web.stop();
    }

    void tap(int position) throws Exception {
        // A null view still gives the click listener the position and the row id.
        spots.performItemClick(null, position, spots.getItemIdAtPosition(position));
        // settle lets the posted callbook request and its answer finish before anything is
        // asserted.
        settle();
    }

    void assertDetails(Activity a, String... expected) {
        // The order of ids matches the expected values: dx, frequency, time, spotter, comment,
        // country, continent, CQ zone, ITU zone, locator.
        int[] ids = {R.id.spot_details_dx, R.id.spot_details_frequency, R.id.spot_details_time, R.id.spot_details_spotter,
                R.id.spot_details_comment, R.id.spot_details_country, R.id.spot_details_continent,
                R.id.spot_details_cq_zone, R.id.spot_details_itu_zone, R.id.spot_details_locator};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(a, ids[i]));
        }
    }

    /**
     * large-land gives the dual-pane layout, so a tap fills the details pane inside main and
     * starts no activity.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void tappedSpotsShowInTheDetailsPaneWithTheirCallbookLocator() throws Exception {
        tap(1);
        assertDetails(main, "DL1XYZ", "14025.0 kHz", "2026-12-16 1015Z", "OK1ABC", "CQ test", "Germany (DL)", "Europe",
                "14", "28", "JO62QM");
        // The next tap reloads the pane; the callbook answers OK1ABC for OK1ABC/P.
        tap(0);
        assertDetails(main, "OK1ABC/P", "7010.5 kHz", "2026-12-16 1020Z", "DL1XYZ", "599", "Czech Republic (OK)",
                "Europe", "15", "28", "JN79US");
        // Confirms that in dual pane neither tap started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * With the default qualifiers the layout is single-pane, so the tap starts SpotDetails
     * instead.
     */
    @Test
    public void tappedSpotOpensSpotDetailsOnTheSinglePaneScreen() throws Exception {
        tap(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SpotDetails.class.getName(), intent.getComponent().getClassName());
        SpotDetails details = Robolectric.buildActivity(SpotDetails.class, intent).setup().get();
        // The new details activity posts its own lookup, so the queues are drained again after it
        // is built.
        settle();
        assertDetails(details, "DL1XYZ", "14025.0 kHz", "2026-12-16 1015Z", "OK1ABC", "CQ test", "Germany (DL)",
                "Europe", "14", "28", "JO62QM");
    }

    /** Opens the search from the menu, types the call and leaves by the button or Enter. */
    Intent search(String call, boolean enter) {
        shadowOf(main).clickMenuItem(R.id.menu_qrz_lookup);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult needs the same request intent for main to match the result to this request
        // code.
        assertEquals(5, request.requestCode);
        CallsignSearch search = Robolectric.buildActivity(CallsignSearch.class, request.intent).setup().get();
        EditText field = (EditText) search.findViewById(R.id.callsign_search_call);
        field.setText(call);
        if (enter) {
            // Enter in the field and the search button must both finish with RESULT_OK.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            search.findViewById(R.id.callsign_search_search).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Feeds the search's result back to main, which then starts HelpBrowser with the callbook
        // URL.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpBrowser.class.getName(), page.getComponent().getClassName());
        return page;
    }

    @Test
    public void callsignSearchOpensTheCallbookPageInHelpBrowser() throws Exception {
        HelpBrowser browser = Robolectric.buildActivity(HelpBrowser.class, search("DL1XYZ", false)).setup().get();
        assertEquals("http://www.hamqth.com/DL1XYZ", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        // The URL travels as an intent extra; this second search leaves by Enter.
        assertEquals("http://www.hamqth.com/OK1ABC", search("OK1ABC", true).getStringExtra("com.syvorio.hamradio.nkccluster.url"));
    }

    @Test
    public void callbookPageFollowsTheChosenSiteAndCbMode() throws Exception {
        String[][] cases = {{"QRZ.com", "false", "http://www.qrz.com/db/DL1XYZ"},
                {"QRZCQ", "false", "http://www.qrzcq.com/call/DL1XYZ"},
                {"QRZCQ", "true", "http://www.qrzcb.com/DL1XYZ"}};
        for (String[] c : cases) {
            // Each case stores the site and cbMode before searching. Of these cases, cbMode
            // changes the URL only for QRZCQ.
            store("callBookSite", c[0], "cbMode", Boolean.parseBoolean(c[1]));
            assertEquals(c[2], search("DL1XYZ", false).getStringExtra("com.syvorio.hamradio.nkccluster.url"));
        }
    }
}
