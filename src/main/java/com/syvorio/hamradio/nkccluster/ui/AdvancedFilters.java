/*
 * Edits one spot filter and saves it to the provider's filters table. A filter is a band, an
 * object code, a criteria code and a comma-separated value. onCreate fills the shared static name
 * and selection arrays for countries, CQ zones, ITU zones and continents. When a row id arrives as
 * an intent extra, onCreate also restores the spinners, the value field and the checked entries
 * from that row. The static getters expose these arrays, the prefix cursor and the value field to
 * the listener classes. onCreateDialog passes the same arrays to multi-choice dialogs, and the add
 * control inserts a new row or updates the given one.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

import unnamed.ContinentFilterListener;
import unnamed.CountryFilterListener;
import unnamed.CqZoneFilterListener;
import unnamed.FilterSpinnerListener;
import unnamed.ItuZoneFilterListener;

public class AdvancedFilters extends SherlockActivity implements View.OnTouchListener {
    /**
     * Content URI of the filters table, used both by the query that restores a filter and by the
     * insert or update that saves it.
     */
    public static Uri filtersUri  = Uri.withAppendedPath(ClusterProvider.contentUri, "filters");

    private Spinner bandSpinner;
    private Spinner objectSpinner;
    private Spinner criteriaSpinner;
    private TextView criteriaValueView;

    /**
     * Cursor over distinct prefix and country name pairs; it stays open for the static getter and
     * is closed in onDestroy.
     */
    private Cursor prefixCursor;
    /**
     * These arrays are static, so each onCreate rebuilds them and they are shared with the dialogs
     * and listener classes through the getters; each selected array is index-aligned with its
     * names array.
     */
    private static CharSequence[] countryNames;
    private static boolean[] countrySelected;
    private static CharSequence[] cqZoneNames;
    private static boolean[] cqZoneSelected;
    private static CharSequence[] ituZoneNames;
    private static boolean[] ituZoneSelected;
    private static CharSequence[] continentNames;
    private static boolean[] continentSelected;

    /**
     * Row id of the filter being edited; -1 means a new filter, so saving inserts instead of
     * updating.
     */
    private Long filterDbId = -1L;
    private Cursor filterCursor = null;

    public static Cursor getPrefixCursor (AdvancedFilters self) {
	return (self.prefixCursor);
    }

    public static boolean [] getCountrySelected () {
	return (countrySelected);
    }

    public static TextView getCriteriaValueView (AdvancedFilters self) {
	return (self.criteriaValueView);
    }

    public static CharSequence [] getCountryNames () {
	return (countryNames);
    }

    public static boolean [] getItuZoneSelected () {
	return (ituZoneSelected);
    }

    public static CharSequence [] getItuZoneNames () {
	return (ituZoneNames);
    }

    public static boolean [] getCqZoneSelected () {
	return (cqZoneSelected);
    }

    public static CharSequence [] getCqZoneNames () {
	return (cqZoneNames);
    }

    public static boolean [] getContinentSelected () {
	return (continentSelected);
    }

    public static CharSequence [] getContinentNames () {
	return (continentNames);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.filters_entry);

	Intent i = getIntent();

	bandSpinner = (Spinner) findViewById(R.id.adv_filters_band);
	objectSpinner = (Spinner) findViewById(R.id.adv_filters_object);
	criteriaSpinner = (Spinner) findViewById(R.id.adv_filters_criteria);
	criteriaValueView = (TextView) findViewById(R.id.adv_filters_criteria_value);
	findViewById(R.id.add_adv_filter).setOnTouchListener(this);
	findViewById(R.id.cancel_add_adv_filter).setOnTouchListener(this);

	// Column 0 is the primary prefix and column 1 the country name, which is also the sort column,
	// so the country dialog lists entries by country name.
	prefixCursor = getContentResolver().query(Uri.withAppendedPath(ClusterProvider.contentUri, "prefixes"), new String [] {"distinct prim_prefix", "country_name"}, null, null, "country_name");
	countryNames = new CharSequence [prefixCursor.getCount()];
	countrySelected = new boolean [prefixCursor.getCount()];
	int j = 0;
	while (prefixCursor.moveToNext()) {
	    // Entries read "<country> - <prefix>", and the restore code relies on this by matching the
	    // stored prefix as the " - " suffix; a null country name becomes the text "null" through
	    // String.valueOf.
	    countryNames[j] = new StringBuilder(String.valueOf(prefixCursor.getString(1))).append(" - ").append(prefixCursor.getString(0)).toString();
	    countrySelected[j] = false;
	    j++;
	}

	// CQ zones are labelled 1 to 40, so index k holds zone k+1, and stored values are compared
	// against these labels.
	cqZoneNames = new CharSequence [40];
	cqZoneSelected = new boolean [40];
	for (j = 0; j < 40; j++) {
	    cqZoneNames[j] = Integer.toString(j+1);
	    cqZoneSelected[j] = false;
	}

	// ITU zones are labelled 1 to 90 with the same index-plus-one rule.
	ituZoneNames = new CharSequence [90];
	ituZoneSelected = new boolean [90];
	for (j = 0; j < 90; j++) {
	    ituZoneNames[j] = Integer.toString(j+1);
	    ituZoneSelected[j] = false;
	}

	// The order of these six labels fixes each continent's index in continentSelected.
	continentNames = new CharSequence [] {getText(R.string.africa),
					      getText(R.string.asia),
					      getText(R.string.europe),
					      getText(R.string.north_america),
					      getText(R.string.south_america),
					      getText(R.string.oceania),};
	continentSelected = new boolean [continentNames.length];
	for (j = 0; j < continentNames.length; j++) {
	    continentSelected[j] = false;
	}

	// Without the id extra this is a new filter and the form keeps its defaults.
	if (!i.hasExtra("com.syvorio.hamradio.nkccluster.filterDbId"))
	    return;

	filterDbId = i.getLongExtra("com.syvorio.hamradio.nkccluster.filterDbId", -1L);

	if (filterDbId <= -1L)
	    return;

	// The id is concatenated into the selection, so it must be the numeric row id taken from the
	// extra.
	filterCursor = getContentResolver().query(filtersUri,
			      new String[] {"band", "object", "criteria", "criteria_value", "alarm_type"},
			      "_id=" + filterDbId, null, null);

	// If the id matches no row, or more than one, the spinners and the value field keep their
	// defaults.
	if (filterCursor.getCount() == 1) {
	    filterCursor.moveToFirst();
	    String [] criteriaValueStrings;

	    // The band is stored as the spinner's text, so the entry is found the same way.
	    for (j = 0; j < bandSpinner.getCount(); j++) {
		if (filterCursor.getString(filterCursor.getColumnIndex("band")).compareTo(bandSpinner.getItemAtPosition(j).toString()) == 0)
		    bandSpinner.setSelection(j);
	    }

	    // Object codes map to spinner labels: 100 is dx, 101 spotter, 102 dx or spotter; any other
	    // code leaves the spinner unchanged.
	    for (j = 0 ; j < objectSpinner.getCount(); j++) {
		switch (filterCursor.getInt(filterCursor.getColumnIndex("object"))) {
		case 100:
		    if (getText(R.string.dx).toString().compareTo(objectSpinner.getItemAtPosition(j).toString()) == 0)
			objectSpinner.setSelection(j);
		    break;
		case 101:
		    if (getText(R.string.spotter).toString().compareTo(objectSpinner.getItemAtPosition(j).toString()) == 0)
			objectSpinner.setSelection(j);
		    break;
		case 102:
		    if (getText(R.string.dx_or_spotter).toString().compareTo(objectSpinner.getItemAtPosition(j).toString()) == 0)
			objectSpinner.setSelection(j);
		    break;
		}
	    }

	    // The stored value is a comma-separated list, e.g. "3,14" for CQ zones, split into the
	    // strings matched below.
	    criteriaValueStrings = filterCursor.getString(filterCursor.getColumnIndex("criteria_value")).split(",");

	    // The marking loops sit inside the spinner loop, so they run once per spinner entry;
	    // setting a flag to true again changes nothing.
	    for (j = 0; j < criteriaSpinner.getCount(); j++) {
		switch (filterCursor.getInt(filterCursor.getColumnIndex("criteria"))) {
		case 103:
		    if (getText(R.string.from_country).toString().compareTo(criteriaSpinner.getItemAtPosition(j).toString()) == 0)
			criteriaSpinner.setSelection(j);
		    // A stored prefix marks every country entry that ends in " - " plus that prefix, e.g.
		    // entry "Name - P" matches the stored value "P".
		    for (int k = 0; k < countryNames.length; k++) {
			for (String storedValue : criteriaValueStrings) {
			    if (countryNames[k].toString().endsWith(" - " + storedValue)) {
				countrySelected[k] = true;
			    }
			}
		    }
		    break;
		case 106:
		    if (getText(R.string.in_cq_zone).toString().compareTo(criteriaSpinner.getItemAtPosition(j).toString()) == 0)
			criteriaSpinner.setSelection(j);

		    // Exact label match: with stored "3,14", cqZoneSelected[2] and cqZoneSelected[13]
		    // become true.
		    for (int k = 0; k < cqZoneNames.length; k++) {
			for (String storedValue : criteriaValueStrings) {
			    if (cqZoneNames[k].toString().compareTo(storedValue) == 0) {
				cqZoneSelected[k] = true;
			    }
			}
		    }
		    break;
		case 105:
		    if (getText(R.string.in_itu_zone).toString().compareTo(criteriaSpinner.getItemAtPosition(j).toString()) == 0)
			criteriaSpinner.setSelection(j);
		    for (int k = 0; k < ituZoneNames.length; k++) {
			for (String storedValue : criteriaValueStrings) {
			    if (ituZoneNames[k].toString().compareTo(storedValue) == 0) {
				ituZoneSelected[k] = true;
			    }
			}
		    }
		    break;
		case 104:
		    if (getText(R.string.on_continent).toString().compareTo(criteriaSpinner.getItemAtPosition(j).toString()) == 0)
			criteriaSpinner.setSelection(j);
		    for (int k = 0; k < continentNames.length; k++) {
			for (String storedValue : criteriaValueStrings) {
			    /* stored values are continent codes such as "AF" or "EU" */
			    if (storedValue.compareTo("AF") == 0 && continentNames[k].toString().compareTo(getText(R.string.africa).toString()) == 0) {
				continentSelected[k] = true;
			    } else if (storedValue.compareTo("AS") == 0 && continentNames[k].toString().compareTo(getText(R.string.asia).toString()) == 0) {
				continentSelected[k] = true;
			    } else if (storedValue.compareTo("EU") == 0 && continentNames[k].toString().compareTo(getText(R.string.europe).toString()) == 0) {
				continentSelected[k] = true;
			    } else if (storedValue.compareTo("NA") == 0 && continentNames[k].toString().compareTo(getText(R.string.north_america).toString()) == 0) {
				continentSelected[k] = true;
			    } else if (storedValue.compareTo("SA") == 0 && continentNames[k].toString().compareTo(getText(R.string.south_america).toString()) == 0) {
				continentSelected[k] = true;
			    } else if (storedValue.compareTo("OC") == 0 && continentNames[k].toString().compareTo(getText(R.string.oceania).toString()) == 0) {
				continentSelected[k] = true;
			    }
			}
		    }
		    break;
		}
	    }
	    // The raw comma-separated text is shown as it is stored, e.g. "AF,EU" for continents.
	    criteriaValueView.setText(filterCursor.getString(filterCursor.getColumnIndex("criteria_value")));
	}

	// Reached only after the query ran; both early returns above leave before filterCursor is
	// assigned.
	filterCursor.close();
    }

    /**
     * Dialog ids equal the criteria codes: 103 countries, 104 continents, 105 ITU zones, 106 CQ
     * zones. Each builder gets the shared static selection arrays, so checked states carry over
     * between showings. Any other id shows a toast and returns null.
     */
    @Override
    protected Dialog onCreateDialog (final int id) {
	Dialog dialog = null;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);

	switch (id) {
	case 103:
	    builder.setMultiChoiceItems(countryNames, countrySelected, new CountryFilterListener(this));
	    builder.setTitle(R.string.select_dxcc_countries);
	    builder.setPositiveButton(R.string.ok, null);
	    dialog = builder.create();
	    break;
	case 104:
	    builder.setMultiChoiceItems(continentNames, continentSelected, new ContinentFilterListener(this));
	    builder.setTitle(R.string.select_continents);
	    builder.setPositiveButton(R.string.ok, null);
	    dialog = builder.create();
	    break;
	case 105:
	    builder.setMultiChoiceItems(ituZoneNames, ituZoneSelected, new ItuZoneFilterListener(this));
	    builder.setTitle(R.string.select_itu_zones);
	    builder.setPositiveButton(R.string.ok, null);
	    dialog = builder.create();
	    break;
	case 106:
	    builder.setMultiChoiceItems(cqZoneNames, cqZoneSelected, new CqZoneFilterListener(this));
	    builder.setTitle(R.string.select_cq_zones);
	    builder.setPositiveButton(R.string.ok, null);
	    dialog = builder.create();
	    break;
	default:
	    Toast.makeText(this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
	}
	return (dialog);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// onCreate always assigns prefixCursor before this runs; the check avoids closing it a second
	// time.
	if (!prefixCursor.isClosed()) {
	    prefixCursor.close();
	}
    }

    @Override
    public void onStart() {
	super.onStart();
	// The criteria listener is attached on each start, after onCreate has already restored the
	// spinner's saved selection.
	criteriaSpinner.setOnItemSelectedListener(new FilterSpinnerListener(this));
    }

    @Override
    public boolean onTouch(View v, MotionEvent m) {
	// Only ACTION_DOWN acts; returning false lets the view's own touch handling continue.
	if (m.getAction() != MotionEvent.ACTION_DOWN) {
	    return (false);
	}

	switch (v.getId()) {
	case R.id.add_adv_filter:	
	    String newBandString = (String) bandSpinner.getSelectedItem();
	    newBandString.replace(" ", "_");

	    ContentValues newValues = new ContentValues();
	    newValues.put("band", newBandString);

	    // Object and criteria labels are turned back into the same codes the restore path reads;
	    // an unmatched label leaves that column out of the values.
	    String newObjectString = (String) objectSpinner.getSelectedItem();
	    if (newObjectString.compareTo((String) getText(R.string.dx)) == 0) {
		newValues.put("object", 100);
	    } else if (newObjectString.compareTo((String) getText(R.string.dx_or_spotter)) == 0) {
		newValues.put("object", 102);
	    } else if (newObjectString.compareTo((String) getText(R.string.spotter)) == 0) {
		newValues.put("object", 101);
	    }

	    String newCriteriaString = (String) criteriaSpinner.getSelectedItem();
	    if (newCriteriaString.compareTo((String) getText(R.string.from_country)) == 0) {
		newValues.put("criteria", 103);
	    } else if (newCriteriaString.compareTo((String) getText(R.string.in_cq_zone)) == 0) {
		newValues.put("criteria", 106);
	    } else if (newCriteriaString.compareTo((String) getText(R.string.in_itu_zone)) == 0) {
		newValues.put("criteria", 105);
	    } else if (newCriteriaString.compareTo((String) getText(R.string.on_continent)) == 0) {
		newValues.put("criteria", 104);
	    } else {
		Toast.makeText(this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
	    }

	    String newCriteriaValueString = criteriaValueView.getText().toString();
	    // An empty value saves nothing, but the activity still closes.
	    if (newCriteriaValueString.length() > 0) {
		newValues.put("criteria_value", newCriteriaValueString);
		// -1 means no row id was given, so a new row is inserted; otherwise the edited row is
		// updated by its id.
		if (filterDbId == -1L) {
		    getContentResolver().insert(filtersUri, newValues);
		} else {
		    getContentResolver().update(filtersUri, newValues, "_id=" + filterDbId, null);
		}
	    }
	    finish();
	    break;
	case R.id.cancel_add_adv_filter:
	    finish();
	    break;
	default:
	    break;
	}
	return (false);
    }
}
