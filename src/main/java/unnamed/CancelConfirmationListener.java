/*
 * Handles a negative button by dismissing the dialog and then removing the owning fragment in its
 * own transaction.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class CancelConfirmationListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	CancelConfirmationListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		dialog.dismiss();
		// Any exception from the removal is swallowed, so the click still at least dismisses the
		// dialog.
		try	{
			fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
			}
		catch	(Exception e)
			{
			}
		}
	}
