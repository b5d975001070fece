/*
 * Handles a tick in the multi-choice country dialog. The clicked index is stored in
 * AdvancedFilters' static selection array, then every selected index is turned into its prefix and
 * the criteria view shows them joined. The selection index, the country name index and the prefix
 * cursor row must all line up.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

/**
 * Keeps the country selection flags in step with the dialog and rewrites the criteria text as
 * comma-separated prefixes.
 */
public class CountryFilterListener implements DialogInterface.OnMultiChoiceClickListener {
    final AdvancedFilters filters;
    
    public CountryFilterListener(AdvancedFilters filters) {
        this.filters = filters;
    }
    
    @Override
    public void onClick(DialogInterface dlg, int which, boolean checked) {
        // The flag is written before the rebuild, so the text includes this change.
        if (checked) {
            AdvancedFilters.getCountrySelected()[which] = true;
        } else {
            AdvancedFilters.getCountrySelected()[which] = false;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < AdvancedFilters.getCountryNames().length; i++) {
            if (AdvancedFilters.getCountrySelected()[i]) {
                // Cursor row i must match country name i, and the prefix is read from column 0 of
                // that row.
                AdvancedFilters.getPrefixCursor(filters).moveToPosition(i);
                // Commas go only between entries: two selections give "A,B", one gives "A", and
                // none gives an empty text.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(AdvancedFilters.getPrefixCursor(filters).getString(0));
            }
        }
        AdvancedFilters.getCriteriaValueView(filters).setText(sb);
    }
}
