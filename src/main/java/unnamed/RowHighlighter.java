package unnamed;

import android.database.Cursor;
import android.view.View;

import com.syvorio.hamradio.nkccluster.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RowHighlighter implements CursorViewBinder {
	final NodeListFragment fragment;
	private final int defaultColor;

	RowHighlighter(NodeListFragment fragment, final int defColor) {
		this.fragment = fragment;
		defaultColor = defColor;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// The stored node name is compiled as a regex on every bind, so pattern characters in it
		// are not treated literally.
		Pattern p = Pattern.compile(fragment.prefs.getString("clusterNode", ""));
		Matcher m = p.matcher("");
		m.reset(cursor.getString(cursor.getColumnIndex("node")));
		if (m.matches()) {
			view.setBackgroundColor(fragment.getResources().getColor(R.color.light_blue));
		} else {
			view.setBackgroundColor(defaultColor);
		}
		// Returning false lets the adapter still set the text. Only the background is changed
		// here.
		return false;
	}
}
