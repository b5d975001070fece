/*
 * Shows the splash screen and prepares startup state that other classes read. onCreate opens the
 * preferences and database and flags an upgrade. It then starts or skips the information loaders,
 * shows the installed version, and opens the release-notes dialog when the stored notes version
 * differs. onStart posts the StartupPoller task to the static uiHandler one second later, unless
 * release notes were opened. onResume keeps showing the EULA dialog until onActivityResult stores
 * an acceptance time. Static getters and flags expose the per-activity objects and startup
 * decisions.
 */
package com.syvorio.hamradio.nkccluster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.TextView;

import unnamed.AlertDialogFragment;
import unnamed.CountryListLoader;
import unnamed.DatabaseHelper;
import unnamed.DxClusterLoader;
import unnamed.ReplyHandler;
import unnamed.StartupPoller;

/**
 * Class implementing application's splash-screen and initializer for the 
 * UI Handler object.
 */
public class ClusterClient extends FragmentActivity {
	// Runtime-wide objects
	private SharedPreferences prefs;
	private DatabaseHelper database;
	private DxClusterLoader dxInfoLoader;
	private CountryListLoader countryLoader;

	public static long[] retryDelays = {
		0, 500, 500, 500
	};

	String versionName;
	private boolean relnotesShown = false;
	public Runnable startupTask;

	// Static references made for singular tasks executed at startup
	public static boolean skipDxInfoUpdate = false;
	public static boolean skipCountryListUpdate = false;
	public static boolean upgradeDetected = false;

	public static final Handler uiHandler = new ReplyHandler();

	public static SharedPreferences getPrefs(ClusterClient activity) {
		return activity.prefs;
	}

	public static DatabaseHelper getDatabase(ClusterClient activity) {
		return activity.database;
	}

	public static CountryListLoader getCountryLoader(ClusterClient activity) {
		return activity.countryLoader;
	}

	/**
	 * This is the splash-screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		TextView version = (TextView) findViewById(R.id.app_version);

		prefs = this.getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
		database = new DatabaseHelper(this);

		// Detect upgraded application
		if(prefs.getString("lastRelnotesShown", "").compareTo("2.0") < 0) {
			upgradeDetected = true;
		}

		// Information files update loader should be executed only when necessary
		if(prefs.contains("dxclusterInfoVersion") && 
				(!prefs.getBoolean("automaticUpdate", true)) && (!upgradeDetected)) {
			skipDxInfoUpdate = true;
		} else {
			dxInfoLoader = new DxClusterLoader(this, null);
			dxInfoLoader.execute();
		}

		if(prefs.contains("countryListVersion") && 
				(!prefs.getBoolean("automaticUpdate", true)) && (!upgradeDetected)) {
			skipCountryListUpdate = true;
		} else {
			// The loader is only constructed here. When the update is skipped, countryLoader stays
			// null and getCountryLoader returns null.
			countryLoader = new CountryListLoader(this, null);
		}

		// Load application version information from package manager
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {};
		versionName = pinfo.versionName;

		// Show application version
		version.setText(getText(R.string.version).toString()+
				" "+versionName+" ");

		// Show release notes screen on the first run or upgrade
		if(prefs.getString("lastRelnotesShown", "").compareToIgnoreCase(versionName) != 0) {
			relnotesShown = true;
			showDialogFragment(R.string.relnotes);
		}

		// Save a handle to the startup task
		startupTask = new StartupPoller(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(dxInfoLoader != null) {
			dxInfoLoader.cancel(true);
		}
		// Drops a startup task still queued on the shared static handler, so it does not run after
		// this activity is destroyed.
		uiHandler.removeCallbacks(startupTask);
		database.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so the EULA dialog comes back each time until the acceptance
		// key has been written.
		if(prefs.contains("eulaAcceptedDate") != true) {
			showDialogFragment(R.string.eula_title);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(!relnotesShown) {
			// The task is scheduled on the uptime clock: if onStart runs at uptime 5000 ms, the
			// task runs at 6000 ms.
			uiHandler.postAtTime(startupTask, (SystemClock.uptimeMillis() + 1000));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public AlertDialogFragment showDialogFragment(int messageId)
	{
		// Returns null for a zero id, or when building or showing the dialog throws. Any earlier
		// fragment tagged "dialog" is removed in the same transaction, so the new dialog replaces
		// it.
		if(messageId != 0) {
			try {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction xact = fm.beginTransaction();
				Fragment dlg = getSupportFragmentManager().findFragmentByTag("dialog");
				if(dlg != null) {
					xact.remove(dlg);
				}
				xact.addToBackStack(null);

				AlertDialogFragment alert = AlertDialogFragment.newInstanceForTitle(messageId);
				alert.show(xact, "dialog");
				return alert;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// The request code is the EULA title string id. Cancelling ends the app's own process;
		// accepting stores the current epoch milliseconds as a decimal string, which stops
		// onResume from showing the EULA again.
		case R.string.eula_title:
			switch(resultCode) {
			case Activity.RESULT_CANCELED:
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case Activity.RESULT_OK:
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("eulaAcceptedDate", String.format("%d", System.currentTimeMillis()));
				ed.commit();
				break;
			}
			break;
		default:
			break;
		}
	}
}
