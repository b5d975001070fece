/*
 * Shows dialog 104 of the filter screen on any touch of the view and returns true, so the touch is
 * consumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class ContinentDialogTouchListener implements View.OnTouchListener {
    final FilterSpinnerListener spinner;

    ContinentDialogTouchListener(FilterSpinnerListener spinner) {
        this.spinner = spinner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        spinner.filters.showDialog(104);
        return true;
    }
}
