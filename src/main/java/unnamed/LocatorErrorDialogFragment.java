/*
 * Wizard dialog that reports an invalid locator. newInstance stores a string resource id under
 * "title", and onCreateDialog builds an alert only for R.string.invalid_locator, returning null
 * for any other id.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.ConfiguratorWizard;

public class LocatorErrorDialogFragment extends SherlockDialogFragment {
	public static LocatorErrorDialogFragment newInstance(int title) {
		LocatorErrorDialogFragment frag=new LocatorErrorDialogFragment();
		Bundle args=new Bundle();
		args.putInt("title",title);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		int title=getArguments().getInt("title");
		AlertDialog dialog = null;
		AlertDialog.Builder builder;
		switch (title) {
		case R.string.invalid_locator:
			builder=new AlertDialog.Builder(getActivity());
			// The message formats R.string.invalid_locator with the text currently in the wizard's
			// userQTHLoc view, so that view must be in the wizard's view map; OK hands off to
			// LocatorErrorOkListener and the dialog cannot be cancelled.
			builder.setTitle(R.string.warning).setMessage(
					String.format(
							getString(R.string.invalid_locator), 
							((TextView)ConfiguratorWizard.getViews((ConfiguratorWizard)getActivity()).get("userQTHLoc")).getText().toString()
						)
				).setCancelable(false).setPositiveButton(R.string.ok,
						new LocatorErrorOkListener(this));
			dialog=builder.create();			
			break;
		default:
			break;
		}
		
		return dialog;
	}
}
