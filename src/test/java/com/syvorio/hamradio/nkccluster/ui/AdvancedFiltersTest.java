/*
 * Adds advanced filters through the filter editor and checks that the main screen's spot list
 * narrows to the matching DX calls. check() makes the full round trip: open Filters, open the
 * editor for a new filter, choose object and criteria, pick one item in the value dialog, add, go
 * back to the main screen, then delete every stored filter so the next case starts with none. The
 * rest of the test covers three more cases. Cancelling, or adding an empty value, stores nothing.
 * Editing keeps the band that was stored. Editing a filter deleted in the meantime opens an empty
 * form. mc is shared between the test and its helpers, and @After stops the node that start()
 * launched.
 */
package com.syvorio.hamradio.nkccluster.ui;

import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.assertSpots;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.choose;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.close;
import static com.syvorio.hamradio.nkccluster.ui.FiltersApp.editor;
import static com.syvorio.hamradio.nkccluster.StartupDriver.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class AdvancedFiltersTest {
    ActivityController<ClusterClientMainHD> mc;

    @After
    public void stopNode() {
        FiltersApp.node.stop();
    }

    /**
     * Counts the stored advanced filters through the content provider; try-with-resources closes
     * the cursor.
     */
    int rows() {
        try (Cursor c = mc.get().getContentResolver().query(AdvancedFilters.filtersUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Adds one filter through the editor, checks the dialog, value and spot list, then drops it. */
    void check(int object, int criteria, String item, int title, String value, String... dx) throws Exception {
        // object and criteria are spinner positions, item is a dialog label, title is the dialog's
        // expected title resource, value is the text the field must show, and dx lists the calls
        // expected afterwards.
        ActivityController<FilterPreferences> fpc = FiltersApp.filters(mc);
        AdvancedFilters af = editor(fpc, -1, 0);
        AlertDialog d = choose(af, object, criteria);
        assertEquals(af.getText(title), shadowOf(d).getTitle());
        ListAdapter items = d.getListView().getAdapter();
        int k = 0;
        // The item is found by its label rather than by a fixed position in the dialog list.
        while (!items.getItem(k).toString().equals(item)) {
            k++;
        }
        shadowOf(d).clickOnItem(k);
        assertEquals(value, ((TextView) af.findViewById(R.id.adv_filters_criteria_value)).getText().toString());
        close(af, R.id.add_adv_filter, fpc);
        // The preferences screen is paused and the main one resumed, the same order as going back
        // on a device, so the main screen applies the new filter.
        fpc.pause();
        mc.resume();
        assertSpots(mc.get(), dx);
        // With no selection, the delete removes every stored filter.
        mc.get().getContentResolver().delete(AdvancedFilters.filtersUri, null, null);
    }

    @Test
    public void eachObjectAndCriteriaSelectsItsSpotsAndCancelOrAnEmptyValueStoresNothing() throws Exception {
        mc = FiltersApp.start(false);
        // Of the eight spots, only JA1AA is in Japan.
        check(0, 0, "Japan - JA", R.string.select_dxcc_countries, "JA", "JA1AA");
        // The expected calls are the SPOTS entries whose DX lies in the chosen zone or continent.
        check(1, 2, "15", R.string.select_itu_zones, "15", "F5AA", "JA1AA", "G3AA");
        check(2, 1, mc.get().getText(R.string.south_america).toString(), R.string.select_continents, "SA",
                "F5AA", "JA1AA", "G3AA", "PY1AA");
        // Every band off on the main screen's pane: the advanced filter alone narrows the list.
        View pane = mc.get().getSupportFragmentManager().findFragmentByTag("BandSelectorFragment").getView();
        // Each touch switches one band off, so every band on the pane ends up off.
        for (String band : new String[] {"160m", "80m", "60m", "40m", "30m", "20m", "17m", "15m", "12m", "11m", "10m", "6m"}) {
            FiltersApp.touch(pane.findViewWithTag(band), MotionEvent.ACTION_DOWN);
        }
        check(0, 0, "Japan - JA", R.string.select_dxcc_countries, "JA", "JA1AA");
        // Once check() deletes its filter, all eight spots come back even though every band is
        // off, so the bands no longer narrow the list here.
        assertSpots(mc.get(), "DL1AA", "K1AA", "F5AA", "JA1AA", "G3AA", "VK2AA", "PY1AA", "1AT001");

        ActivityController<FilterPreferences> fpc = FiltersApp.filters(mc);
        AdvancedFilters af = editor(fpc, -1, 0);
        // Criteria position 3 with dialog item 13 ticked; Cancel then discards it.
        choose(af, 0, 3, 13);
        close(af, R.id.cancel_add_adv_filter, fpc);
        af = editor(fpc, -1, 0);
        // Adding straight away with an empty value also stores nothing, so rows() stays 0.
        close(af, R.id.add_adv_filter, fpc);
        assertEquals(0, rows());

        // Editing keeps the stored band; a filter deleted meanwhile opens an empty form.
        af = editor(fpc, -1, 0);
        ((Spinner) af.findViewById(R.id.adv_filters_band)).setSelection(6);
        choose(af, 0, 3, 13);
        close(af, R.id.add_adv_filter, fpc);
        // Row 0 is the newest filter, and menu item 0 opens it for editing.
        af = editor(fpc, 0, 0);
        assertEquals("20m", ((Spinner) af.findViewById(R.id.adv_filters_band)).getSelectedItem());
        close(af, R.id.add_adv_filter, fpc);
        // The edit intent is taken before the row is deleted, so the editor then opens on a filter
        // the provider no longer holds.
        FiltersApp.contextMenu(fpc.get(), 0, 0);
        Intent edit = next(fpc.get());
        mc.get().getContentResolver().delete(AdvancedFilters.filtersUri, null, null);
        af = Robolectric.buildActivity(AdvancedFilters.class, edit).setup().get();
        assertEquals("", ((TextView) af.findViewById(R.id.adv_filters_criteria_value)).getText().toString());
    }
}
