/*
 * Handles Cancel on the setup prompt: it dismisses the dialog, then removes the fragment in a
 * transaction and ignores any exception the removal raises.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class EnterSetupCancelListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	EnterSetupCancelListener(AlertDialogFragment dialogFragment)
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
		catch(Exception e)
			{
			}
		}
	}
