/*
 * Shows a grid of tagged band and mode toggles and keeps each toggle's state in shared preferences
 * as "filter_" plus the view tag, a missing value counting as on. onStart styles the inflated
 * views from those preferences. onTouch flips one preference, recolours the affected views,
 * commits, and tells the host activity which tag changed. The host must implement
 * OnBandSelectedListener, which onAttach checks. Single modes are locked while mode_all is on, and
 * the last enabled single mode cannot be turned off.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

import java.util.HashMap;
import java.util.Set;

public class BandSelectorFragment extends SherlockFragment implements View.OnTouchListener {

    private SharedPreferences prefs = null;
    /**
     * Maps each view tag to its TextView; styleViews fills it and onCreateView empties it when the
     * layout is inflated again.
     */
    private HashMap viewsByTag = new HashMap();

    private OnBandSelectedListener listener = null;

    /**
     * Reuses the fragment already registered under the tag "BandSelectorFragment", otherwise
     * creates a new one.
     */
    public static BandSelectorFragment getInstance(FragmentManager fm) {
	BandSelectorFragment bsf = (BandSelectorFragment) fm.findFragmentByTag("BandSelectorFragment");
	if (bsf == null) {
	    bsf = new BandSelectorFragment();
	}
	return (bsf);
    }

    /**
     * Walks the view tree depth first; a non-group fails the cast and falls through to the finally
     * block, so every view is checked for a String tag. Tagged TextViews get this touch listener
     * and a green border when enabled; mode tags are also green while mode_all is on.
     */
    public void styleViews(View v) {
	try {
	    ViewGroup vg = (ViewGroup) v;
	    for (int i = 0; i < vg.getChildCount(); i++) {
		styleViews(vg.getChildAt(i));
	    }
	} catch (ClassCastException e) {
	    /* not a ViewGroup; the view itself is styled below */
	} finally {
	    Object tag = v.getTag();
	    if (tag != null && tag instanceof String) {
		try {
		    ((TextView) v).setOnTouchListener(this);
		    viewsByTag.put((String) tag, (TextView) v);
		    if (prefs.getBoolean("filter_" + (String) tag, true)
			|| (((String) tag).startsWith("mode_")
			    && prefs.getBoolean("filter_mode_all", true))) {
			((TextView) v).setBackgroundResource(R.drawable.band_border_green);
		    } else {
			((TextView) v).setBackgroundResource(R.drawable.band_border_grey);
		    }
		} catch (ClassCastException e2) {
		}
	    }
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// prefs must be set before onStart calls styleViews, which reads it.
	if (prefs == null) {
	    prefs = getActivity().getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
	}
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);

	try {
	    listener = (OnBandSelectedListener) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString() + " must implement OnBandSelectedListener");
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
	// A fresh layout means fresh views, so old map entries would point at discarded views.
	View v = inflater.inflate(R.layout.band_grid, parent, false);	
	if (viewsByTag.size() > 0) {
	    viewsByTag.clear();
	}

	return (v);
    }

    @Override
    public void onStart() {
	super.onStart();
	styleViews(getView());
    }

    @Override
    public boolean onTouch(View v, MotionEvent m) {
	String tag = (String) v.getTag();
	String key = "filter_" + tag;

	if (m.getAction() == MotionEvent.ACTION_DOWN && tag != null) {
	    SharedPreferences.Editor editor = prefs.edit();

	    // A mode touched for the first time is recorded as on in the editor.
	    if (key.startsWith("filter_mode") && !prefs.contains(key)) {
		editor.putBoolean(key, true);
	    }
	    // While all modes are on (a missing pref counts as on, as drawn), single modes are locked
	    // and the user is asked to disable all modes first.
	    if (prefs.getBoolean("filter_mode_all", true) && key.startsWith("filter_mode") && key.compareTo("filter_mode_all") != 0) {
		((ClusterClientMainHD) getActivity()).showDialogFragment(R.string.disable_all_modes);
		return (true);
	    }
	    // Counts single modes stored as true, e.g. only filter_mode_x true gives 1; touching that
	    // mode then shows the dialog and keeps it on.
	    int numSelectedModes = 0;
	    Set<String> prefsKeys = prefs.getAll().keySet();
	    for (String k : prefsKeys) {
		if (k.startsWith("filter_mode") && k.compareTo("filter_mode_all") != 0 && prefs.getBoolean(k, false))
		    numSelectedModes++;
	    }
	    if (numSelectedModes == 1 && prefs.getBoolean(key, false) && key.startsWith("filter_mode") && key.compareTo("filter_mode_all") != 0) {
		((ClusterClientMainHD) getActivity()).showDialogFragment(R.string.at_least_one_filter);
		return (true);
	    }
				
	    TextView bandTextView = (TextView) viewsByTag.get(tag);
	    // A missing pref counts as enabled, as styleViews draws it.
	    if (prefs.getBoolean(key, true)) {
		editor.putBoolean(key, false);
		if (bandTextView != null) {
		    bandTextView.setBackgroundResource(R.drawable.band_border_grey);
		}
		// Turning mode_all off redraws each single mode from its own preference, where a missing
		// value now counts as off.
		if (tag.compareTo("mode_all") == 0) {
		    Set<String> tags = viewsByTag.keySet();
		    for (String k : tags) {
			if (k.startsWith("mode_") && k.compareTo("mode_all") != 0) {
			    if (prefs.getBoolean("filter_" + k, false)) {
				((TextView) viewsByTag.get(k)).setBackgroundResource(R.drawable.band_border_green);
			    } else {
				((TextView) viewsByTag.get(k)).setBackgroundResource(R.drawable.band_border_grey);
			    }
			}
		    }
		}
	    } else {
		editor.putBoolean(key, true);
		if (bandTextView != null) {
		    bandTextView.setBackgroundResource(R.drawable.band_border_green);
		}
		// Turning mode_all on shows every mode view green, mode_all included.
		if (tag.compareTo("mode_all") == 0) {
		    Set<String> tags = viewsByTag.keySet();
		    for (String k : tags) {
			if (k.startsWith("mode_")) {
			    ((TextView) viewsByTag.get(k)).setBackgroundResource(R.drawable.band_border_green);
			}
		    }
		}
	    }
	    // Committed before the listener is notified, so the listener sees the new value.
	    editor.commit();

	    listener.onBandSelected(tag);
	}
	return (true);
    }

    public interface OnBandSelectedListener {
	public void onBandSelected(String band);
    }
}
