/*
 * Binds the two coded columns of a filter row to readable text: the object and criteria columns
 * each hold an integer code that is mapped to a string resource. Returning true tells
 * SimpleCursorAdapter the view is already set; any other column returns false and gets the
 * adapter's default text binding.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;

import java.text.NumberFormat;

public class FilterRowBinder implements SimpleCursorAdapter.ViewBinder {
	final FilterPreferences preferences;
	NumberFormat numberFormat;
	
	public FilterRowBinder(FilterPreferences prefs) {
		this.preferences=prefs;
		numberFormat=NumberFormat.getInstance();
	}

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean bound = false;
			// Example: object code 101 shows R.string.spotter; a code outside 100 to 102 leaves
			// the view's text as it was but still reports the column as bound.
			if (columnIndex == cursor.getColumnIndex("object")) {				 
				switch (cursor.getInt(columnIndex)) {
				case 100:
					((TextView)view).setText(R.string.dx);
					break;
				case 101:
					((TextView)view).setText(R.string.spotter);
					break;
				case 102:
					((TextView)view).setText(R.string.dx_or_spotter);
					break;
				}
				bound=true;
			}
			else if (columnIndex == cursor.getColumnIndex("criteria")) {				 
				switch (cursor.getInt(columnIndex)) {
				case 103: 	
					((TextView)view).setText(R.string.from_country);
					break;
				case 104:
					((TextView)view).setText(R.string.on_continent);
					break;
				case 105:
					((TextView)view).setText(R.string.in_itu_zone);
					break;
				case 106:
					((TextView)view).setText(R.string.in_cq_zone);
					break;
				}
				bound=true;
			}
			return bound;
	}

}
