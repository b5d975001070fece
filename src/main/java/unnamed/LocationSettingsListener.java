/*
 * Opens the system location source settings screen when the dialog button is clicked, started from
 * the owning dialog fragment.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {
    final LocationDialogFragment owner;

    LocationSettingsListener(LocationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dlg, int action) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        owner.startActivity(intent);
    }
}
