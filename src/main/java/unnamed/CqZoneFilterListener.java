/*
 * Multi-choice click handler for the CQ zone dialog. It records the tick in AdvancedFilters'
 * static selection array, then rebuilds the criteria text from scratch over all zone names, so the
 * text reflects every tick, not only the last one.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

/**
 * Updates the CQ zone selection flags and rewrites the criteria text as the selected zone names,
 * in list order and joined by commas.
 */
public class CqZoneFilterListener implements DialogInterface.OnMultiChoiceClickListener {
    final AdvancedFilters filters;

    public CqZoneFilterListener(AdvancedFilters filters) {
        this.filters = filters;
    }

    @Override
    public void onClick(DialogInterface dlg, int which, boolean checked) {
        if (checked) {
            AdvancedFilters.getCqZoneSelected()[which] = true;
        } else {
            AdvancedFilters.getCqZoneSelected()[which] = false;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < AdvancedFilters.getCqZoneNames().length; i++) {
            if (AdvancedFilters.getCqZoneSelected()[i]) {
                // The separator goes only between entries. With indexes 2 and 5 selected, the text
                // is name 2, a comma, then name 5.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(AdvancedFilters.getCqZoneNames()[i]);
            }
        }
        AdvancedFilters.getCriteriaValueView(filters).setText(sb);
    }
}
