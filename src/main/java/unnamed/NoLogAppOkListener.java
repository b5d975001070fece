/*
 * OK listener that holds its AlertDialogFragment, because removing the fragment needs the
 * fragment's own manager, which the dialog alone does not give.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class NoLogAppOkListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	NoLogAppOkListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		// OK acknowledges the notice that no log application is there to take the spot: the
		// dialog is dismissed and its fragment removed; an exception from the removal is ignored.
		dialog.dismiss();
		try	{
			// A plain commit throws once the activity's state has been saved; that case ends in
			// the empty catch.
			fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
			}
		catch	(Exception e)
			{
			}
		}
	}
