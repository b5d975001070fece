/*
 * Keeps the shared continent selection flags in step with a multi-choice dialog and rewrites the
 * criteria field as a comma-separated list of two-letter continent codes. After each tick it
 * rebuilds the whole string from all the flags, so the field reflects every selected entry and not
 * just the one changed.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

public class ContinentFilterListener implements DialogInterface.OnMultiChoiceClickListener {
    final AdvancedFilters filters;

    public ContinentFilterListener(AdvancedFilters filters) {
        this.filters = filters;
    }

    @Override
    public void onClick(DialogInterface dlg, int which, boolean checked) {
        // which indexes both the selection flags and the continent name array, so the dialog items
        // must be listed in the same order as getContinentNames.
        if (checked) {
            AdvancedFilters.getContinentSelected()[which] = true;
        } else {
            AdvancedFilters.getContinentSelected()[which] = false;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < AdvancedFilters.getContinentNames().length; i++) {
            if (AdvancedFilters.getContinentSelected()[i]) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // The code is chosen by comparing the name shown to each localized continent
                // string. For example, with Europe and Oceania selected the field reads EU,OC.
                if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.africa).toString()) == 0) {
                    sb.append("AF");
                } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.asia).toString()) == 0) {
                    sb.append("AS");
                } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.europe).toString()) == 0) {
                    sb.append("EU");
                } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.north_america).toString()) == 0) {
                    sb.append("NA");
                } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.south_america).toString()) == 0) {
                    sb.append("SA");
                } else if (AdvancedFilters.getContinentNames()[i].toString().compareTo(filters.getText(R.string.oceania).toString()) == 0) {
                    sb.append("OC");
                }
            }
        }
        AdvancedFilters.getCriteriaValueView(filters).setText(sb);
    }
}
