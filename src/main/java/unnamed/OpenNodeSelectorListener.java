/*
 * Preference click handler that opens NodeSelectorCompat for a result, with ClusterPreferences as
 * the launching activity.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferences;
import com.syvorio.hamradio.nkccluster.prefs.NodeSelectorCompat;

public class OpenNodeSelectorListener implements Preference.OnPreferenceClickListener {
	final ClusterPreferences preferences;
	
	public OpenNodeSelectorListener(ClusterPreferences clusterPreferences) {
		preferences=clusterPreferences;
	}

	public boolean onPreferenceClick(Preference preference) {
		// Request code 2 identifies this launch when the result returns to ClusterPreferences;
		// returning true marks the click as handled.
		preferences.startActivityForResult(
				new Intent().setClass(preferences, NodeSelectorCompat.class), 
				2
		);
		return true;
	}

}
