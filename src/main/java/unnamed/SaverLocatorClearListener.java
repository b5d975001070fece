/*
 * OK handler for the invalid-locator variant of SaverWarningDialogFragment that blanks userQTHLoc
 * in the static ClusterPreferencesHC.preferences store.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferencesHC;

class SaverLocatorClearListener implements DialogInterface.OnClickListener {
	final SaverWarningDialogFragment fragment;

	SaverLocatorClearListener(SaverWarningDialogFragment saverWarningDialogFragment) {
		this.fragment = saverWarningDialogFragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor;		
		
		// The static store is read directly, so ClusterPreferencesHC must have set it before this
		// dialog is shown.
		editor=ClusterPreferencesHC.preferences.edit();
		editor.putString("userQTHLoc","");
		editor.commit();
	}
}
