/*
 * Dialog button handler that only shows a short "cancelled" toast, using the FilterPreferences
 * screen as the Context; it changes no stored data.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;

public class CancelFilterListener implements DialogInterface.OnClickListener {

	final FilterPreferences preferences;
	
	public CancelFilterListener(FilterPreferences filterPreferences) {
		preferences = filterPreferences;
	}

	/**
	 * The dialog and button index are ignored, so any button wired to this listener shows the same
	 * toast.
	 */
	public void onClick(DialogInterface dialog, int which) {
		Toast.makeText(preferences, R.string.cancelled, Toast.LENGTH_SHORT).show();
	}
}
