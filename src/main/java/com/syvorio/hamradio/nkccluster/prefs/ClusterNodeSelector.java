/*
 * Shows the cluster nodes stored in the content provider's "nodes" table as a single-choice list,
 * and saves the tapped node's name, host and port into the "NKCCluster.prefs" preferences.
 * onCreate opens the preferences, builds an adapter with no cursor and starts loader 0.
 * onCreateLoader reads the "cbMode" flag to choose which node types to query. onLoadFinished hands
 * the cursor to setCursor, which swaps it into the adapter. onListItemClick reads the clicked row
 * from that same cursor, so a click only finds data once a load has finished.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.syvorio.hamradio.nkccluster.ClusterProvider;

import unnamed.NodeRowBinder;

@SuppressLint("NewApi")
public class ClusterNodeSelector extends ListFragment implements LoaderManager.LoaderCallbacks
{
    SimpleCursorAdapter adapter = null;
    public SharedPreferences preferences = null;

	public void setCursor(Loader l, Cursor c)
	{
		// Older cursors are not closed here; the loader that produced them manages them.
		adapter.swapCursor(c);

		// Animates the list into view only while the fragment is resumed; otherwise shows it at
		// once.
		if (isResumed()) {
			setListShown(true);
		}
		else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Single choice plus the "activated" row layout lets the checked node stay highlighted.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        preferences = getActivity().getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);

		// Starts with a null cursor and flags 0, so the adapter does no requerying of its own and
		// shows rows only after the loader delivers a cursor; "node" and "type" fill the two text
		// lines.
		adapter = new SimpleCursorAdapter (getActivity(),
				                           android.R.layout.simple_list_item_activated_2,
				                           null,
				                           new String[] { "node", "type" },
				                           new int[]    { android.R.id.text1, android.R.id.text2},
				                           0 );

		adapter.setViewBinder(new NodeRowBinder(this));

		setListAdapter(adapter);

		// Must run after preferences is assigned, because onCreateLoader reads "cbMode" from it.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		String whereStmt = "";

		// "_id" is required by the cursor adapter, and "host" and "port" are not displayed but are
		// read back in onListItemClick.
		String[] projection = new String[] {
				"_id", 
				"node",
				"host",
				"port",
				"type",
		};

        // USER_DEFINED rows match in both modes, so nodes the user typed in are always listed; for
        // example, cbMode false yields CLX, CC Cluster, DxNet, DX Spider, AR-Cluster and
        // USER_DEFINED rows.
        if (preferences.getBoolean("cbMode", false))
            whereStmt = "type=\"CB\" OR type=\"USER_DEFINED\"";
        else
            whereStmt = "type=\"CLX\" OR " +
                        "type=\"CC Cluster\" OR " +
				        "type=\"DxNet\" OR " +
				        "type=\"DX Spider\" OR " +
				        "type=\"AR-Cluster\" OR " +
	                    "type=\"USER_DEFINED\"";


        // No selection arguments are used because the filter is a literal string; rows are sorted
        // by node name.
        return new CursorLoader( getActivity(), Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"), projection, whereStmt, null, "node" );
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id)
    {
		l.setItemChecked(pos, true);
		Cursor nodeCurs = adapter.getCursor();
		
		if (pos <= nodeCurs.getCount()) 
			if (nodeCurs.moveToPosition(pos)) {
                // commit writes synchronously, so the values are on disk before the click returns.
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("clusterNode", nodeCurs.getString( nodeCurs.getColumnIndex("node") ));
                editor.putString("clusterHost", nodeCurs.getString( nodeCurs.getColumnIndex("host") ));
                editor.putString("clusterPort", nodeCurs.getString( nodeCurs.getColumnIndex("port") ));
                editor.commit();
            }
	}

	/**
	 * Callback that fires when installing cursor into cursor loader
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		setCursor(loader, (Cursor) data);
	}

	/**
	 * Invoked when concluding cursor loader
	 */
	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the adapter's reference so it never reads a cursor the loader is releasing.
		adapter.swapCursor(null);
	}
}
