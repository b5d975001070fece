/*
 * OK handler for the wizard's invalid-locator dialog that blanks userQTHLoc in the wizard's stored
 * preferences; the wizard's entered values and the text view are left as they are.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syvorio.hamradio.nkccluster.prefs.ConfiguratorWizard;

class LocatorErrorOkListener implements android.content.DialogInterface.OnClickListener {
	final LocatorErrorDialogFragment fragment;

	LocatorErrorOkListener(LocatorErrorDialogFragment locatorErrorDialogFragment) {
		this.fragment=locatorErrorDialogFragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor;
		
		editor=ConfiguratorWizard.getPreferences((ConfiguratorWizard)fragment.getActivity()).edit();
		editor.putString("userQTHLoc","");
		editor.commit();
	}
}
