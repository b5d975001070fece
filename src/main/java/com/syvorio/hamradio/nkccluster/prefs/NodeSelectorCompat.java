package com.syvorio.hamradio.nkccluster.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.syvorio.hamradio.nkccluster.R;

/**
 * Helper activity that hosts the node selection fragment through the support
 * library.
 */

public class NodeSelectorCompat extends FragmentActivity implements ClusterNodeSelectorCompatFragment.ClusterNodeSelectorListener {
	
	SharedPreferences preferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cluster_spot_details_holder);

		preferences = getSharedPreferences("NKCCluster.prefs",
				MODE_PRIVATE);
		
		// The fragment reaches this activity as its listener when attached. Using replace keeps a
		// single fragment in the container.
		ClusterNodeSelectorCompatFragment newFragment = new ClusterNodeSelectorCompatFragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.main_spot_details, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	public void onUserDefinedNodeClick() {
		startActivity(new Intent().setClass(this, UserDefinedNode.class));
	}
}
