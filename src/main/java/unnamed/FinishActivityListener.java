/*
 * Finishes the activity hosting the dialog fragment when clicked; the location dialog uses it as
 * Cancel when location is disabled.
 */
package unnamed;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
    final LocationDialogFragment owner;

    FinishActivityListener(LocationDialogFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dlg, int action) {
        owner.getActivity().finish();
    }
}
