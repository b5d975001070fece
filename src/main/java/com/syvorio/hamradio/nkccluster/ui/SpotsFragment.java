/*
 * Lists cluster spots from the content provider, filtered by band and mode preferences and by rows
 * of advanced filters. Loading happens in two steps. The filters loader reads the filter rows, and
 * handleLoadResult turns them into an SQL clause. It then restarts the spots loader with that
 * clause, and onCreateLoader joins it to a band clause built from preferences and the static
 * bandLimits map. bandLimits is parsed once from the bands XML in onActivityCreated, which also
 * seeds default filter preferences. A click either opens SpotDetails or notifies the host activity
 * when a details pane is visible.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

import java.text.NumberFormat;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import unnamed.ImageLoader;
import unnamed.SpotCursorAdapter;

public class SpotsFragment extends SherlockListFragment implements LoaderCallbacks
{
	public interface OnSpotSelectedListener
	{
		void onSpotSelected(Uri spotUri);
	}

	// Returns the existing fragment instance, or a new one if none is registered yet.
	public static SpotsFragment findInstance(FragmentManager fm)
	{
		// The new instance isn't added to the manager here, so later lookups find it only if the
		// caller adds it under the tag "SpotsFragment".
		return fm.findFragmentByTag("SpotsFragment") != null ?
			 (SpotsFragment) fm.findFragmentByTag("SpotsFragment") : new SpotsFragment();
	}
	
	/**
	 * Set in onAttach by casting the host activity, so the host has to implement
	 * OnSpotSelectedListener.
	 */
	private OnSpotSelectedListener spotSelectedListener = null;
	private SpotCursorAdapter spotAdapter = null;
	/**
	 * Looked up in the activity's layout; whether it exists and is visible decides between
	 * single-pane and multi-pane behaviour on a click.
	 */
	private View detailsView = null;
	private LayoutInflater inflater = null;
	private SharedPreferences prefs = null;
	/**
	 * Keyed by band name (e.g. "20m") or by band plus lowercased mode (e.g. "20m_cw"). Each value
	 * maps the element's other XML attributes, such as "start" and "end", to their string values.
	 * It is static, so it is built once and shared by all instances.
	 */
	private static HashMap bandLimits = null;
	private ImageLoader imageLoader = null;
	/**
	 * Configured in onAttach with exactly one fraction digit, at most 9 integer digits and no
	 * grouping, so 14025 formats as "14025.0" (the decimal separator depends on the default
	 * locale).
	 */
	private NumberFormat frequencyFormat = NumberFormat.getInstance();
	/**
	 * -1 means no row is checked. Being static, it outlives the fragment instance, and it is also
	 * saved and restored through instance state.
	 */
	private static long checkedId = -1;
	private int darkBlueColor;
	private int lightGrayColor;

	// Static accessors for the fragment's state
	public static LayoutInflater getInflater(SpotsFragment sf) { return sf.inflater; }
	public static long getCheckedId() { return checkedId; }
	public static SpotCursorAdapter getAdapter(SpotsFragment sf) { return sf.spotAdapter; }
	public static NumberFormat getFrequencyFormat(SpotsFragment sf) { return sf.frequencyFormat; }
	public static int getDarkBlueColor(SpotsFragment sf) { return sf.darkBlueColor; }
	public static int getLightGrayColor(SpotsFragment sf) { return sf.lightGrayColor; }
	public static ImageLoader getImageLoader(SpotsFragment sf) { return sf.imageLoader; }

	public void reloadSpots()
	{
		// Restarts the filters loader rather than the spots loader. The spots reload follows from
		// handleLoadResult, so the advanced filters are re-read each time.
		getLoaderManager().restartLoader(LOADER_GET_FILTERS, null, this);	
	}

	public void handleLoadResult(Loader loader, Cursor res)
	{
		switch (loader.getId())
		{
			case LOADER_GET_SPOTS:
		    	spotAdapter.swapCursor(res);
				// Shows the list with animation only when the fragment is resumed.
				if (isResumed())
		         setListShown(true);
		     	 else
				     setListShownNoAnimation(true);
				break;
			case LOADER_GET_FILTERS:
				StringBuilder advancedFiltersSQL = new StringBuilder("");
				// With no filter rows the clause stays empty. Otherwise each row is read by column
				// index in the order of the filters projection: 2 is the object, 3 the criteria
				// and 4 the comma-separated value.
				if (res.getCount() > 0)
				{
					res.moveToFirst();
					advancedFiltersSQL.append(" AND (");
					do
					{
						StringBuilder filtersList = new StringBuilder("");
						StringBuilder dxccZonesSQL = new StringBuilder("SELECT _id FROM prefixes WHERE ");
						switch (res.getInt(3))	// criteria type
						{
							// Each value becomes an equality test joined by OR. Prefixes and
							// continents are quoted strings, while ITU and CQ zones are bare
							// numbers.
							case 103:	// primary prefixes
							{
								// 'value' contains comma-separated list of IDs
								String[] ids = res.getString(4).split(",");
								for (String id : ids)
								{
									dxccZonesSQL.append("prim_prefix=\"" + id + "\" OR ");
								}
								break;
							}
							case 104:	// continents
							{
								String[] conts = res.getString(4).split(",");
								for (String cont : conts)
								{
									dxccZonesSQL.append("continent=\"" + cont + "\" OR ");
								}
								break;
							}
							case 105:	// ITU zones
							{
								String[] ids = res.getString(4).split(",");
								for (String id : ids)
								{
									dxccZonesSQL.append("itu_zone="  + id + " OR ");
								}
								break;
							}
							case 106:	// CQ zones
							{
								String[] ids = res.getString(4).split(",");
								for (String id : ids)
								{
									dxccZonesSQL.append("cq_zone="  + id + " OR ");
								}
								break;
							}
						}
						// Drops the trailing " OR ", which is 4 characters. For example, criteria
						// 104 with "EU,AS" gives: SELECT _id FROM prefixes WHERE continent="EU" OR
						// continent="AS".
						dxccZonesSQL.delete(dxccZonesSQL.length()-4, dxccZonesSQL.length());
						
						// The object type chooses which country-id column, or both joined by OR,
						// is tested against the prefix subquery.
						switch (res.getInt(2))	// filtered object
						{
							case 100:	// DX station
								filtersList.append("dx_cty_id IN (").append(dxccZonesSQL).append(")");
								break;
							case 101:	// spotter
								filtersList.append("spotter_cty_id IN (").append(dxccZonesSQL).append(")");
								break;
							case 102:	// both
								filtersList.append("dx_cty_id IN (").append(dxccZonesSQL).append(") OR ").append("spotter_cty_id IN (").append(dxccZonesSQL).append(")");
								break;
						}
						advancedFiltersSQL.append(filtersList).append(" OR ");
					} while (res.moveToNext());
					// Rows are joined by OR, the last " OR " is removed and the group is closed.
					// For example, one row with object 100, criteria 104 and value "EU" yields:
					// AND (dx_cty_id IN (SELECT _id FROM prefixes WHERE continent="EU")).
					advancedFiltersSQL.delete(advancedFiltersSQL.length()-4, advancedFiltersSQL.length());
					advancedFiltersSQL.append(")");
				}
				Bundle args = new Bundle();
				args.putString("advancedFiltersSQL", advancedFiltersSQL.toString());
		    	// The clause travels in the loader args, which onCreateLoader reads when building
		    	// the spots query.
		    	getLoaderManager().restartLoader(LOADER_GET_SPOTS, args, this);	
				break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Requires the host activity to be a ClusterClientMainHD.
		imageLoader = ((ClusterClientMainHD)getActivity()).getImageLoader();		
		if (prefs == null) prefs = getActivity().getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
		
		// Cache band filter ranges
		if (bandLimits == null)
		{
			String band = null, mode = null;
			bandLimits = new HashMap();
			XmlResourceParser p = getActivity().getResources().getXml(R.xml.bands);
			SharedPreferences.Editor editor = prefs.edit();

			try
			{
				// On a band tag, the "name" attribute sets the current band. On a mode tag, it
				// sets the current mode and seeds filter_mode_<mode> as false if absent. All other
				// attributes go into band_params. A band tag has no mode (cleared at each band's
				// end tag), so it is stored under its name and seeds filter_<band> as true. A mode
				// tag inside a band is stored as band_mode. For example, a band named "20m"
				// holding a mode named "cw" yields the keys "20m" and "20m_cw".
				int event_type = p.getEventType();
				String tag_name;
				while (event_type != XmlPullParser.END_DOCUMENT)
				{
					// getName is null for non-tag events, but the name is only used in the tag
					// cases.
					tag_name = p.getName(); 
					switch (event_type)
					{
							case XmlPullParser.START_TAG:
							{
								AttributeSet as = Xml.asAttributeSet(p);
					  	        int attribs_count = as.getAttributeCount();
					  	        HashMap band_params = new HashMap();
					  	        for (int i = 0; i < attribs_count; i += 1)
								{
					  	        	if (as.getAttributeName(i).compareToIgnoreCase("name") == 0)
					  	        	{							  	        		
					  	        		if (tag_name.compareToIgnoreCase("band") == 0)
					  	        			band = as.getAttributeValue(i);
					  	        		else if (tag_name.compareToIgnoreCase("mode") == 0)
					  	        		{
					  	        			mode = as.getAttributeValue(i);
					  	        			if (prefs.contains("filter_mode_" + mode) == false) editor.putBoolean("filter_mode_" + mode, false);
					  	        		}
					  	        	}
									else
									{
										band_params.put(as.getAttributeName(i), as.getAttributeValue(i));
									}
								}
								if ((tag_name.compareToIgnoreCase("band") == 0) || (tag_name.compareToIgnoreCase("mode") == 0))
			  	        		{
					  	        	if (mode != null)
					  	        	{
					  	        		bandLimits.put(band + "_" + mode.toLowerCase(), band_params);
					  	        	}
					  	        	else
					  	        	{
						  	        	bandLimits.put(band, band_params);
						  	        	if (prefs.contains("filter_" + band) == false) editor.putBoolean("filter_" + band, true);
					  	        	}
			  	        		}

							}
							break;
							
							case XmlPullParser.END_TAG:
							{
								if (tag_name.compareToIgnoreCase("band") == 0)
								{
		  	        				band = null;
		  	        				mode = null;
								}
							}
							break;
					}
					event_type = p.next();
				}
			}
			catch (Exception e) {}
			p.close();
			
			// These puts come after the loop in the same uncommitted editor, so for modes named
			// all, cw, ssb or data they override any false default seeded above. Those four
			// therefore start enabled, while other new modes start disabled.
			if (prefs.contains("filter_mode_all") == false) editor.putBoolean("filter_mode_all", true);
			if (prefs.contains("filter_mode_cw") == false) editor.putBoolean("filter_mode_cw", true);
			if (prefs.contains("filter_mode_ssb") == false) editor.putBoolean("filter_mode_ssb", true);
			if (prefs.contains("filter_mode_data") == false) editor.putBoolean("filter_mode_data", true);
			editor.commit();
		}
		
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("currentlyCheckedId"))
			{
				// Restores the checked row id across recreation.
				checkedId = savedInstanceState.getLong("currentlyCheckedId");
			}
		}

		// Starts with no cursor; the spots loader supplies one in handleLoadResult. Each listed
		// column fills the view id at the same position.
		spotAdapter = new SpotCursorAdapter(this, getActivity(), R.layout.cluster_spot, null, new String[]{"_id", "dx", "frequency", "time", "spotter", "comment", "dx_cty_id"}, new int[]{R.id.id, R.id.dx, R.id.frequency, R.id.date_time, R.id.spotter, R.id.comment, R.id.dx_country_id}, 0);
		setListAdapter(spotAdapter);
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getListView().setFooterDividersEnabled(true);

		// At first the spots loader runs without args, so no advanced filters apply until the
		// filters result arrives and restarts it with the clause. initLoader reuses existing
		// loaders after a configuration change.
		getLoaderManager().initLoader(LOADER_GET_FILTERS, null, this);
		getLoaderManager().initLoader(LOADER_GET_SPOTS, null, this);
		detailsView = getActivity().findViewById(R.id.main_spot_details);
	}
	
	/**
	 * Loader ids passed to the LoaderManager and switched on in onCreateLoader and
	 * handleLoadResult.
	 */
	public static final int LOADER_GET_FILTERS = 3;
	public static final int LOADER_GET_SPOTS = 1;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			spotSelectedListener = (OnSpotSelectedListener)activity;
		}
        catch (ClassCastException e)
		{
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Frequencies print with exactly one decimal and no thousands separators.
		frequencyFormat.setMaximumFractionDigits(1);
		frequencyFormat.setMinimumFractionDigits(1);
		frequencyFormat.setMaximumIntegerDigits(9);
		frequencyFormat.setGroupingUsed(false);		
		darkBlueColor = getResources().getColor(R.color.dark_blue);
		lightGrayColor = getResources().getColor(R.color.very_light_gray);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Loader onCreateLoader(int loaderId, Bundle args)
	{
		// Either this or onActivityCreated may run first, so both initialize prefs lazily.
		if (prefs == null) prefs = getActivity().getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);

		Loader loader = null;
		
		switch (loaderId)
		{
			case LOADER_GET_FILTERS:
			{
				// Newest filters first. handleLoadResult depends on this projection's column
				// order.
				loader = new CursorLoader(getActivity(), AdvancedFilters.filtersUri, new String[]{"_id", "band", "object", "criteria", "criteria_value"}, null, null, "_id desc");
				break;
			}
			case LOADER_GET_SPOTS:
				StringBuilder bandsSQL = new StringBuilder("(");
				// The "cbMode" preference restricts the query to the "11m" range alone.
				if (!prefs.getBoolean("cbMode", false))			// not in 11m
				{
					// Add filters for all selected bands to the SQL query
					Object[] bands = prefs.getAll().keySet().toArray();
					for (Object band : bands)	// iterate over bands in preferences
					{
						String band_str = ((String)band).replace("filter_", "");
						// Only keys that start with "filter_", are not mode keys and are enabled
						// count as bands; the "filter_" prefix is removed to get the bandLimits
						// key.
						if (((String)band).startsWith("filter_") && (prefs.getBoolean((String)band, true) == true) && !((String)band).startsWith("filter_mode"))
						{
							// Append filters for all modes (and frequencies) within this frequency range
							if (prefs.getBoolean("filter_mode_all", false))
					        	bandsSQL.append("(frequency >= " + (String)((HashMap)bandLimits.get(band_str)).get("start") + " AND frequency <= " + (String)((HashMap)bandLimits.get(band_str)).get("end") + ") OR ");
					        else
					        {
					        	// Append ranges correspondent to this mode and the segment of frequency it is allowed at
					    		Object[] modes = prefs.getAll().keySet().toArray();
					    		for (Object mode : modes)	// iterate over preferences for modes
					    		{
					    			if ((((String)mode).contentEquals("filter_mode_all") == false) && ((String)mode).contains("filter_mode") && (prefs.getBoolean((String)mode, false) == true))
					    			{
					    				// combine band and mode into band_mode form,
					    				// e.g. 12m and filter_mode_ssb -> "12m_ssb"
					    				String band_mode = band_str + "_" + ((String)mode).replace("filter_mode_", "");
					    				if (bandLimits.containsKey(band_mode))
					    				{
					    					bandsSQL.append("(frequency >= " + (String)((HashMap)bandLimits.get(band_mode)).get("start") + " AND frequency <= " + (String)((HashMap)bandLimits.get(band_mode)).get("end") + ") OR ");
					        			}
					    			}
					    		}
					        }
					    }
					}
					// Removes the trailing " OR ". If no range was added, the text is "()", which
					// is shorter than 4, so it is cleared and no band clause applies.
					if (bandsSQL.length() > 4) bandsSQL.delete(bandsSQL.length()-4, bandsSQL.length());
					bandsSQL.append(")");
					if (bandsSQL.length() < 4) bandsSQL = new StringBuilder("");
				}
				else	// only 11m!!
				{
					bandsSQL.append("frequency >= " + (String)((HashMap)bandLimits.get("11m")).get("start") + " AND frequency <= " + (String)((HashMap)bandLimits.get("11m")).get("end") + ")");
				}
				
				String advancedFiltersSQL = new String("");
				if ((args != null) && args.containsKey("advancedFiltersSQL")) advancedFiltersSQL = args.getString("advancedFiltersSQL");
				// Without a band clause the leading " AND " of the advanced filters joins nothing.
				if ((bandsSQL.length() == 0) && (advancedFiltersSQL.length() > 0)) advancedFiltersSQL = advancedFiltersSQL.substring(5);
				
				// The selection is the band clause followed by the advanced filters. Time is
				// formatted by SQLite's strftime as hours, minutes and "Z" (14:05 becomes
				// "1405Z"). The spotter is prefixed with the localized dx_de label, and spots are
				// ordered newest first.
				loader = new CursorLoader(getActivity(), Uri.withAppendedPath(ClusterProvider.contentUri, "spots"), new String[]{"_id", "dx", "frequency", "strftime(\"%H%MZ\", date_time) AS time", "\"" + getText(R.string.dx_de) + ": \" || spotter AS spotter", "comment", "dx_cty_id"}, bandsSQL.toString() + advancedFiltersSQL, null, "date_time desc");
				break;
		}
		
		return loader;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// A missing or hidden details pane means the row id is sent to the SpotDetails activity.
		if ((detailsView == null) || (detailsView.getVisibility() != View.VISIBLE))
		{
			// Single-pane layout (phone)
			startActivity(new Intent().setClass(getActivity(), SpotDetails.class).putExtra("com.syvorio.hamradio.nkccluster.spotDbId", id));
		}
		else
		{
			// Multi-pane layout (tablet)
			l.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			l.setItemChecked(position, true);
			// Kept in the static field so that the selection survives recreation through
			// onSaveInstanceState.
			checkedId = id;
			spotSelectedListener.onSpotSelected(Uri.withAppendedPath(Uri.withAppendedPath(ClusterProvider.contentUri, "spots"), Long.toString(id)));
		}
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object res)
	{
		handleLoadResult(loader, (Cursor)res);
	}
	
	@Override
	public void onLoaderReset(Loader loader)
	{
		// Clears the adapter's cursor when the loader's data is reset.
		spotAdapter.swapCursor(null);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restarting the loaders rebuilds both queries from the current preferences and filter
		// rows, so changes made while the fragment was paused take effect.
		reloadSpots();
	}

	@Override
	public void onSaveInstanceState(Bundle outSt)
	{
		super.onSaveInstanceState(outSt);
		// Read back in onActivityCreated under the same key.
		outSt.putLong("currentlyCheckedId", checkedId);
	}
}
