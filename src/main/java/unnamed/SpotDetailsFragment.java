/*
 * Shows one spot in a details pane, read from the content provider, and updates it when a callbook
 * answer arrives. loadSpot queries the spot row and fills the text views. It then reads the DX
 * country row by dx_cty_id, clears the locator and posts a callbook request on the main looper.
 * showSpotInfo later fills in the locator and any prefix data, but only if the answer matches the
 * call in dxCall. The view fields are null outside the span from onCreateView to onDestroyView and
 * every display path checks them, so a spot chosen before the view exists is held in spotUri and
 * shown from onActivityCreated.
 */
package unnamed;

import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Details of one spot: its DX call, frequency, time, spotter and comment, the DX country's entry
 * in the prefix list (country, continent, CQ and ITU zone), and the DX station's locator once the
 * callbook answers. The spot comes as "spotUri" in the arguments, or later through loadSpot.
 * The host activity must implement HamQTHWorkerFragment.OnResolvedCallSignListener and hand the
 * answer to showSpotInfo.
 */
public class SpotDetailsFragment extends Fragment {
	/**
	 * Last spot asked for, kept even while no view exists; onSaveInstanceState writes it and
	 * onActivityCreated reloads it.
	 */
	private Uri spotUri = null;
	/**
	 * The DX call shown now. Callbook answers for any other call are stale and ignored.
	 */
	private String dxCall = null;
	/**
	 * View references, set in onCreateView and cleared in onDestroyView. A null dxText or
	 * countryText is the test for "no view".
	 */
	private TextView dxText = null;
	private TextView frequencyText = null;
	private TextView timeText = null;
	private TextView spotterText = null;
	private TextView commentText = null;
	private TextView countryText = null;
	private TextView continentText = null;
	private TextView cqZoneText = null;
	private TextView ituZoneText = null;
	private TextView locatorText = null;
	/**
	 * Callbook requests are posted here so they run after the current transaction and can be
	 * cancelled in onDestroyView.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The default-locale instance makes the decimal mark follow the device locale.
	 */
	private final NumberFormat frequencyFormat = NumberFormat.getInstance();

	public SpotDetailsFragment() {
		super();
		// Same format as the spot list: one decimal, no grouping.
		frequencyFormat.setMaximumFractionDigits(1);
		frequencyFormat.setMinimumFractionDigits(1);
		// Nine integer digits cover any kHz value shown here; NumberFormat drops higher digits
		// instead of widening. Example: 14025.04 formats as "14025.0".
		frequencyFormat.setMaximumIntegerDigits(9);
		frequencyFormat.setGroupingUsed(false);
	}

	/**
	 * Shows the spot behind the given content URI (spots/<id>) and asks the callbook for its DX
	 * call. Before the view exists the URI is only kept; the view shows it when it is created.
	 */
	public void loadSpot(Uri uri) {
		// The URI is stored before the early return, so onActivityCreated and saved state still
		// have it when nothing can be shown yet.
		spotUri = uri;
		if (dxText == null || getActivity() == null || uri == null) {
			return;
		}

		// These defaults are what a missing or unreadable spot shows: blank fields, and a null dx
		// so no lookup is started.
		String dx = null;
		String frequency = "";
		String time = "";
		String spotter = "";
		String comment = "";
		Long countryId = null;
		Cursor c = null;
		try {
			// date_time is stored as "yyyy-MM-dd HH:mm:00" UTC; shown as "yyyy-MM-dd HHMMZ".
			c = getActivity().getContentResolver().query(uri,
					new String[]{"dx", "frequency", "strftime(\"%Y-%m-%d %H%MZ\", date_time) AS time", "spotter", "comment", "dx_cty_id"},
					null, null, null);
			// When moveToFirst fails, no row exists for this id and the defaults stand.
			if (c != null && c.moveToFirst()) {
				dx = c.getString(0);
				if (!c.isNull(1)) {
					// A NULL frequency stays blank instead of showing 0.0. Example: 7010.5 becomes
					// "7010.5 kHz".
					frequency = frequencyFormat.format(c.getDouble(1)) + " kHz";
				}
				time = textOf(c.getString(2));
				spotter = textOf(c.getString(3));
				comment = textOf(c.getString(4));
				if (!c.isNull(5)) {
					// A NULL dx_cty_id leaves countryId null, and the country fields are then
					// cleared below.
					countryId = c.getLong(5);
				}
			}
		} catch (SQLException e) {
			// An unreadable spot shows as empty.
			dx = null;
		} finally {
			if (c != null) {
				// Closing in finally releases the cursor on the exception path too.
				c.close();
			}
		}

		// dxCall is set before the request is posted. The posted runnable and showSpotInfo both
		// compare against it, so requests and answers for an earlier spot are dropped.
		dxCall = dx;
		dxText.setText(textOf(dx));
		frequencyText.setText(frequency);
		timeText.setText(time);
		spotterText.setText(spotter);
		commentText.setText(comment);
		// The country fields come from the local prefixes table first; a callbook answer that
		// carries prefix data may replace them later.
		showCountry((countryId != null) ? queryCountry(countryId) : null);
		// Stays empty until the callbook answers, and when it does not (no XML callbook set up).
		locatorText.setText("");

		if (dx != null && dx.length() > 0) {
			requestCallbookLookup(dx);
		}
	}

	/**
	 * Shows what the callbook returned for the DX call: its locator, and its prefix data when the
	 * answer carries any. An answer for a call other than the one shown is dropped.
	 */
	public void showSpotInfo(CallsignInfo callsignInfo) {
		// A null locatorText means the view is gone; the answer is dropped, not kept for later.
		if (callsignInfo == null || locatorText == null || !isShownCall(callsignInfo.getCallsign())) {
			return;
		}
		// Without prefix data in the answer, the values from the local table stay.
		if (callsignInfo.getPrefixInfo() != null) {
			showCountry(callsignInfo.getPrefixInfo());
		}
		if (callsignInfo.getLocator() != null) {
			locatorText.setText(callsignInfo.getLocator().toLocatorString());
		} else {
			// Clears a locator from an earlier answer for the same call.
			locatorText.setText("");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the spot from the arguments, saved state or an earlier loadSpot call, now that the
		// view exists and the activity is attached.
		if (spotUri != null) {
			loadSpot(spotUri);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A spot chosen through loadSpot after creation is saved as state and wins over the
		// arguments the fragment was created with.
		if (savedInstanceState != null && savedInstanceState.containsKey("spotUri")) {
			// Parses the string written in onSaveInstanceState.
			spotUri = Uri.parse(savedInstanceState.getString("spotUri"));
		} else if (getArguments() != null && getArguments().containsKey("spotUri")) {
			spotUri = Uri.parse(getArguments().getString("spotUri"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the view.
		View v = inflater.inflate(R.layout.cluster_spot_details, container, false);
		dxText = (TextView)v.findViewById(R.id.spot_details_dx);
		frequencyText = (TextView)v.findViewById(R.id.spot_details_frequency);
		timeText = (TextView)v.findViewById(R.id.spot_details_time);
		spotterText = (TextView)v.findViewById(R.id.spot_details_spotter);
		commentText = (TextView)v.findViewById(R.id.spot_details_comment);
		countryText = (TextView)v.findViewById(R.id.spot_details_country);
		continentText = (TextView)v.findViewById(R.id.spot_details_continent);
		cqZoneText = (TextView)v.findViewById(R.id.spot_details_cq_zone);
		ituZoneText = (TextView)v.findViewById(R.id.spot_details_itu_zone);
		locatorText = (TextView)v.findViewById(R.id.spot_details_locator);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A lookup not yet started belongs to the view that goes away.
		handler.removeCallbacksAndMessages(null);
		// With the views null, loadSpot, showSpotInfo and showCountry return early until the next
		// onCreateView.
		dxText = null;
		frequencyText = null;
		timeText = null;
		spotterText = null;
		commentText = null;
		countryText = null;
		continentText = null;
		cqZoneText = null;
		ituZoneText = null;
		locatorText = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (spotUri != null) {
			// Stored as a string and parsed back in onCreate.
			outState.putString("spotUri", spotUri.toString());
		}
	}

	/**
	 * Hands the call to the activity's HamQTHWorkerFragment, creating it when the activity has
	 * none yet. This is posted so it never runs inside the fragment transaction that shows this
	 * fragment: a new worker has to be attached (executePendingTransactions) before its task reads
	 * its preferences.
	 */
	private void requestCallbookLookup(final String callsign) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isAdded() || !callsign.equals(dxCall)) {
					// Gone, or another spot was loaded meanwhile and asked for its own call.
					return;
				}
				FragmentManager fm = getFragmentManager();
				try {
					// A worker that is not yet attached has the pending transactions run now. If
					// it is still unattached afterwards, the lookup is skipped.
					HamQTHWorkerFragment worker = HamQTHWorkerFragment.findOrCreate(fm);
					if (worker.getActivity() == null) {
						fm.executePendingTransactions();
					}
					if (worker.getActivity() != null) {
						worker.resolveCallSign(callsign);
					}
				} catch (IllegalStateException e) {
					// The activity saved its state already; no lookup this time.
				}
			}
		});
	}

	/**
	 * Reads one prefixes row by its _id (the spot's dx_cty_id). Returns null when there is none.
	 */
	private PrefixInfo queryCountry(long countryId) {
		// null stands for both "no row" and a SQLException; showCountry shows either as blank
		// fields.
		PrefixInfo info = null;
		Cursor c = null;
		try {
			// The row is addressed as prefixes/<id> under the provider's content URI, e.g.
			// countryId 3 gives prefixes/3.
			c = getActivity().getContentResolver().query(
					Uri.withAppendedPath(ClusterProvider.contentUri, "prefixes/" + countryId),
					new String[]{"_id", "country_name", "cq_zone", "itu_zone", "continent", "lat", "lon", "tz_offset", "prim_prefix"},
					null, null, null);
			if (c != null && c.moveToFirst()) {
				info = new PrefixInfo();
				// Columns are found by name here, so unlike loadSpot the projection order does not
				// matter.
				info.recordId = c.getLong(c.getColumnIndex("_id"));
				info.countryName = c.getString(c.getColumnIndex("country_name"));
				info.cqZone = c.getShort(c.getColumnIndex("cq_zone"));
				info.ituZone = c.getShort(c.getColumnIndex("itu_zone"));
				info.continent = c.getString(c.getColumnIndex("continent"));
				info.latitude = c.getFloat(c.getColumnIndex("lat"));
				info.longitude = c.getFloat(c.getColumnIndex("lon"));
				info.tzOffset = c.getFloat(c.getColumnIndex("tz_offset"));
				info.primPrefix = c.getString(c.getColumnIndex("prim_prefix"));
			}
		} catch (SQLException e) {
			info = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return info;
	}

	/**
	 * Country as "name (primary prefix)", the continent by its name, zones as numbers. An unknown
	 * country or a zone of 0 shows as empty.
	 */
	private void showCountry(PrefixInfo info) {
		if (countryText == null) {
			return;
		}
		if (info == null) {
			countryText.setText("");
			continentText.setText("");
			cqZoneText.setText("");
			ituZoneText.setText("");
			return;
		}
		String country = textOf(info.countryName);
		if (info.primPrefix != null && info.primPrefix.length() > 0) {
			// Example: "Germany" with prim_prefix "DL" becomes "Germany (DL)"; with an empty or
			// null prefix the name stands alone.
			country = country + " (" + info.primPrefix + ")";
		}
		countryText.setText(country);
		continentText.setText(continentName(info.continent));
		// Zones that are not above 0 show blank.
		cqZoneText.setText((info.cqZone > 0) ? Short.toString(info.cqZone) : "");
		ituZoneText.setText((info.ituZone > 0) ? Short.toString(info.ituZone) : "");
	}

	/**
	 * The two-letter continent codes of cty.dat, shown by the names the filters use.
	 */
	private CharSequence continentName(String code) {
		if (code == null) {
			return "";
		}
		// Trimming and upper-casing let " eu" match. An unknown code is returned exactly as given,
		// untrimmed.
		String c = code.trim().toUpperCase(Locale.US);
		if (c.equals("AF")) {
			return getText(R.string.africa);
		} else if (c.equals("AS")) {
			return getText(R.string.asia);
		} else if (c.equals("EU")) {
			return getText(R.string.europe);
		} else if (c.equals("NA")) {
			return getText(R.string.north_america);
		} else if (c.equals("OC")) {
			return getText(R.string.oceania);
		} else if (c.equals("SA")) {
			return getText(R.string.south_america);
		}
		return code;
	}

	/**
	 * True when the answer's call is the DX call shown, compared by base call: case, a "/P"
	 * style suffix, a "EA8/" style prefix and a "-2" skimmer suffix do not matter. An answer
	 * without a call is taken as it is.
	 */
	private boolean isShownCall(String answerCall) {
		if (dxCall == null) {
			return false;
		}
		if (answerCall == null) {
			return true;
		}
		// Example: "ok1abc/p" and "OK1ABC" both reduce to OK1ABC, and "EA8/DL1XYZ" reduces to
		// DL1XYZ because it is the longer part.
		return baseCall(dxCall).equals(baseCall(answerCall));
	}

	/**
	 * The longest '/'-separated part of a call, upper case, without any "-n" ending.
	 */
	private static String baseCall(String call) {
		String cs = call.trim().toUpperCase(Locale.US);
		// Everything from the first '-' on is cut before splitting on '/', so "DL1XYZ-2" becomes
		// "DL1XYZ".
		if (cs.contains("-")) {
			cs = cs.substring(0, cs.indexOf('-'));
		}
		String base = "";
		for (String part : cs.split("/")) {
			// The strict > keeps the first of equally long parts: "AB/CD" gives "AB".
			if (part.length() > base.length()) {
				base = part;
			}
		}
		return base;
	}

	private static String textOf(String s) {
		return (s != null) ? s : "";
	}
}
