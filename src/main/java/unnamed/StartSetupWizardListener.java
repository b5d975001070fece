/*
 * Starts the ConfiguratorWizard activity from the fragment with request code 2, so the result is
 * delivered to the fragment's onActivityResult.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import com.syvorio.hamradio.nkccluster.prefs.ConfiguratorWizard;

class StartSetupWizardListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	StartSetupWizardListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		fragment.startActivityForResult(new Intent().setClass(fragment.getActivity(),ConfiguratorWizard.class),2);
		}
	}
