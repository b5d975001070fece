/*
 * Dialog button handler that blanks the stored userQTHLoc preference of the ClusterPreferences
 * screen, keeping the key with an empty string instead of removing it.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferences;

public class ClearLocatorListener implements DialogInterface.OnClickListener {
	final ClusterPreferences preferences;
	
	public ClearLocatorListener(ClusterPreferences prefs) {
		this.preferences=prefs;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor=ClusterPreferences.getPrefs(preferences).edit();
		editor.putString("userQTHLoc","");
		// commit writes synchronously and returns once the value is stored.
		editor.commit();
	}

}
