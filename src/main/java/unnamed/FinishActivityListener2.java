package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class FinishActivityListener2 implements OnClickListener
	{
	final AlertDialogFragment fragment;

	FinishActivityListener2(AlertDialogFragment dialogFragment)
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
