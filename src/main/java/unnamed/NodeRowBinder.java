package unnamed;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.syvorio.hamradio.nkccluster.prefs.ClusterNodeSelector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NodeRowBinder implements SimpleCursorAdapter.ViewBinder {
	final ClusterNodeSelector selector;

	public NodeRowBinder(ClusterNodeSelector selector) {
		this.selector=selector;
	}

	/**
	 * Checks every row whose node fully matches the stored clusterNode. That value is compiled as
	 * a regular expression, and compile errors are not caught. Returns false so the adapter still
	 * binds the text.
	 */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		Pattern patWildcard;
		Matcher matNode;
		
		if (columnIndex==cursor.getColumnIndex("node")) {
			patWildcard=Pattern.compile(selector.preferences.getString("clusterNode",""));
			matNode=patWildcard.matcher("");
			matNode.reset(cursor.getString(cursor.getColumnIndex("node")));
			if (matNode.matches()) {
				selector.getListView().setItemChecked(cursor.getPosition(),true);
			}
		}
		
		return false;
	}

}
