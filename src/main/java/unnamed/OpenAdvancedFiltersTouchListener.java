/*
 * Touch handler that opens the AdvancedFilters activity when the finger lifts.
 */
package unnamed;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;
import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

public class OpenAdvancedFiltersTouchListener implements View.OnTouchListener {
	final FilterPreferences preferences;
	
	public OpenAdvancedFiltersTouchListener(FilterPreferences filterPreferences) {
		preferences = filterPreferences;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_UP) {
			preferences.startActivity(new Intent().setClass(preferences, AdvancedFilters.class));
		}
		
		// Returning true for every event consumes the whole gesture, so the view's own click
		// handling does not run.
		return true;
	}

}
