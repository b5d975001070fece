package com.syvorio.hamradio.nkccluster.resolver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import unnamed.AlertDialogFragment;
import unnamed.CallsignInfo;
import unnamed.HamQthLookupTask;

/**
 * This non-UI fragment allows the results from the long-running (and potentially repeatable) HamQTH task 
 * to be retained beyond application lifecycle shifts (e.g. screen orientation changes)
 */
public class HamQTHWorkerFragment extends Fragment {
	/**
	 * Static, so the session id outlives any one fragment instance and is shared by every instance
	 * in the process.
	 */
	public static String sessionId = null;
	public static String appName = null;
	private SharedPreferences prefs;
	private OnResolvedCallSignListener listener;
	
	public static interface OnResolvedCallSignListener {
		public void onResolvedCallSign(CallsignInfo result);
	}
	
	
	public synchronized String getSessionId() {
		return HamQTHWorkerFragment.sessionId;
	}
	public synchronized void setSessionId(String sessionId) {
		HamQTHWorkerFragment.sessionId = sessionId;
	}

	/*
	 * This fragment is being slightly abused in that the refresh and retrieval functions for the data it's retaining live here... 
	 */
	
	public void resolveCallSign(String callsign) {
		// Without a session, the literal "session_id" is queued as a lookup ahead of the callsign
		// itself.
		if (this.getSessionId() == null) {
			new HamQthLookupTask(this).execute("session_id");
			new HamQthLookupTask(this).execute(callsign);
		}
		if (this.getSessionId() != null) {
			new HamQthLookupTask(this).execute(callsign);
		}
	}
	

	
	public void showResultDialog(String resultText) {
	    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    // All dialogs share the tag "dialog", so an earlier one is removed first and only one
	    // shows at a time. The back stack entry lets Back dismiss it.
	    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    DialogFragment newFragment = AlertDialogFragment.newInstanceForText(resultText);
	    newFragment.show(ft, "dialog");
	}
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same preferences file that GPSLocator writes to.
        prefs = activity.getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
        appName = prefs.getString("app_name", "");
        
	    // This makes sure that the container activity has implemented
        // the interface our fragment refers to
        try {
            // The host activity must implement the callback interface. Attaching to any other
            // activity fails at once rather than on the first result.
            listener = (OnResolvedCallSignListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    			+ " must implement OnResolvedCallSignListener");
        }
        
		// Starts fetching a session as soon as the fragment attaches. After a configuration change
		// the static id is usually already set, so no new request is made.
		if (this.getSessionId() == null) {
			new HamQthLookupTask(HamQTHWorkerFragment.this).execute("session_id");
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes 
    	this.setRetainInstance(true);
    }
	
	/**
	 * Always use this instead of the constructor so only one worker exists under the tag. commit()
	 * runs later, so until it does a second call will not find this instance.
	 */
	public static HamQTHWorkerFragment findOrCreate(FragmentManager fm) {
		HamQTHWorkerFragment f = (HamQTHWorkerFragment) fm.findFragmentByTag("HamQTHWorkerFragment");
		if (f == null) {
			f = new HamQTHWorkerFragment();
			fm.beginTransaction().add(f, "HamQTHWorkerFragment").commit();
		}
		
		return f;
	}
	
	/**
	 * Both getters return null until onAttach has run.
	 */
	public static SharedPreferences getPrefs(HamQTHWorkerFragment worker) {
		return worker.prefs;
	}
	
	public static OnResolvedCallSignListener getListener(HamQTHWorkerFragment worker) {
		return worker.listener;
	}
}
