/*
 * Dialog click handler on the preference screen. It turns on the disableScreenSaver setting and
 * restarts that screen.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferences;

public class DisableScreenSaverListener implements DialogInterface.OnClickListener {
	final ClusterPreferences preferences;
	
	public DisableScreenSaverListener(ClusterPreferences prefs) {
		this.preferences=prefs;
	}

	/**
	 * Sets disableScreenSaver to true, then starts a new ClusterPreferences and finishes this one
	 * so a fresh instance is shown.
	 */
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor=ClusterPreferences.getPrefs(preferences).edit();
		editor.putBoolean("disableScreenSaver",true);
		// commit stores the value before the new ClusterPreferences instance starts and reads it.
		editor.commit();
		preferences.startActivity((new Intent()).setClass(preferences, ClusterPreferences.class));
		preferences.finish();
	}

}
