package unnamed;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.syvorio.hamradio.nkccluster.prefs.ClusterNodeSelector;

public class NodeRowBinder implements SimpleCursorAdapter.ViewBinder {
	final ClusterNodeSelector selector;

	public NodeRowBinder(ClusterNodeSelector selector) {
		this.selector=selector;
	}

	/**
	 * Checks the row whose node equals the stored clusterNode. Returns false so the adapter still
	 * binds the text.
	 */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (columnIndex==cursor.getColumnIndex("node")) {
			if (selector.preferences.getString("clusterNode","").equals(cursor.getString(cursor.getColumnIndex("node")))) {
				selector.getListView().setItemChecked(cursor.getPosition(),true);
			}
		}
		
		return false;
	}

}
