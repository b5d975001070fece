/*
 * Builds a full-screen WebView with JavaScript on and file access off, then loads content
 * according to the url extra. Values containing "://" must use http or https. Any other value is
 * treated as an asset name. Up navigation goes back through NavUtils.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.syvorio.hamradio.nkccluster.R;

import androidx.core.app.NavUtils;

/**
 * Shows either a remote http/https page or a bundled asset, chosen by the
 * "com.syvorio.hamradio.nkccluster.url" extra.
 */
public class WebBrowser extends AppCompatActivity {

    /**
     * Holds the url extra read in onCreate; it is null when none was passed.
     */
    public String url;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final WebView webview = new WebView(this);
        webview.setVerticalScrollBarEnabled(true);
        webview.setScrollbarFadingEnabled(false);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setContentView(webview);

        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true) ;
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        final Intent i = getIntent();

        url = i.getStringExtra("com.syvorio.hamradio.nkccluster.url");

        final SharedPreferences prefs = getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);

        if (url != null) {
            if (url.contains("://"))
            {
                /// must be a real web URL
                final String scheme = Uri.parse(url).getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                {
                    webview.loadData("<HTML><BODY><H1>ERROR: Unsupported URL</H1></BODY></HTML>", "text/html", "utf-8");
                    return;
                }
                setTitle(url);

                // When the "disableWebImages" preference is true, images are neither fetched from
                // the network nor loaded; this is applied only on the remote-page path.
                if (prefs.getBoolean("disableWebImages", false))
                {
                    settings.setLoadsImagesAutomatically(false);
                    settings.setBlockNetworkImage(true);
                }

                // Load failures show a short toast made of the error string followed by the
                // WebView's description.
                webview.setWebViewClient(new WebViewClient() {
                    public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl)
                    {
                        Toast.makeText(WebBrowser.this, getText(R.string.error) + " " + description, Toast.LENGTH_SHORT).show();
                    }
                });
                // load url
                webview.loadUrl(url);
            }
            else
            {
                setTitle(R.string.help);
                // assume this is a file asset we're loading
                webview.loadUrl("file:///android_asset/" + url);
            }
        } else {
            // With no url extra at all, an inline error page is shown.
            webview.loadData("<HTML><BODY><H1>ERROR: No HTML intent provided</H1></BODY></HTML>", "text/html", "utf-8");
        }
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        // Up goes to the parent activity through NavUtils rather than simply finishing.
        if (itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
