/*
 * Shows help or about content in a WebView, chosen by the launching intent's extras. A URL extra
 * containing "://" is loaded directly, with images optionally blocked by the "disableWebImages"
 * preference. A URL extra without a scheme is loaded from the app's assets. Failing that, a
 * non-zero file id names a raw HTML resource: it is read line by line, its APP_NAME, APP_VERSION,
 * DXCLUSTER_LIST_VERSION and COUNTRY_LIST_VERSION placeholders are substituted, and the result is
 * loaded as a string. With neither extra, an error page is shown.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.syvorio.hamradio.nkccluster.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import unnamed.HelpChromeClient;

public class HelpBrowser extends Activity
{
	/**
	 * Read from the intent in onCreate and checked before the file id, so a URL extra wins when
	 * both extras are present.
	 */
	public String url; 
	/**
	 * Set only on the raw-resource path and used there as placeholder substitutions; being static,
	 * the values are shared by every instance.
	 */
	protected static String appVersion;
	protected static String appName;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_help);
		WebView w = (WebView)findViewById(R.id.webview);
		url = getIntent().getStringExtra("com.syvorio.hamradio.nkccluster.url");
		// Defaults to 0 when the extra is missing, and 0 is treated as "no resource" by the branch
		// below.
		Integer fileId = getIntent().getIntExtra("com.syvorio.hamradio.nkccluster.fileid", 0);
		SharedPreferences prefs = getSharedPreferences("NKCCluster.prefs", MODE_PRIVATE);
			
		if (url != null)
		{
			if (url.contains("://"))	// absolute URL
			{
				setTitle(url);
				// Applies only to absolute URLs; it turns off both automatic image loading and
				// network image fetching.
				if (prefs.getBoolean("disableWebImages", false))
				{
					w.getSettings().setLoadsImagesAutomatically(false);
					w.getSettings().setBlockNetworkImage(true);
				}
				w.setWebChromeClient(new HelpChromeClient(this));
				w.loadUrl(url);
			}
			else
			{
				setTitle(R.string.help);
				w.loadUrl("file:///android_asset/" + url);	// relative URL
			}
		}
		else if (fileId != 0)	// HTML from a raw resource
		{
			setTitle(R.string.about);
			PackageInfo packageInfo = null;
			try
			{
			    //Get PackageInfo object
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			}
			catch (final PackageManager.NameNotFoundException e) {}
			appVersion = packageInfo.versionName;
			appName = getText(R.string.app_name).toString();
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Builds a Resources object from the app's assets with the current display metrics and
			// configuration, then opens the raw resource by its id.
			Resources aboutRes = new Resources(getAssets(), metrics, getResources().getConfiguration());
			InputStream html = aboutRes.openRawResource(fileId);
			BufferedReader buffy = new BufferedReader(new InputStreamReader(html));
			String s;
			StringBuffer sb = new StringBuffer(); 
			
			try
			{
				// APP_NAME and APP_VERSION are replaced only when a value is known. The list
				// versions fall back to an empty string when the preference is absent. The newline
				// that readLine strips is appended again.
				while ((s = buffy.readLine()) != null)
				{
					if ((s.contains("APP_NAME")) && (appName != null))
					{
						s = s.replace("APP_NAME", appName);
					}
					if ((s.contains("APP_VERSION")) && (appVersion != null))
					{
						s = s.replace("APP_VERSION", appVersion);
					}
					if (s.contains("DXCLUSTER_LIST_VERSION"))
					{
						s = s.replace("DXCLUSTER_LIST_VERSION", prefs.getString("dxclusterInfoVersion", ""));
					}
					if (s.contains("COUNTRY_LIST_VERSION"))
					{
						s = s.replace("COUNTRY_LIST_VERSION", prefs.getString("countryListVersion", ""));
					}
					sb.append(s + "\n");
				}
			}
			catch (IOException e) {}
			try { buffy.close(); } catch (IOException e) {}
			w.loadData(sb.toString(), "text/html", "utf-8");
		}
		else
		{
			w.loadData("<HTML><BODY><H1>ERROR: No HTML intent provided</H1></BODY></HTML>", "text/html", "utf-8");
		}
	}
}
