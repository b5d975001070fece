package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syvorio.hamradio.nkccluster.prefs.ConfiguratorWizard;

class LocatorErrorOkListener implements android.content.DialogInterface.OnClickListener {
	final LocatorErrorDialogFragment dialog;

	LocatorErrorOkListener(LocatorErrorDialogFragment locatorErrorDialogFragment) {
		this.dialog=locatorErrorDialogFragment;
	}

	/**
	 * Clears the stored locator preference; the text in the wizard's view stays as it is.
	 */
	public void onClick(DialogInterface dialog1, int which) {
		SharedPreferences.Editor editor;
		
		editor=ConfiguratorWizard.getPreferences((ConfiguratorWizard)dialog.getActivity()).edit();
		editor.putString("userQTHLoc","");
		editor.commit();
	}
}
