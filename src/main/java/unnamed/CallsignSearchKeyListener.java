/*
 * Hands the text of the edited field to the callsign search when Enter is pressed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ui.CallsignSearch;

public class CallsignSearchKeyListener implements View.OnKeyListener {
    final CallsignSearch search;

    public CallsignSearchKeyListener(CallsignSearch search) {
        this.search = search;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean defaultAction = false;
        // Acts only on key-down, so the key-up of the same Enter press does not finish the search
        // a second time. Returning true consumes the event, and every other key or action falls
        // through to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                search.finishWithCallsign(((TextView)v).getText().toString());
                defaultAction = true;
                break;
            }
        }
        return defaultAction;
    }
}
