/*
 * Records EULA acceptance when Accept is pressed, storing the current epoch milliseconds as
 * decimal text under eulaAcceptedDate.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;

class EulaAcceptListener implements OnClickListener
	{
	final AlertDialogFragment fragment;

	EulaAcceptListener(AlertDialogFragment dialogFragment)
		{
		this.fragment=dialogFragment;
		}
	
	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		SharedPreferences.Editor ed=AlertDialogFragment.prefs.edit();
        ed.putString("eulaAcceptedDate",String.format("%d", System.currentTimeMillis()));
        // commit() writes synchronously, so the value is stored before the click returns.
        ed.commit();
		}
	}
