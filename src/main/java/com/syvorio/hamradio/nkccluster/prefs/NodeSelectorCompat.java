package com.syvorio.hamradio.nkccluster.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.syvorio.hamradio.nkccluster.R;

import unnamed.NodeListFragment;

/**
 * Helper activity that hosts the node selection fragment through the support
 * library.
 */

public class NodeSelectorCompat extends FragmentActivity {
	
	SharedPreferences preferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cluster_spot_details_holder);

		preferences = getSharedPreferences("NKCCluster.prefs",
				MODE_PRIVATE);
		
		// The fragment receives this activity at construction. Using replace keeps a single
		// fragment in the container.
		NodeListFragment newFragment = new NodeListFragment(this);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.main_spot_details, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
}
