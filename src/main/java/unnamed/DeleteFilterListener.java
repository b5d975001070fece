package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;
import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

public class DeleteFilterListener implements DialogInterface.OnClickListener {

	final FilterPreferences preferences;
	
	public DeleteFilterListener(FilterPreferences filterPreferences) {
		preferences = filterPreferences;
	}

	/**
	 * Deletes the row whose _id is contextItemId, then requeries so the list updates. The toast
	 * is shown even if no row was deleted.
	 */
	public void onClick(DialogInterface dialog, int which) {
		preferences.getContentResolver().delete(
				AdvancedFilters.filtersUri,
				"_id="+preferences.contextItemId,
				null);
		preferences.filtersCursor.requery();
		
		Toast.makeText(preferences, R.string.deleted, Toast.LENGTH_SHORT).show();
	}
}
