package unnamed;

import android.view.MotionEvent;
import android.view.View;

class CallsignDialogTouchListener implements View.OnTouchListener {
    final FilterSpinnerListener spinner;

    CallsignDialogTouchListener(FilterSpinnerListener spinner) {
        this.spinner = spinner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        spinner.filters.showDialog(103);
        return true;
    }
}
