/*
 * Multi-choice click handler for the ITU zone dialog. Each tick updates AdvancedFilters' static
 * selection array, then the criteria text is rebuilt from all ticked zones, so earlier ticks stay
 * in it.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

/**
 * Updates the ITU zone selection flags and rewrites the criteria text as the selected zone names,
 * in list order and joined by commas.
 */
public class ItuZoneFilterListener implements DialogInterface.OnMultiChoiceClickListener {
    final AdvancedFilters filters;

    public ItuZoneFilterListener(AdvancedFilters filters) {
        this.filters = filters;
    }

    @Override
    public void onClick(DialogInterface dlg, int which, boolean checked) {
        if (checked) {
            AdvancedFilters.getItuZoneSelected()[which] = true;
        } else {
            AdvancedFilters.getItuZoneSelected()[which] = false;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < AdvancedFilters.getItuZoneNames().length; i++) {
            if (AdvancedFilters.getItuZoneSelected()[i]) {
                // The separator goes only between entries. With indexes 0 and 3 selected, the text
                // is name 0, a comma, then name 3.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(AdvancedFilters.getItuZoneNames()[i]);
            }
        }
        AdvancedFilters.getCriteriaValueView(filters).setText(sb);
    }
}
