/*
 * Shows one callbook entry. onCreate reads the call from the arguments. onActivityCreated starts a
 * CallbookLookupTask unless an answer or a running task exists. The task's onPostExecute hands the
 * parsed reply to handleLookupResult, which keeps it in entry and fills the views through
 * showEntry. Because entry outlives the view, onCreateView redraws it without a new lookup, and
 * onDestroy cancels a running task. The nested task sets the parent HamQthLookupTask's url,
 * username, password and error fields, and shares the session id with the HamQTH worker through a
 * static field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Callbook entry of the call given by the "com.syvorio.hamradio.nkccluster.callSign" argument:
 * call, name, address, e-mail, web page and locator, looked up in the HamQTH XML callbook with
 * the user's callbook settings and the session the HamQTH worker shares. CallDetails reads the
 * public text views to hand the station to the contacts app, so they hold exactly what is shown.
 */
public class CallDetailsFragment extends Fragment {
	/**
	 * All view fields are null until onCreateView. handleLookupResult checks callSignText before
	 * drawing.
	 */
	public TextView callSignText = null;
	public TextView nameText = null;
	public TextView addressText = null;
	public TextView emailText = null;
	public TextView webText = null;
	private TextView locatorText = null;
	private String callSign = null;
	/**
	 * The last answer, kept so a new view shows it again without another lookup.
	 */
	private HashMap<String, String> entry = null;
	/**
	 * Non-null while a lookup runs, which keeps onActivityCreated from starting a second one. It
	 * is cleared when the result arrives or in onDestroy.
	 */
	private CallbookLookupTask lookupTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without this argument, callSign stays null: the call view is empty and no lookup
			// starts.
			callSign = getArguments().getString("com.syvorio.hamradio.nkccluster.callSign");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.call_details, container, false);
		callSignText = (TextView)v.findViewById(R.id.call_details_call);
		nameText = (TextView)v.findViewById(R.id.call_details_name);
		addressText = (TextView)v.findViewById(R.id.call_details_address);
		emailText = (TextView)v.findViewById(R.id.call_details_email);
		webText = (TextView)v.findViewById(R.id.call_details_web);
		locatorText = (TextView)v.findViewById(R.id.call_details_locator);
		// Until the callbook answers, only the call asked for is known.
		callSignText.setText((callSign != null) ? callSign.toUpperCase(Locale.US) : "");
		if (entry != null) {
			showEntry();
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing starts when an answer is kept, a lookup is running, or there is no call. An
		// empty call string, for example, starts nothing.
		if (entry == null && lookupTask == null && callSign != null && callSign.length() > 0) {
			SharedPreferences prefs = getActivity().getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
			// The settings and the URL are read here on the UI thread. The task works only with
			// these copies.
			lookupTask = new CallbookLookupTask(this, prefs, getText(R.string.cb_hamqth_xml_url).toString());
			lookupTask.execute(callSign);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled task delivers nothing to this fragment.
		if (lookupTask != null) {
			// The request is not interrupted: one already running completes in the background, and
			// its result is dropped.
			lookupTask.cancel(false);
			lookupTask = null;
		}
	}

	/**
	 * Called on the UI thread with the callbook answer, or with null and the callbook's error.
	 */
	void handleLookupResult(HashMap<String, String> result, String error) {
		// Cleared first, so a later onActivityCreated can start a new lookup when no answer was
		// kept.
		lookupTask = null;
		// Only a reply with a callsign element counts. A reply without one, and with no error,
		// changes nothing on screen.
		if (result != null && result.get("callsign") != null) {
			entry = result;
			// The view may not exist yet; onCreateView draws the kept entry later.
			if (callSignText != null) {
				showEntry();
			}
		} else if (error != null && getActivity() != null) {
			Toast.makeText(getActivity(), getText(R.string.callbook_error) + ": " + error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The name is the address name, or the nick when there is none. The address lines are the
	 * streets, "zip city" and the country, each on its own line when present.
	 */
	private void showEntry() {
		CallsignInfo info = new CallsignInfo(entry.get("callsign"));
		String grid = textOf(entry.get("grid")).trim();
		if (grid.length() > 0) {
			try {
				// A grid the MaidenheadLocator constructor rejects with IllegalArgumentException
				// clears the locator, and the locator view is then left empty.
				info.setLocator(new MaidenheadLocator(grid));
			} catch (IllegalArgumentException e) {
				info.setLocator(null);
			}
		}

		String name = textOf(entry.get("adr_name")).trim();
		if (name.length() == 0) {
			name = textOf(entry.get("nick")).trim();
		}

		StringBuilder address = new StringBuilder("");
		appendLine(address, entry.get("adr_street1"));
		appendLine(address, entry.get("adr_street2"));
		appendLine(address, entry.get("adr_street3"));
		// Zip and city are joined by a space before the blank check. With neither present, the
		// line is a single space, which appendLine skips. With only a city "Oslo", the line "
		// Oslo" is trimmed to "Oslo".
		appendLine(address, (textOf(entry.get("adr_zip")).trim() + " " + textOf(entry.get("adr_city")).trim()));
		appendLine(address, entry.get("adr_country"));

		callSignText.setText(info.getCallsign().toUpperCase(Locale.US));
		nameText.setText(name);
		addressText.setText(address.toString());
		emailText.setText(textOf(entry.get("email")).trim());
		webText.setText(textOf(entry.get("web")).trim());
		// The callbook's own text, so a four-character grid is not shown with a made-up subsquare.
		locatorText.setText((info.getLocator() != null) ? grid.toUpperCase(Locale.US) : "");
	}

	/**
	 * Null and blank lines are skipped and the rest are trimmed. A newline goes only between kept
	 * lines, so street1 "a", street2 null and country "b" give "a" and "b" on two lines.
	 */
	private static void appendLine(StringBuilder sb, String line) {
		if (line != null && line.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(line.trim());
		}
	}

	/**
	 * Maps null to empty, so callers can trim without null checks.
	 */
	private static String textOf(String s) {
		return (s != null) ? s : "";
	}

	/**
	 * One lookup in the HamQTH XML callbook, on the same terms as HamQthLookupTask and through its
	 * login and reply reading: only with the XML callbook enabled and a user name of at least three
	 * characters, with the session id kept in HamQTHWorkerFragment.sessionId, and every element of
	 * the reply kept. An expired session is renewed and the call asked for again once. Settings are
	 * read on the UI thread before the task starts.
	 */
	static class CallbookLookupTask extends HamQthLookupTask {
		final CallDetailsFragment callDetails;
		/**
		 * Copied from callBookIsXML. When false, doInBackground returns null without any request.
		 */
		private final boolean xmlCallbook;
		private final String appName;

		CallbookLookupTask(CallDetailsFragment fragment, SharedPreferences prefs, String url) {
			super(null);
			this.callDetails = fragment;
			this.url = url;
			xmlCallbook = prefs.getBoolean("callBookIsXML", false);
			username = prefs.getString("callBookUsername", "");
			password = prefs.getString("callBookPassword", "");
			// The worker's name is used when set; otherwise the stored app_name. It is sent as the
			// prg parameter.
			appName = (HamQTHWorkerFragment.appName != null) ? HamQTHWorkerFragment.appName : prefs.getString("app_name", "");
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected HashMap<String, String> doInBackground(String... callsigns) {
			// A user name shorter than three characters, or no call given, returns null before any
			// request is made.
			if (!xmlCallbook || username.length() < 3 || callsigns.length < 1) {
				return null;
			}
			// A session is fetched only when none is shared yet. A stale one is caught by the
			// retry below.
			if (HamQTHWorkerFragment.sessionId == null) {
				HamQTHWorkerFragment.sessionId = fetchSessionId();
			}
			HashMap<String, String> result = search(callsigns[0]);
			// Matched against the callbook's exact error text. The retry happens once, and error
			// is cleared so that a successful second search reports no error.
			if (result == null && "Session does not exist or expired".equals(error)) {
				error = null;
				HamQTHWorkerFragment.sessionId = fetchSessionId();
				result = search(callsigns[0]);
			}
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			// error is read on the UI thread after doInBackground, so it holds the last failure of
			// the run.
			callDetails.handleLookupResult(result, error);
		}

		private HashMap<String, String> search(String callsign) {
			String sessionId = HamQTHWorkerFragment.sessionId;
			// fetchSessionId may have left the shared id null; the search is then skipped.
			if (sessionId == null) {
				return null;
			}
			try {
				// Every name and value is URL-encoded, so a call such as "X/Y" is sent as X%2FY.
				String query = url + "?" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(sessionId, "UTF-8") + "&" +
						URLEncoder.encode("callsign", "UTF-8") + "=" + URLEncoder.encode(callsign, "UTF-8") + "&" +
						URLEncoder.encode("prg", "UTF-8") + "=" + URLEncoder.encode(appName, "UTF-8");
				// Any exception while building the URL or parsing the reply yields null.
				return parseXml(new URL(query), null);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
