/*
 * Walks the filters screen opened from the main screen through FiltersApp's helpers: band and mode
 * toggles stored as preferences, the vibrate box, and advanced filters added, edited and deleted
 * through the editor. After each round the filters screen is paused and the main screen resumed,
 * and the spots it lists are compared with what the active filters should leave. row reads one
 * filter row's four texts, and touch sends a finger lift to a toggle and returns its background
 * drawable, green for on and grey for off.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import static com.syvorio.hamradio.nkccluster.StartupDriver.press;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.assertSpots;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.choose;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.close;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.editor;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;
import com.syvorio.hamradio.nkccluster.ui.FiltersApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class FilterPreferencesTest {
    @After
    public void stopNode() {
        // FiltersApp.node is static, so it is stopped after every test, failed or not.
        FiltersApp.node.stop();
    }

    static String row(FilterPreferences fp, int row) {
        ListView lv = fp.getListView();
        // Adapter position 0 is not a filter row, so filter row n sits at n+1.
        View v = lv.getAdapter().getView(row + 1, null, lv);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.filters_item_band, R.id.filters_item_object, R.id.filters_item_criteria, R.id.filters_item_criteria_value}) {
            sb.append(((TextView) v.findViewById(id)).getText()).append('|');
        }
        return sb.toString();
    }

    int touch(FilterPreferences fp, String tag) {
        View v = fp.getListView().findViewWithTag(tag);
        FiltersApp.touch(v, MotionEvent.ACTION_UP);
        // The resource the background was created from tells on (band_border_green) from off
        // (band_border_grey).
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void filtersScreenStoresTogglesAndAdvancedFiltersThatNarrowTheSpotList() throws Exception {
        ActivityController<ClusterClientMainHD> mc = FiltersApp.start(false);
        ActivityController<FilterPreferences> fpc = FiltersApp.filters(mc);
        FilterPreferences fp = fpc.get();
        SharedPreferences prefs = fp.preferences;

        // Band and mode toggles and the vibrate box, stored.
        assertEquals(R.drawable.band_border_grey, touch(fp, "40m"));
        assertFalse(prefs.getBoolean("filter_40m", true));
        // With mode_all on, touching mode_cw is expected to leave it green and show the
        // disable_all_modes hint.
        assertEquals(R.drawable.band_border_green, touch(fp, "mode_cw"));
        assertEquals(fp.getText(R.string.disable_all_modes), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.band_border_grey, touch(fp, "mode_all"));
        assertEquals(R.drawable.band_border_grey, touch(fp, "mode_ssb"));
        assertEquals(R.drawable.band_border_grey, touch(fp, "mode_data"));
        // With all, ssb and data off, turning off cw, the last mode on, is refused with
        // at_least_one_filter, so it stays green and stored true.
        assertEquals(R.drawable.band_border_green, touch(fp, "mode_cw"));
        assertEquals(fp.getText(R.string.at_least_one_filter), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("filter_mode_cw", false));
        assertEquals(R.drawable.band_border_green, touch(fp, "mode_all"));
        // Turning all back on marks ssb green again too.
        assertEquals(R.drawable.band_border_green, shadowOf(fp.getListView().findViewWithTag("mode_ssb").getBackground()).getCreatedFromResId());
        ((CheckBox) fp.findViewById(R.id.filters_checkbox_vibrate)).performClick();
        assertTrue(prefs.getBoolean("vibrateForAllSpots", false));

        // Footer: a filter "DX in CQ zone 14", then "spotter on continent NA"; newest listed first.
        AdvancedFilters af = editor(fpc, -1, 0);
        // The last argument of choose is a zero-based item, so 13 picks CQ zone 14, and 4, further
        // down, zone 5.
        assertEquals(af.getText(R.string.select_cq_zones), shadowOf(choose(af, 0, 3, 13)).getTitle());
        close(af, R.id.add_adv_filter, fpc);
        af = editor(fpc, -1, 0);
        choose(af, 1, 1, 3);
        assertEquals("NA", ((TextView) af.findViewById(R.id.adv_filters_criteria_value)).getText().toString());
        close(af, R.id.add_adv_filter, fpc);
        // The newest filter sits in row 0.
        assertEquals("All bands|Spotter|On continent|NA|", row(fp, 0));
        assertEquals("All bands|DX|In CQ zone|14|", row(fp, 1));

        // Back on the main screen: 40m is off; DX in CQ zone 14 or a spotter in North America.
        fpc.pause();
        mc.resume();
        // With 40m off, only spots matching either filter remain.
        assertSpots(mc.get(), "DL1AA", "G3AA", "PY1AA", "1AT001");

        // Edit: the editor opens filled, zone 14 marked; adding zone 5 lists K1AA too.
        fpc = FiltersApp.filters(mc);
        fp = fpc.get();
        // Row 1 opens the editor filled with its filter.
        af = editor(fpc, 1, 0);
        assertEquals(af.getText(R.string.in_cq_zone), ((Spinner) af.findViewById(R.id.adv_filters_criteria)).getSelectedItem());
        assertEquals("14", ((TextView) af.findViewById(R.id.adv_filters_criteria_value)).getText().toString());
        choose(af, 0, 3, 4);
        // Zones are listed in ascending order, 5 before 14.
        assertEquals("5,14", ((TextView) af.findViewById(R.id.adv_filters_criteria_value)).getText().toString());
        close(af, R.id.add_adv_filter, fpc);
        assertEquals("All bands|DX|In CQ zone|5,14|", row(fp, 1));

        // Delete after the confirmation.
        FiltersApp.contextMenu(fp, 0, 1);
        // The confirmation is a plain AlertDialog, not the "dialog" fragment, so the latest alert
        // is read.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fp.getText(R.string.are_you_sure), shadowOf(confirm).getMessage());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Deleting row 0 moves the zone filter up to row 0.
        assertEquals("All bands|DX|In CQ zone|5,14|", row(fp, 0));
        fpc.pause();
        mc.resume();
        // Only the zone filter narrows the list now, so K1AA appears and PY1AA and 1AT001 no
        // longer do.
        assertSpots(mc.get(), "DL1AA", "K1AA", "G3AA");
    }
}
