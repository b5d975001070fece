/*
 * Shows band and mode toggles, stored as boolean preferences named filter_ plus a view tag, above
 * a list of advanced filters read through a managed cursor from AdvancedFilters.filtersUri.
 * onResume matches each filter_ preference to the view tagged with its suffix, makes this activity
 * the view's touch listener, and colours the view green when it is enabled, or when it is a mode
 * and all modes are on, and grey otherwise. onTouch flips the preference when the finger lifts,
 * commits it and calls onResume to recolour. A list row's context menu opens AdvancedFilters or a
 * delete confirmation, and the vibrate checkbox reflects vibrateForAllSpots.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.AdvancedFilters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import unnamed.CancelFilterListener;
import unnamed.DeleteFilterListener;
import unnamed.FilterRowBinder;
import unnamed.OpenAdvancedFiltersTouchListener;
import unnamed.VibrateForAllSpotsListener;

/**
 * Shows the band and mode filter toggles together with the list of advanced
 * filters, which can be edited or deleted from the context menu.
 */

public class FilterPreferences extends ListActivity implements
		View.OnTouchListener {

	/**
	 * Database row id of the filter whose context menu was used last, set before the edit or
	 * delete action runs.
	 */
	public long contextItemId;
	public Cursor filtersCursor;
	public SharedPreferences preferences;
	SimpleCursorAdapter adapter;

	/**
	 * Maps a preference suffix to its toggle view, filled by onResume while needsViewLookup is
	 * set.
	 */
	private HashMap filterViews = new HashMap();
	/**
	 * Set by onResume when filterViews is empty; while it is set, onResume looks views up by tag.
	 */
	private boolean needsViewLookup = false;

	/*
	 * Edits or deletes the selected advanced filter
	 */

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For a cursor adapter the row id is the row's _id column value.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		contextItemId = info.id;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		switch (item.getItemId()) {
		case R.id.item_edit:
			// The row id travels as the filterDbId extra.
			startActivity(new Intent().setClass(this, AdvancedFilters.class)
					.putExtra("com.syvorio.hamradio.nkccluster.filterDbId", contextItemId));
			return true;
		case R.id.item_delete:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_filter);
			builder.setMessage(R.string.are_you_sure);
			builder.setPositiveButton(R.string.ok, new DeleteFilterListener(this));
			builder.setNegativeButton(R.string.cancel,
					new CancelFilterListener(this));
			alertDialog = builder.create();
			alertDialog.setOwnerActivity(this);
			alertDialog.show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filters);
		preferences = getSharedPreferences("NKCCluster.prefs",
				MODE_PRIVATE);
		// Highest _id first.
		filtersCursor = managedQuery(AdvancedFilters.filtersUri, new String[] {
				"_id", "band", "object", "criteria", "criteria_value",
				"alarm_type" }, null, null, "_id desc");
		// Four columns are bound to row views; alarm_type is queried but not mapped to a view
		// here.
		adapter = new SimpleCursorAdapter(this, R.layout.filters_item,
				filtersCursor, new String[] { "band", "object", "criteria",
						"criteria_value" }, new int[] { R.id.filters_item_band,
						R.id.filters_item_object, R.id.filters_item_criteria,
						R.id.filters_item_criteria_value });
		adapter.setViewBinder(new FilterRowBinder(this));
		LayoutInflater inflater = getLayoutInflater();
		// Header and footer are added before setListAdapter, as ListView requires on older
		// platform versions.
		getListView().addHeaderView(
				inflater.inflate(R.layout.filters_header,
						(ViewGroup) findViewById(R.id.filters_header_root)));
		getListView().addFooterView(
				inflater.inflate(R.layout.filters_footer,
						(ViewGroup) findViewById(R.id.filters_footer_root)));
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		TextView titleView = (TextView) findViewById(R.id.title_left);
		SpannableStringBuilder sb = new SpannableStringBuilder(
				this.getText(R.string.app_name)
						+ " "
						+ this.getText(R.string.filters));
		// Opaque white spans the whole title text.
		ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFFFFFF);
		sb.setSpan(fcs, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleView.setText(sb);
		CheckBox vibrateView = (CheckBox) findViewById(R.id.filters_checkbox_vibrate);
		// A missing key counts as off.
		vibrateView.setChecked(preferences.getBoolean("vibrateForAllSpots",
				false));
		vibrateView
				.setOnCheckedChangeListener(new VibrateForAllSpotsListener(this));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_delete_menu, menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopManagingCursor(filtersCursor);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (filterViews.size() == 0) {
			needsViewLookup = true;
		}
		Set<String> prefs = preferences.getAll().keySet();
		Iterator<String> i = prefs.iterator();
		while (i.hasNext()) {
			String key = i.next();
			// E.g. filter_X gives the tag X; keys without the prefix are skipped below.
			String prefKey = key.replace("filter_", "");
			if (key.startsWith("filter_")) {
				// Views missing from the layout are not stored, so they are looked up again on
				// later passes.
				if (needsViewLookup) {
					TextView v = (TextView) findViewById(R.id.filters_root)
							.findViewWithTag(prefKey);
					if (v != null) {
						v.setOnTouchListener(this);
						filterViews.put(prefKey, v);
					}
				}
				TextView v = (TextView) filterViews.get(prefKey);
				if (v != null) {
					// A missing key counts as enabled, and a mode is shown green while
					// filter_mode_all is on or missing, whatever the mode's own value.
					if (preferences.getBoolean(key, true)
							|| (key.startsWith("filter_mode") && preferences
									.getBoolean("filter_mode_all", true))) {
						v.setBackgroundResource(R.drawable.band_border_green);
					} else {
						v.setBackgroundResource(R.drawable.band_border_grey);
					}
				}
			}
		}

		// The add-filter view gets a new listener on every resume.
		View newFilterView = findViewById(R.id.add_advanced_filter);
		newFilterView.setOnTouchListener(new OpenAdvancedFiltersTouchListener(
				this));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/*
	 * Enables and disables filters by modifying their saved state
	 */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		String tag = (String) v.getTag();
		String prefKey = "filter_" + tag;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (tag != null) {
				SharedPreferences.Editor e = preferences.edit();
				// A mode without a stored key is written as true. The checks below still read the
				// committed state, where that key counts as false, so the toggle also stores true.
				if (prefKey.startsWith("filter_mode")
						&& !preferences.contains(prefKey)) {
					e.putBoolean(prefKey, true);
				}
				// An individual mode can be toggled only while filter_mode_all is off; a missing
				// filter_mode_all counts as on, as in onResume. Band keys and filter_mode_all
				// itself are always toggleable.
				if (!preferences.getBoolean("filter_mode_all", true)
						|| !prefKey.startsWith("filter_mode")
						|| prefKey.compareTo("filter_mode_all") == 0) {
					// Counts individual modes stored as true, leaving out filter_mode_all, so the
					// last enabled mode cannot be turned off.
					int enabledModeCount = 0;
					Iterator<String> i = preferences.getAll().keySet()
							.iterator();
					while (i.hasNext()) {
						String filterKey = i.next();
						if (filterKey.startsWith("filter_mode")
								&& filterKey.compareTo("filter_mode_all") != 0) {
							if (preferences.getBoolean(filterKey, false)) {
								enabledModeCount++;
							}
						}
					}
					// E.g. with only one mode on, touching that mode shows a toast and changes
					// nothing, since the editor is never committed.
					if (enabledModeCount == 1
							&& preferences.getBoolean(prefKey, false)
							&& prefKey.startsWith("filter_mode")
							&& prefKey.compareTo("filter_mode_all") != 0) {
						Toast.makeText(getApplicationContext(),
								R.string.at_least_one_filter, Toast.LENGTH_SHORT)
								.show();
						return true;
					}
					// Flips the committed value, with a missing key read as false; commit followed
					// by onResume recolours every toggle at once.
					if (preferences.getBoolean(prefKey, false)) {
						e.putBoolean(prefKey, false);
					} else {
						e.putBoolean(prefKey, true);
					}
					e.commit();
					onResume();
					return true;
				} else {
					// Touching an individual mode while all modes are on only shows a hint.
					Toast.makeText(getApplicationContext(),
							R.string.disable_all_modes, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
		// Every path returns true, so the touch event is always consumed.
		return true;
	}
}
