/*
 * Handles Cancel on the no-log-app dialog by dismissing it and removing the fragment through its
 * manager; exceptions from the removal are dropped.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class NoLogAppCancelListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	NoLogAppCancelListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		dialog.dismiss();
		try	{
			fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
			}
		catch	(Exception e)
			{
			}
		}
	}
