package com.syvorio.hamradio.nkccluster.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.NodePopulatorEvent;
import unnamed.NodePopulatorTask;

/**
 * ListFragment-based class for node selector activity.
 * Provides a cursor loader for the node list to the
 * NodeSelector activity.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ClusterNodeSelectorFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {	


	// Static objects
	public static final Logger logger = LoggerFactory.getLogger(ClusterNodeSelectorFragment.class);

	// Configuration
	public SimpleCursorAdapter adapter = null;
	public SharedPreferences prefs = null;
	public ProgressDialog progressDialog = null;

	public boolean goodOnly = true;

	/**
	 * Handle selecting an item in the node list
	 */

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {	

		l.setItemChecked(position, true);
		Cursor c = adapter.getCursor(); 
		// moveToPosition returns false past the last row, so nothing is written then. The three
		// keys are written together with commit(), which is synchronous.
		if((position <= c.getCount()) && c.moveToPosition(position)) {
			SharedPreferences.Editor spe = prefs.edit();
			spe.putString("clusterNode", c.getString(c.getColumnIndex("node")));
			spe.putString("clusterHost", c.getString(c.getColumnIndex("host")));
			spe.putString("clusterPort", c.getString(c.getColumnIndex("port")));
			spe.commit();
			Toast.makeText(ClusterNodeSelectorFragment.this.getActivity(),
					ClusterNodeSelectorFragment.this.getString(R.string.cluster_node) + ": " +
							c.getString(c.getColumnIndex("node")), Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * Callback to invoke when provider returned data.  
	 * Simply swap cursor in adapter
	 */

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {	
		adapter.swapCursor(data);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cursor starts as null until onLoadFinished swaps one in. Columns map by index: node
		// to row1, type to row2left, host to row2centre, port to row2right.
		adapter = new SimpleCursorAdapter(
				getActivity(), 
				R.layout.node_details,
				null, 
				new String[] { "node", "type", "host", "port" }, 
				new int[] { R.id.row1, R.id.row2left, R.id.row2centre, R.id.row2right } , 
				0);

		// This acts only on the node column. When the node equals the saved clusterNode, that row is
		// checked in the list.
		// Returning false still lets the adapter bind the text.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (column ==  cursor.getColumnIndex("node")) {											
					if (prefs.getString("clusterNode", "").equals(cursor.getString(cursor.getColumnIndex("node")))) {
						getListView().setItemChecked(cursor.getPosition(), true);
					}
				}

				return false;
			}

		});

		setListAdapter(adapter);

		// Prepare the loader.  Either re-connect with an existing one, or create a new one.
		getLoaderManager().initLoader(0, null, this);

		// Single choice keeps only one node checked at a time.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		/**
		 * Run node populator if user didn't run it for more than 
		 * 24 hours
		 */

		if((System.currentTimeMillis() - prefs.getLong("dxClusterListTimestamp", 0)) >= 86400000) {
			// 86400000 ms is 24 hours, and a missing timestamp reads as 0, so the first run always
			// refreshes. Recreation with saved state, for example after rotation, skips it.
			if(savedInstanceState == null) {
				logger.debug("executing node list populator");
				new NodePopulatorTask().execute(getActivity());
			}
		}
	}


	/** 
	 * Event bus subscriber, receives and process messages
	 * sent by NodePopulator background task
	 * 
	 * @param pe populator event
	 */

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NodePopulatorEvent pe) {
		switch(pe.getStatus()) {

		case STARTED:
			logger.debug("node populator started");
			// The dialog is created only once, even if STARTED arrives again.
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getText(R.string.populating_node_list));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}		
			break;

		case PROGRESS_UPDATE:
			if(progressDialog != null) {
				progressDialog.setProgress(pe.getProgress());
			}
			break;

		case FINISHED:
			logger.debug("node populator finished");
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			// Reloads the list so newly populated nodes appear.
			getLoaderManager().restartLoader(0, null, this);
			break;
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		// Registering here pairs with unregistering in onDestroy. prefs must be set here, before
		// onActivityCreated and onCreateLoader use it.
		EventBus.getDefault().register(this);		
		prefs = getActivity().getSharedPreferences("NKCCluster.prefs", Activity.MODE_PRIVATE);		
	}

	/** 
	 * Function is called when loader manager is being initializing also is 
	 * being restarted 
	 */

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logger.debug("onCreateLoader");

		StringBuilder whereClause;
		final String sortOrder = "node";

		boolean cbMode = prefs.getBoolean("cbMode", false);
		whereClause = new StringBuilder("type=\"CLX\" OR type=\"CC Cluster\" OR type=\"DxNet\" OR type=\"DX Spider\" OR type=\"AR-Cluster\" OR type=\"USER_DEFINED\"");

		// CB mode ignores goodOnly. Otherwise the parentheses make the flags test cover every
		// type: (type="CLX" OR ... ) AND flags != 0.
		if(cbMode) {
			whereClause = new StringBuilder("type=\"CB\" OR type=\"USER_DEFINED\"");
		} else {
			// default cluster lists only
			if(goodOnly) {
				whereClause.insert(0, "(").append(") AND flags != 0");
			}
		}

		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"), 
				new String[] { "_id", "node", "host", "port", "type" },
				whereClause.toString(),
				null,
				sortOrder
				);	

		return cursorLoader;
	}

	/**
	 * Function will create a new fragment view
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {				
		return inflater.inflate(R.layout.node_selector, container, false);
	}

	/**
	 * Do some cleanup on destroy
	 */

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		CheckBox goodNodesOnly = (CheckBox)getActivity().findViewById(R.id.node_selector_good_checkbox); 
		if(goodNodesOnly != null) {
			// A toggle restarts the loader so the where clause is rebuilt with the new goodOnly.
			goodNodesOnly.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					goodOnly = isChecked;
					getLoaderManager().restartLoader(0, null, ClusterNodeSelectorFragment.this);
				}
			});
		} 

		/**
		 * Handle 'add' button clicks
		 */

		ImageButton addButton = (ImageButton)getActivity().findViewById(R.id.icon_add);
		// Opens the user-defined node editor; 8 is the request code that comes back with its
		// result.
		if(addButton != null) {			
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {			
					startActivityForResult(
							new Intent().setClass(ClusterNodeSelectorFragment.this.getActivity(), UserDefinedNode.class),
							8);
				}
			});
		}

	}

}
