/*
 * Kills the app's own process when OK, the only button on the expired or no-license dialog, is
 * pressed.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Process;

class ExitAppOnClickListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	ExitAppOnClickListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		Process.killProcess(Process.myPid());
		}
	}
