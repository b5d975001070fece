/*
 * OK handler of the screen-saver warning: it stores disableScreenSaver as true, then replaces the
 * helper fragment with a new one for the display settings so they show the stored value.
 */
package unnamed;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferencesHC;
import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferencesHC.ClusterPreferencesHelperFragment;

class SaverWarningOkListener implements DialogInterface.OnClickListener {
	final SaverWarningDialogFragment dialog;

	SaverWarningOkListener(
			SaverWarningDialogFragment saverWarningDialogFragment) {
		this.dialog=saverWarningDialogFragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor;		
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		
		ClusterPreferencesHelperFragment fragment;
		Bundle args;
		
		editor=ClusterPreferencesHC.preferences.edit();
		editor.putBoolean("disableScreenSaver",true);
		editor.commit();
		
		fragment=new ClusterPreferencesHelperFragment();
        args = new Bundle();
        // prefs_display_settings names the preference resource the new helper fragment loads.
        args.putString("resource", "prefs_display_settings");
        fragment.setArguments(args);

		// this.dialog is the warning fragment, whose manager and ClusterPreferencesHC host supply
		// the transaction and the id of the helperFragment being replaced.
		fragmentManager=this.dialog.getFragmentManager();
        fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.replace(((ClusterPreferencesHC)this.dialog.getActivity()).helperFragment.getId(), fragment);
	    fragmentTransaction.commit();
	}
}
