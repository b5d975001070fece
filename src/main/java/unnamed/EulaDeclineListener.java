/*
 * Ends the app when the EULA is declined by killing the app's own process, so nothing after the
 * click runs.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Process;

class EulaDeclineListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	EulaDeclineListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		Process.killProcess(Process.myPid());
		}
	}
