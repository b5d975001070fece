/*
 * Checkbox handler that stores the new checked state under vibrateForAllSpots in the
 * FilterPreferences screen's preferences as soon as it changes.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;

public class VibrateForAllSpotsListener implements
		CompoundButton.OnCheckedChangeListener {
	
	final FilterPreferences preferences;

	public VibrateForAllSpotsListener(FilterPreferences filterPreferences) {
		preferences = filterPreferences;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor editor;
		
		editor=preferences.preferences.edit();
		editor.putBoolean("vibrateForAllSpots", isChecked);
		// commit writes synchronously, so the value is saved before the handler returns.
		editor.commit();
	}

}
