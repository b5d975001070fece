/*
 * Exercises the band and mode toggles on the main screen's BandSelectorFragment pane. Each touch
 * flips a filter_ preference, repaints the toggle green (on) or grey (off) and narrows or widens
 * the spot list. A mode stays on, behind a dialog, in two cases: one mode cannot be switched off
 * while all modes are on, and the last remaining mode cannot be switched off. Preferences never
 * written count as on. main and pane are set at the start of the test and read by the helpers.
 */
package com.syvorio.hamradio.nkccluster.ui;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.assertSpots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class BandSelectorTest {
    ClusterClientMainHD main;
    View pane;

    @After
    public void stopNode() {
        FiltersApp.node.stop();
    }

    /** Touches the toggle; returns the drawable it is painted with afterwards. */
    int touch(String tag) {
        // Toggles are found by tag: a band name such as 20m, or a mode_ key.
        View v = pane.findViewWithTag(tag);
        FiltersApp.touch(v, MotionEvent.ACTION_DOWN);
        // The resource id the background was created from tells green from grey.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    int paint(String tag) {
        return shadowOf(pane.findViewWithTag(tag).getBackground()).getCreatedFromResId();
    }

    /**
     * Checks the refusal message, then dismisses the dialog with its positive button.
     */
    void assertDialog(int text) {
        AlertDialog d = dialog(main);
        assertEquals(main.getText(text), shadowOf(d).getMessage());
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void bandAndModeTogglesOnTheMainScreenNarrowTheSpotList() throws Exception {
        main = FiltersApp.start(false).get();
        SharedPreferences prefs = prefs();
        pane = main.getSupportFragmentManager().findFragmentByTag("BandSelectorFragment").getView();
        assertSpots(main, "DL1AA", "K1AA", "F5AA", "JA1AA", "G3AA", "VK2AA", "PY1AA", "1AT001");
        assertEquals(R.drawable.band_border_green, paint("mode_cw"));

        // Turning 20m off removes DL1AA, K1AA and VK2AA, the three spots near 14 MHz.
        assertEquals(R.drawable.band_border_grey, touch("20m"));
        assertFalse(prefs.getBoolean("filter_20m", true));
        assertSpots(main, "F5AA", "JA1AA", "G3AA", "PY1AA", "1AT001");

        // While all modes are on, a single mode is locked.
        assertEquals(R.drawable.band_border_green, touch("mode_cw"));
        // touch() returned green: the refusal leaves cw on, both on screen and in preferences.
        assertDialog(R.string.disable_all_modes);
        assertTrue(prefs.getBoolean("filter_mode_cw", false));

        // All modes off: each mode keeps its own state; then only cw stays, within its segments.
        assertEquals(R.drawable.band_border_grey, touch("mode_all"));
        assertEquals(R.drawable.band_border_green, paint("mode_ssb"));
        assertEquals(R.drawable.band_border_grey, touch("mode_ssb"));
        assertEquals(R.drawable.band_border_grey, touch("mode_data"));
        assertFalse(prefs.getBoolean("filter_mode_data", true));
        // With only cw on and 20m off, the list holds F5AA at 7010, G3AA at 3510 and PY1AA at
        // 10120. The 40m ssb spot and the 11m cb spot drop out.
        assertSpots(main, "F5AA", "G3AA", "PY1AA");
        assertEquals(R.drawable.band_border_green, touch("20m"));
        // Turning 20m back on adds only DL1AA, the 14025 cw spot; K1AA (ssb) and VK2AA (ft8) stay
        // out.
        assertSpots(main, "DL1AA", "F5AA", "G3AA", "PY1AA");

        // The last mode cannot be switched off.
        assertEquals(R.drawable.band_border_green, touch("mode_cw"));
        assertDialog(R.string.at_least_one_filter);
        assertTrue(prefs.getBoolean("filter_mode_cw", false));

        // All modes on paints every mode green and lists every band's whole range again.
        assertEquals(R.drawable.band_border_green, touch("mode_all"));
        assertEquals(R.drawable.band_border_green, paint("mode_data"));
        // All eight spots are back, including the 20m ssb and data spots.
        assertSpots(main, "DL1AA", "K1AA", "F5AA", "JA1AA", "G3AA", "VK2AA", "PY1AA", "1AT001");

        // Prefs never saved are drawn enabled and act so: a single mode stays locked, a band turns off.
        prefs.edit().remove("filter_mode_all").remove("filter_mode_cw").remove("filter_20m").commit();
        assertEquals(R.drawable.band_border_green, touch("mode_cw"));
        assertDialog(R.string.disable_all_modes);
        assertEquals(R.drawable.band_border_grey, touch("20m"));
        assertFalse(prefs.getBoolean("filter_20m", true));
    }
}
