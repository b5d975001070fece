/*
 * Opens dialog 103 through the spinner listener's filters on every touch event and consumes the
 * event, so the view never handles touches itself.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class CountryDialogTouchListener implements View.OnTouchListener {
    final FilterSpinnerListener spinner;

    CountryDialogTouchListener(FilterSpinnerListener spinner) {
        this.spinner = spinner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        spinner.filters.showDialog(103);
        return true;
    }
}
