/*
 * Builds one of two warning alerts for ClusterPreferencesHC, picked by the string resource id that
 * newInstance stores under "title". One is an invalid-locator notice whose OK button clears the
 * locator; the other is a screen-saver warning whose OK and Cancel buttons store true or false and
 * reload the display settings. Any other id yields a null dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferencesHC;

public class SaverWarningDialogFragment extends DialogFragment {
	public static SaverWarningDialogFragment newInstance(int title) {
		SaverWarningDialogFragment frag=new SaverWarningDialogFragment();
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
		// setCancelable on the fragment blocks dismissal by back or an outside touch, so one of
		// the buttons must be pressed.
		setCancelable(false);
		switch (title) {
		case R.string.invalid_locator:
			builder=new AlertDialog.Builder(getActivity());
			// The locator shown is the stored userQTHLoc, or an empty string when unset.
			builder.setTitle(R.string.warning).setMessage(
					String.format(
							getString(R.string.invalid_locator), 
							ClusterPreferencesHC.preferences.getString("userQTHLoc", "")
						)
				).setCancelable(false).setPositiveButton(R.string.ok,
						new SaverLocatorClearListener(this));
			dialog=builder.create();			
			break;
		case R.string.disable_scren_saver_warning:
			builder=new AlertDialog.Builder(getActivity());
			// The message is the warning text and the are-you-sure text joined by one space.
			builder.setTitle(R.string.warning).setMessage(
				this.getText(R.string.disable_scren_saver_warning)+" "+
					this.getText(R.string.are_you_sure)
				).setCancelable(false)
					.setPositiveButton(R.string.ok,
						new SaverWarningOkListener(this)
					)
				.setNegativeButton(R.string.cancel,
					new SaverWarningCancelListener(this));
			dialog=builder.create();			
			break;
		default:
			break;
		}		
		return dialog;
	}
	

}
