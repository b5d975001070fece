/*
 * Handles Cancel on the no Google Play dialog: it dismisses the dialog, then removes the owning
 * fragment in a transaction and ignores any exception from that step.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class NoGooglePlayCancelListener implements OnClickListener
			{
			final AlertDialogFragment fragment;

			NoGooglePlayCancelListener(AlertDialogFragment dialogFragment)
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
