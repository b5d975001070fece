/*
 * Closes the legal notices dialog on OK by dismissing it and removing the fragment, swallowing any
 * exception the removal throws.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class LegalOkListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	LegalOkListener(AlertDialogFragment dialogFragment)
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
