/*
 * Reacts to the criterion picked in the filter-type spinner. It attaches the matching touch
 * listener to the criteria value field and refills that field from the current selections.
 * Positions 0 to 3 stand for callsign prefix, continent, ITU zone and CQ zone; each case walks its
 * selected-flags array alongside the names and joins the chosen entries with commas. Selections
 * live in static state on AdvancedFilters, so switching back to a criterion restores its earlier
 * choices.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

public class FilterSpinnerListener implements AdapterView.OnItemSelectedListener {
    final AdvancedFilters filters;

    public FilterSpinnerListener(AdvancedFilters filters) {
        this.filters = filters;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // Positions above 3 match no case and leave the field and its touch listener unchanged.
        switch (pos) {
        case 0: // Callsign prefix
            // Later touches on the field go to the country listener.
            AdvancedFilters.getCriteriaValueView(filters).setOnTouchListener(new CountryDialogTouchListener(this));
            StringBuffer sb1 = new StringBuffer();
            for (int i = 0; i < AdvancedFilters.getCountryNames().length; i++) {
                if (AdvancedFilters.getCountrySelected()[i]) {
                    // Cursor row i must match country name i, the same alignment
                    // CountryFilterListener relies on.
                    AdvancedFilters.getPrefixCursor(filters).moveToPosition(i);
                    if (sb1.length() > 0) {
                        sb1.append(",");
                    }
                    // Column 0 of the moved-to row is the value written. With entries 1 and 3
                    // selected, the field gets row 1's value, a comma, then row 3's value.
                    sb1.append(AdvancedFilters.getPrefixCursor(filters).getString(0));
                }
            }
            AdvancedFilters.getCriteriaValueView(filters).setText(sb1);
            break;
        case 1:
            AdvancedFilters.getCriteriaValueView(filters).setOnTouchListener(new ContinentDialogTouchListener(this));
            StringBuffer sb2 = new StringBuffer();
            for (int i = 0; i < AdvancedFilters.getContinentNames().length; i++) {
                if (AdvancedFilters.getContinentSelected()[i]) {
                    if (sb2.length() > 0) {
                        sb2.append(",");
                    }
                    // Uses the same name-to-code mapping as ContinentFilterListener, so both must
                    // change together if continent names change.
                    if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.africa).toString()) == 0) {
                        sb2.append("AF");
                    } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.asia).toString()) == 0) {
                        sb2.append("AS");
                    } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.europe).toString()) == 0) {
                        sb2.append("EU");
                    } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.north_america).toString()) == 0) {
                        sb2.append("NA");
                    } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.south_america).toString()) == 0) {
                        sb2.append("SA");
                    } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.oceania).toString()) == 0) {
                        sb2.append("OC");
                    }
                }
            }
            AdvancedFilters.getCriteriaValueView(filters).setText(sb2);
            break;
        case 2:
            // The zone cases append the zone names themselves, so zones named 27 and 28 give
            // "27,28".
            AdvancedFilters.getCriteriaValueView(filters).setOnTouchListener(new ItuZoneDialogTouchListener(this));
            StringBuffer sb3 = new StringBuffer();
            for (int i = 0; i < AdvancedFilters.getItuZoneNames().length; i++) {
                if (AdvancedFilters.getItuZoneSelected()[i]) {
                    if (sb3.length() > 0) {
                        sb3.append(",");
                    }
                    sb3.append(AdvancedFilters.getItuZoneNames()[i]);
                }
            }
            AdvancedFilters.getCriteriaValueView(filters).setText(sb3);
            break;
        case 3:
            AdvancedFilters.getCriteriaValueView(filters).setOnTouchListener(new CqZoneDialogTouchListener(this));
            StringBuffer sb4 = new StringBuffer();
            for (int i = 0; i < AdvancedFilters.getCqZoneNames().length; i++) {
                if (AdvancedFilters.getCqZoneSelected()[i]) {
                    if (sb4.length() > 0) {
                        sb4.append(",");
                    }
                    sb4.append(AdvancedFilters.getCqZoneNames()[i]);
                }
            }
            AdvancedFilters.getCriteriaValueView(filters).setText(sb4);
            break;
        }
    }

    /**
     * Leaves the field and its touch listener as they were last set.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
