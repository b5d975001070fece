/*
 * Downloads the country prefix list in the background and rebuilds the "prefixes" table from it,
 * showing progress in a dialog. The download is copied to a private temp file while a version
 * marker is searched for. When that version matches the stored one and no upgrade was detected,
 * parsing is skipped. If the download fails and no version is stored yet, the bundled raw resource
 * is parsed instead. Progress runs 0–50 for the download and 50–100 for parsing, and onPostExecute
 * sets the flag that StartupPoller waits for.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.syvorio.hamradio.nkccluster.ClusterClient;
import com.syvorio.hamradio.nkccluster.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryListLoader extends AsyncTask<Void, Integer, Void> {
	final ClusterClient client;
	/**
	 * Captures, in order, country name, CQ zone, ITU zone, two-letter continent, latitude,
	 * longitude, time offset and primary prefix from a colon-separated header line that ends in a
	 * colon.
	 */
	private Pattern headerPattern = Pattern.compile("([^:]+):\\s+(\\d+):\\s+(\\d+):\\s+(\\w{2}):\\s+([\\d|\\.|-]+):\\s+([\\d|\\.|-]+):\\s+([\\d|\\.|-]+):\\s+([^:]+):$");
	/**
	 * Group 1 is one alias token, which may start with "=", and group 2 is the comma or semicolon
	 * that ends it.
	 */
	private Pattern aliasPattern = Pattern.compile("\\s*(=?[^\\,\\;]+)(\\,|\\;)");
	private Pattern versionPattern = Pattern.compile("=VER(\\d{8})");
	/**
	 * Matches a bracketed suffix such as "(5)" or "[8]" after an alias; the whole match is used
	 * both to cut the prefix and to override zones.
	 */
	private Pattern markerPattern = Pattern.compile("[\\(\\[\\<\\{\\~](([^\\)\\]\\>\\}\\~])+)([\\)\\]\\>\\}\\~])");
	private SQLiteDatabase database = null;
	/**
	 * Set in onPreExecute on the UI thread and read by the progress callbacks; it may be null if
	 * no dialog was shown.
	 */
	private AlertDialogFragment progressFragment = null;

	private CountryListLoader(ClusterClient ctx) {
		super();
		client=ctx;
	}

	// Second argument is ignored
	public CountryListLoader(ClusterClient ctx, CountryListLoader unused) {
		this(ctx);
	}

	@Override
	protected void onPreExecute() {
		progressFragment = client.showDialogFragment(R.string.populating_countries_list);
	}

	@Override
	protected Void doInBackground(Void... params) {
		int read = 0;
		int total = 0;
		int downloaded = 0;
		String version = null;

    	BufferedReader reader;
		InputStream is = null;
		BufferedOutputStream os = null;
		try {
			URL url = new URL(client.getText(R.string.countries_list_url).toString());
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(2000);
			conn.connect();
			total = conn.getContentLength();
			is = conn.getInputStream();
			os = new BufferedOutputStream(client.openFileOutput("cty_dat.tmp", Context.MODE_PRIVATE));
			byte[] buf = new byte[8192];
			Matcher matcher = versionPattern.matcher("");
			// Each chunk is written out unchanged and also searched for the version marker. Only a
			// marker lying wholly inside one chunk is seen, and the first match in a later chunk
			// replaces any earlier one.
			while((read = is.read(buf, 0, buf.length)) > 0) {
				os.write(buf, 0, read);
				matcher.reset(new String(buf, 0, read));
				if (matcher.find()) {
					version = matcher.group(1);
				}
				// Content length is -1 when the server does not report it, and progress is then
				// skipped. Example: 40000 of 100000 bytes gives 40000*50/100000 = 20.
				if (total > 0) {
					downloaded += read;
					this.publishProgress(new Integer[] { downloaded * 50 / total });
				}
			}
			os.flush();
			os.close();
			is.close();
			// A stored version equal to the downloaded one, with no upgrade, means the table is
			// current, so the task returns without touching the table.
			if (ClusterClient.getPrefs(client).contains("countryListVersion") && !ClusterClient.upgradeDetected && ClusterClient.getPrefs(client).getString("countryListVersion", "").compareTo(version)==0) {
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(client.openFileInput("cty_dat.tmp")));
		} catch(Exception ex) {
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (IOException ioex) {
			}
			// When a list is already stored, a failed download keeps the existing table rather
			// than replacing it with the bundled copy.
			if (ClusterClient.getPrefs(client).contains("countryListVersion")) {
				return null;
			}
			// Unable to read file from the internet.
			// Use the one that ships with the app.
			DisplayMetrics dm = new DisplayMetrics();
			client.getWindowManager().getDefaultDisplay().getMetrics(dm);
			Resources r = new Resources(client.getAssets(), dm, client.getResources().getConfiguration());
			reader = new BufferedReader (new InputStreamReader(r.openRawResource(R.raw.cty)));
			try {
				// The bundled file is read once only to add its line lengths to total for parse
				// progress, and it is then reopened for parsing.
				while(true) {
					String line = reader.readLine();
					if (line==null) {
						break;
					}
					total += line.length();
				}
				reader.close();
			} catch (IOException ioex) {
			}
    		reader = new BufferedReader (new InputStreamReader(r.openRawResource(R.raw.cty)));
		}
		try {
			database = ClusterClient.getDatabase(client).getWritableDatabase();
			// Everything from the delete onward runs in one transaction, so a failure before
			// setTransactionSuccessful leaves the previous table in place.
			database.beginTransaction();
			database.delete("prefixes", null, null);
			Matcher headerMatcher = headerPattern.matcher("");
			Matcher aliasMatcher  = aliasPattern.matcher("");
			String data = null;
			Byte cq = -1;
			Byte itu = -1;
			Float lat = -1F;
			Float lon = -1F;
			Float tzOffset = -1F;

			int progress = 0;
			String prim_prefix = null;
			String prefix = null;
			String continent = null;
			String country = null;
			// Holds the pending row for the current header's primary prefix. It is inserted only
			// when the next header or the end of input arrives, so an alias equal to the primary
			// prefix can still cancel it.
			ContentValues cv = null;
			while (true) {
				data = reader.readLine();
				if (data == null) {
					reader.close();
					if (cv != null) {
						database.insert("prefixes", "", cv);
					}
					break;
				}

				data = data.replaceFirst("^\\s+", "");
				if(total > 0) {
					progress += data.length();
					// Parse progress maps onto 50–100. For example, 30000 of 100000 characters
					// gives 30000*50/100000 + 50 = 65.
					publishProgress(new Integer[] { progress * 50 / total + 50 });
				}
				headerMatcher.reset(data);
				aliasMatcher.reset(data);
				if (headerMatcher.matches()) {

					if (cv != null) {
						database.insert("prefixes", "", cv);
					}

					country = headerMatcher.group(1);
					cq = Byte.valueOf(headerMatcher.group(2));
					itu = Byte.valueOf(headerMatcher.group(3));
					continent = headerMatcher.group(4);
					lat = Float.parseFloat(headerMatcher.group(5));
					// The sign of the file's longitude is flipped, so 77.5 is stored as -77.5.
					lon = -1 * (Float.parseFloat(headerMatcher.group(6)));
					tzOffset = Float.parseFloat(headerMatcher.group(7));
					// Asterisks are stripped from the primary prefix before it is stored and
					// compared with aliases.
					prim_prefix = headerMatcher.group(8).replace("*", "");

					cv = new ContentValues();
					cv.put("country_name", country);
					cv.put("cq_zone", cq);
					cv.put("itu_zone", itu);
					cv.put("continent", continent);
					cv.put("lat", lat);
					cv.put("lon", lon);
					cv.put("tz_offset", tzOffset);
					cv.put("prim_prefix", prim_prefix);
					cv.put("prefix", prim_prefix);
				}
				else if (aliasMatcher.lookingAt()) {
					// lookingAt anchors the first alias at the start of the line; the loop then
					// uses find to take each later token on the same line.
					boolean found;
					do {
						ContentValues alias = new ContentValues();
						alias.put("country_name", country);
						alias.put("cq_zone", cq);
						alias.put("itu_zone", itu);
						alias.put("continent", continent);
						alias.put("lat", lat);
						alias.put("lon", lon);
						alias.put("tz_offset", tzOffset);
						alias.put("prim_prefix", prim_prefix);
						int i;
						Matcher controlMatcher = markerPattern.matcher("");
						// groupCount is 2 for aliasPattern, so this loop runs once with i = 1 and
						// inserts one row per token.
						for (i = 1; i < aliasMatcher.groupCount(); ++i) {
							prefix = aliasMatcher.group(i);
							alias.put("prefix", prefix);
							controlMatcher.reset(prefix);
							boolean broken = false;
							// The prefix is cut at the first marker only, but every marker still
							// applies: "K1(5)[8]" is stored as "K1" with CQ zone 5 and ITU zone 8.
							// Markers in other brackets only cut the prefix.
							while (controlMatcher.find()) {
								if (!broken) {
									prefix = prefix.substring(0, controlMatcher.start());
									alias.put("prefix", prefix);
									broken = true;
								}
								if (controlMatcher.group().charAt(0)=='[' && controlMatcher.group().charAt(controlMatcher.group().length() - 1)==']') {
									alias.put("itu_zone", Byte.valueOf(controlMatcher.group().substring(1, controlMatcher.group().length() - 1)));
								}
								else if (controlMatcher.group().charAt(0)=='(' && controlMatcher.group().charAt(controlMatcher.group().length() - 1)==')') {
									alias.put("cq_zone", Byte.valueOf(controlMatcher.group().substring(1, controlMatcher.group().length() - 1)));
								}
							}
							// An alias equal to the primary prefix, ignoring case, drops the
							// pending header row. That prefix is then stored once, carrying the
							// alias's zone overrides.
							if (prefix.compareToIgnoreCase(prim_prefix) == 0) {
								cv = null;
							}
							database.insert("prefixes", "", alias);
						}
						found = aliasMatcher.find();
					} while (found);
				}
			}
			database.setTransactionSuccessful();
		} catch (IOException ioex) {
			// Nothing new was stored, so the version must not mark the list as current.
			version = null;
		} finally {
			try {
				reader.close();
			} catch (IOException ioex) {
			}
			// endTransaction commits only if setTransactionSuccessful ran; otherwise the delete
			// and all inserts are rolled back.
			database.endTransaction();
			database.close();

			// The version is saved only here, and a later run compares against it to decide
			// whether to parse again.
			if (version != null) {
				SharedPreferences.Editor ed = ClusterClient.getPrefs(client).edit();
				ed.putString("countryListVersion", version);
				ed.commit();
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Progress may arrive before the dialog exists, so both the fragment and its dialog are
		// checked.
		if (progressFragment!=null) {
			ProgressDialog pd = (ProgressDialog) progressFragment.getDialog();
			if (pd!=null) {
				pd.setProgress(progress[0]);
			}
		}
	}

    /**
     * Sets the bar to 100 and removes the dialog fragment, ignoring any exception. It then sets
     * the flag that StartupPoller polls before continuing startup.
     */
    protected void onPostExecute(Void v) {
    	try {
    		if (progressFragment!=null) {
    			ProgressDialog pd = (ProgressDialog) progressFragment.getDialog();
    			if (pd!=null)
    				pd.setProgress(100);
    			FragmentTransaction ft = client.getSupportFragmentManager().beginTransaction();
    	        ft.remove(progressFragment);
    			ft.commit();
    		}
    	} catch (Exception ex) {
    	}
    	ClusterClient.skipCountryListUpdate = true;
    }


}
