/*
 * Lists cluster nodes from the provider's nodes table in a single-choice list and saves the tapped
 * node's name, host and port to the "NKCCluster.prefs" preferences. onCreate builds the adapter
 * and starts the loader, onCreateLoader filters rows by the "cbMode" preference, and
 * onLoadFinished swaps the cursor in and shows the list. RowHighlighter reads this fragment's
 * prefs field to colour the row of the saved node, so prefs must be set before any row is bound.
 */
package unnamed;

import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.ListView;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.NodeSelectorCompat;

public class NodeListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	CursorBindingAdapter adapter = null;
	/**
	 * Null when the fragment is built through the no-argument constructor.
	 */
	final NodeSelectorCompat nodeSelector;
	SharedPreferences prefs = null;
	
	public NodeListFragment() {
		this(null);
	}

	public NodeListFragment(NodeSelectorCompat parent) {
		super();
		nodeSelector = parent;
	}
	
	public void updateCursor(android.support.v4.content.Loader loader, Cursor cursor){
		adapter.swapCursor(cursor);
		// The list appears with animation only while the fragment is resumed; otherwise it is
		// shown at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setTextFilterEnabled(Boolean.TRUE);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
		adapter = new CursorBindingAdapter(getActivity(), R.layout.list_item_2_rows, null,
				new String[]{"node", "type", "host", "port"},
				new int[]{R.id.row1, R.id.row2left, R.id.row2centre, R.id.row2right},
				0);
		// Falls back to the black colour resource when the theme gives no colorBackground;
		// RowHighlighter uses this colour for rows that are not the saved node.
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
		int backgroundColor = a.getColor(0, getResources().getColor(R.color.black));
		a.recycle();
		adapter.setViewBinder(new RowHighlighter(this, backgroundColor));
		setListAdapter(adapter);
		// Loader id 0 is created by onCreateLoader, and its cursor arrives in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
		// With cbMode on, only CB and user-defined nodes are listed; otherwise the DX cluster
		// types plus user-defined ones. Rows are sorted by node name.
		String where = ((prefs.getBoolean("cbMode", false)) ? "type=\"CB\" OR type=\"USER_DEFINED\"" :
				"type=\"CLX\" OR type=\"CC Cluster\" OR type=\"DxNet\" OR type=\"DX Spider\" OR type=\"AR-Cluster\" OR type=\"USER_DEFINED\"");
		return new CursorLoader(getActivity(),
				Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"),
				new String[]{"_id", "node", "host", "port", "type"},
				where,
				null,
				"node");
	}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		l.setItemChecked(position, Boolean.TRUE);
		SharedPreferences.Editor editor;
		Cursor c = adapter.getCursor();
		if (position <= c.getCount()) {
			// moveToPosition returns false for a position past the last row, so nothing is written
			// then.
			if (c.moveToPosition(position)) {
				editor = prefs.edit();
				editor.putString("clusterNode", c.getString(c.getColumnIndex("node")));
				editor.putString("clusterHost", c.getString(c.getColumnIndex("host")));
				editor.putString("clusterPort", c.getString(c.getColumnIndex("port")));
				// commit writes the three values synchronously; clusterNode is the value
				// RowHighlighter compares each row against.
				editor.commit();
			}
		}
	}

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object o) {
        updateCursor(loader,(Cursor) o);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the cursor so the adapter no longer holds the released data.
        adapter.swapCursor(null);
    }
}
