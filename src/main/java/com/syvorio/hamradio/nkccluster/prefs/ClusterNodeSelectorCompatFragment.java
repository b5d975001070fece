package com.syvorio.hamradio.nkccluster.prefs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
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
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.content.CursorLoader;
import unnamed.NodePopulatorEvent;
import unnamed.NodePopulatorTask;

/**
 * ListFragment-based class for node selector activity.
 * Provides a cursor loader for the node list to the
 * NodeSelector activity.
 *
 */

public class ClusterNodeSelectorCompatFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {	


	// Static objects
	public static final Logger logger = LoggerFactory.getLogger(ClusterNodeSelectorCompatFragment.class);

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
		// moveToPosition returns false past the last row, so nothing is written then. Node, host
		// and port are stored together with commit(), which writes synchronously.
		if((position <= c.getCount()) && c.moveToPosition(position)) {
			SharedPreferences.Editor spe = prefs.edit();
			spe.putString("clusterNode", c.getString(c.getColumnIndex("node")));
			spe.putString("clusterHost", c.getString(c.getColumnIndex("host")));
			spe.putString("clusterPort", c.getString(c.getColumnIndex("port")));
			spe.commit();
			Toast.makeText(ClusterNodeSelectorCompatFragment.this.getActivity(),
					ClusterNodeSelectorCompatFragment.this.getString(R.string.cluster_node) + ": " +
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

	/***
	 * Callback to react when loader is reset. 
	 * Simply clear the adapter's cursor 
	 */

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/***
	 * Configure loader, create new adapter and do some 
	 * general setup stuff
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cursor starts as null, and rows arrive through onLoadFinished. The from and to
		// arrays pair up by index: node to row1, type to row2left, host to row2centre, port to
		// row2right.
		adapter = new SimpleCursorAdapter(
				getActivity(), 
				R.layout.node_details,
				null, 
				new String[] { "node", "type", "host", "port" }, 
				new int[] { R.id.row1, R.id.row2left, R.id.row2centre, R.id.row2right } , 
				0
				);


		// Index 0 is the theme background and index 1 the primary colour; black is the fallback
		// when the theme lacks either. The two-argument getColor exists only from API 23, hence
		// the version check.
		TypedArray array = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground, R.attr.colorPrimary });
		int backgroundColor = array.getColor(0, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? getResources().getColor(R.color.black, getActivity().getTheme()) : getResources().getColor(R.color.black));
		int highlightColor  = array.getColor(1, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? getResources().getColor(R.color.black, getActivity().getTheme()) : getResources().getColor(R.color.black));		
		// The TypedArray is recycled only after both colours have been read from it.
		array.recycle();

		// This runs for every bound column. Each view of the row whose node matches the saved
		// clusterNode gets the highlight colour, and every other row gets the background colour.
		// The saved value must equal the whole node name.
		// Returning false leaves the text binding to the adapter.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {				
				if (prefs.getString("clusterNode", "").equals(cursor.getString(cursor.getColumnIndex("node")))) {
					view.setBackgroundColor(highlightColor);
				} else {
					view.setBackgroundColor(backgroundColor);
				}
				return false;
			}
		});

		setListAdapter(adapter);

		// Prepare the loader.  Either re-connect with an existing one, or create a new one.
		getLoaderManager().initLoader(0, null, this);		

		// Single choice keeps only the tapped node checked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setTextFilterEnabled(true);

		// Notify the listener when the 'add' button is clicked
		ImageButton addButton = (ImageButton)getActivity().findViewById(R.id.icon_add);
		// The add button lives in the activity layout. Its clicks go to the activity through
		// listener, which onAttach sets.
		if(addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onUserDefinedNodeClick();
					}
				}
			});

		}

		/**
		 * Run node populator if user didn't run it for more than 
		 * 24 hours
		 */

		if((System.currentTimeMillis() - prefs.getLong("dxClusterListTimestamp", 0)) >= 86400000) {
			// 86400000 ms is 24 hours. A missing timestamp reads as 0, so the first run always
			// refreshes. A non-null savedInstanceState, for example after rotation, skips the
			// refresh.
			if(savedInstanceState == null) {
				logger.debug("executing node list populator");
				new NodePopulatorTask().execute(getActivity());
			}
		}
	}
	
	public interface ClusterNodeSelectorListener {
	    public void onUserDefinedNodeClick();
	}
 
	public ClusterNodeSelectorListener listener = null;
	
    	
   @Override
   public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ClusterNodeSelectorListener, or attaching fails with
		// ClassCastException.
		try {
			 listener = (ClusterNodeSelectorListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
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
			logger.debug("node populator Finished");
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			// Reloads the node list so freshly populated rows appear.
			getLoaderManager().restartLoader(0, null, this);
			break;
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		// Registering here pairs with unregistering in onDestroy. prefs must be set here, before
		// onActivityCreated and onCreateLoader read it.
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

		// CB mode shows CB and user-defined nodes and ignores goodOnly. Otherwise the type list is
		// wrapped in parentheses so the flags test covers every type: (type="CLX" OR ... OR
		// type="USER_DEFINED") AND flags != 0. Without the parentheses, AND would bind only to the
		// last type.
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
	public void onResume() {
		super.onResume();
		CheckBox goodNodesOnly = (CheckBox)getActivity().findViewById(R.id.node_selector_good_checkbox); 
		if(goodNodesOnly != null) {
			// Toggling restarts the loader, so onCreateLoader rebuilds the where clause with the
			// new goodOnly.
			goodNodesOnly.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					goodOnly = isChecked;
					getLoaderManager().restartLoader(0, null, ClusterNodeSelectorCompatFragment.this);
				}
			});
		} 

	}

}
