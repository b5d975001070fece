/*
 * Builds one of two alert dialogs, chosen by the title string resource passed to newInstance. With
 * gps_disabled it offers the location settings or closes the activity. With save_location_qry it
 * shows the current locator in the title and offers to save it. Any other title yields a null
 * dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.tools.GPSLocator;

public class LocationDialogFragment extends DialogFragment {
    public static LocationDialogFragment newInstance(int title) {
        LocationDialogFragment frag = new LocationDialogFragment();
        Bundle args = new Bundle();
        // The title goes into the arguments bundle, so onCreateDialog can still read it after the
        // fragment is recreated.
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");

        Dialog dlg = null;

        switch (title) {
        case R.string.gps_disabled:
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so the user must pick one of the buttons.
            builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new LocationSettingsListener(this))
                .setNegativeButton(R.string.cancel, new FinishActivityListener(this));
            dlg = builder.create();
            break;
        case R.string.save_location_qry:
            // The host activity must be a GPSLocator. The title's format argument is the locator
            // string, or an empty string when no locator exists yet.
            GPSLocator locator = (GPSLocator) getActivity();
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setTitle(String.format(getString(title),
                      GPSLocator.getLocator(locator) != null ? GPSLocator.getLocator(locator).toLocatorString() : ""))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new SaveLocationListener(this))
                .setNegativeButton(R.string.cancel, null);
            dlg = builder2.create();
            break;
        }
        return dlg;
    }
}
