package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.syvorio.hamradio.nkccluster.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does blocking network I/O, so it must run on a worker thread. The result is posted to uiHandler
 * as code 12.
 */
public class LicenseChecker implements Runnable {
	private Handler uiHandler = null;
	private SharedPreferences prefs = null;
	private Context context = null;

	private final Pattern licenseTypePattern = Pattern.compile("License type:\\s+(.+)$");
	private final Pattern lastUpdatedPattern = Pattern.compile("Last updated:\\s+(.+)$");
	private final Pattern addedPattern = Pattern.compile("Added:\\s+(.+)$");

	public LicenseChecker(Context context, Handler uiHandler) {
		this.context = context;
		this.uiHandler = uiHandler;
	}

	@Override
	public void run() {
		URL url;

		// get a reference to the settings file if in one exists
		prefs = context.getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);

		try {
			// no callsign so if there are no settings then don't check
			if (prefs.contains("userName") == false) {
				// Without a callsign no request is made and no message is sent.
				return;
			}

			// get the APK version
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException nnfe) {
				;
			}

			// the URL to check the callsign against
			final String licenseCheckURL = context.getText(R.string.license_check_url).toString();
			url = new URL(licenseCheckURL);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(10000);
			// Setting output turns the URLConnection into a POST.
			conn.setDoOutput(true);

			// the callsign may carry a suffix after a dash - so we do a strip before sending it
			String callsign = null;
			// The dash suffix is stripped: "CALL-2" becomes "CALL".
			String oldCallsign = prefs.getString("userName", "");
			if (oldCallsign.contains("-")) {
				callsign = prefs.getString("userName", "Unknown").substring(0, oldCallsign.indexOf("-"));
			}
			else {
				callsign = prefs.getString("userName", "Unknown");
			}

			// this a POST request so form the data string to send
			String data = URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(callsign.toUpperCase(Locale.US), "UTF-8");
			data += "&" + URLEncoder.encode("appname", "UTF-8") + "=" + URLEncoder.encode(context.getText(R.string.app_name).toString(), "UTF-8");
			// If the package lookup failed, pInfo is null here. The outer catch then ends the
			// check without a message.
			data += "&" + URLEncoder.encode("appversion", "UTF-8") + "=" + URLEncoder.encode(pInfo.versionName, "UTF-8");
			data += "&" + URLEncoder.encode("userqthloc", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("userQTHLoc", ""), "UTF-8");
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;

			Matcher licenseTypeMatcher = licenseTypePattern.matcher("");
			Matcher lastUpdatedMatcher = lastUpdatedPattern.matcher("");
			Matcher addedMatcher = addedPattern.matcher("");

			// the date is a string that needs to be parsed out
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.US);

			String licenseType = null;
			Integer lastUpdated = null;
			Integer added = null;

			// matches() needs the whole line to fit. When a field repeats, the last line wins.
			while ((line = rd.readLine()) != null) {

				// parse the data out of the response
				licenseTypeMatcher.reset(line);
				lastUpdatedMatcher.reset(line);
				addedMatcher.reset(line);

				if (licenseTypeMatcher.matches()) {
					licenseType = licenseTypeMatcher.group(1);
				}
				if (lastUpdatedMatcher.matches()) {
					// Milliseconds become seconds, so 1,000,000,000,000 ms gives 1,000,000,000.
					lastUpdated = Long.valueOf(sdf.parse(lastUpdatedMatcher.group(1)).getTime()/1000).intValue();
				}
				if (addedMatcher.matches()) {
					added = Long.valueOf(sdf.parse(addedMatcher.group(1)).getTime()/1000).intValue();
				}
			}
			wr.close();
			rd.close();

			// if returned then inform who ever is listening
			if (licenseType != null) {
				Message msg = Message.obtain(uiHandler);
				msg.what = 12;
				LicenseInfo info = new LicenseInfo(licenseType);
				if (lastUpdated != null) {
					info.lastUpdated = lastUpdated;
				}
				if (added != null) {
					info.added = added;
				}
				msg.obj = info;
				uiHandler.sendMessage(msg);
			}
		}
		catch(java.net.SocketTimeoutException ste) {
			// Timeouts and every other error end the check silently.
			;
		}
		catch (Exception e) {
			;
		}
	}
}
