/*
 * Hosts a SpotDetailsFragment for a single spot named by a database id in the launching intent.
 * The id is turned into a content URI under the provider's "spots" path and handed to the fragment
 * as its "spotUri" argument. Resolved call-sign callbacks received by this activity are forwarded
 * to that same fragment.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment.OnResolvedCallSignListener;

import unnamed.CallsignInfo;
import unnamed.SpotDetailsFragment;

public class SpotDetails extends FragmentActivity implements OnResolvedCallSignListener
{
	SpotDetailsFragment detailsFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cluster_spot_details_holder);
		// Defaults to 0 when the extra is missing, so the URI then ends in "/0".
		long spotDbId = getIntent().getLongExtra("com.syvorio.hamradio.nkccluster.spotDbId", 0);

		Bundle args = new Bundle();
		// For example, id 42 gives "<contentUri>/spots/42".
		Uri spotUri = Uri.withAppendedPath(Uri.withAppendedPath(ClusterProvider.contentUri, "spots"), Long.toString(spotDbId));
		args.putString("spotUri", spotUri.toString());
        detailsFragment = new SpotDetailsFragment();
        detailsFragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.main_spot_details, detailsFragment, "SpotDetailsFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/**
	 * Forwards only once onCreate has created the fragment; otherwise the result is dropped.
	 */
	@Override
	public void onResolvedCallSign(CallsignInfo callsignInfo)
	{
		if (detailsFragment != null)
		{
			detailsFragment.showSpotInfo(callsignInfo);
		}		
	}
}
