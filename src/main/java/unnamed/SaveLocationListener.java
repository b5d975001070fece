/*
 * Saves the host GPSLocator's current locator string under userQTHLoc in the NKCCluster.prefs
 * preferences and confirms it with a short toast.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.tools.GPSLocator;

class SaveLocationListener implements DialogInterface.OnClickListener {
    final LocationDialogFragment owner;

    SaveLocationListener(LocationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dlg, int action) {
        GPSLocator locator = (GPSLocator) owner.getActivity();
        // Nothing is written when there is no locator or its string is empty.
        if (GPSLocator.getLocator(locator) != null) {
            String locatorString = GPSLocator.getLocator(locator).toLocatorString();
            if (locatorString.length() > 0) {
                SharedPreferences prefs = owner.getActivity().getSharedPreferences("NKCCluster.prefs",
                        android.app.Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("userQTHLoc", locatorString);
                // commit writes synchronously, so the value is stored before the toast is shown.
                editor.commit();
                Toast.makeText(owner.getActivity(), String.format(owner.getString(R.string.saved), locatorString), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
