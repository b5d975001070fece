/*
 * Colours each bound view light blue when its row's node equals the clusterNode saved by
 * NodeListFragment, and otherwise with the theme background.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;

import com.syvorio.hamradio.nkccluster.R;

class RowHighlighter implements CursorViewBinder {
	final NodeListFragment fragment;
	private final int defaultColor;

	RowHighlighter(NodeListFragment fragment, final int defColor) {
		this.fragment = fragment;
		// defColor is the background colour that NodeListFragment.onCreate resolved from the
		// theme.
		defaultColor = defColor;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// The row whose node equals the stored node name is highlighted.
		if (fragment.prefs.getString("clusterNode", "").equals(cursor.getString(cursor.getColumnIndex("node")))) {
			view.setBackgroundColor(fragment.getResources().getColor(R.color.light_blue));
		} else {
			view.setBackgroundColor(defaultColor);
		}
		// False is returned whichever colour was applied.
		return false;
	}
}
