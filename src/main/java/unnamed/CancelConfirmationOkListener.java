/*
 * OK listener for an AlertDialogFragment. It holds the fragment so the click can reach the
 * fragment's activity, which means the fragment must still be attached when the click arrives.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class CancelConfirmationOkListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	CancelConfirmationOkListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}

	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		// Confirming closes the whole hosting activity, not only this dialog.
		fragment.getActivity().finish();
		}
	}
