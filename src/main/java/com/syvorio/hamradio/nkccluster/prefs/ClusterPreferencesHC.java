package com.syvorio.hamradio.nkccluster.prefs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

import java.util.List;

/**
 * Header-based preference screen; the headers are read from preference_headers.
 */
@SuppressLint("NewApi")
public class ClusterPreferencesHC extends PreferenceActivity
{
	/**
	 * Static so it can be read without the activity instance; null until onCreate runs.
	 */
	public static SharedPreferences preferences = null;
    /**
     * Set by the helper fragment just before it shows the screen-saver warning.
     */
    public ClusterPreferencesHC$ClusterPreferencesHelperFragment helperFragment = null;
	
	public void setHelperFragment(ClusterPreferencesHC$ClusterPreferencesHelperFragment frag)
	{
		helperFragment = frag;
	}

    @SuppressLint("NewApi")
	@Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }		

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The title bar is removed only below Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		    requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = getSharedPreferences("NKCCluster.prefs", MODE_PRIVATE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items.
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button	        	
	        	Intent intent = new Intent(this, ClusterClientMainHD.class);
	            // Starts the main screen and finishes this one instead of returning through the
	            // back stack.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
	            finish();
	            return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
}
