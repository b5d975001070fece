/*
 * Shows a crash report file in a WebView and answers the crash report dialog with the user's
 * decision. The caller's intent supplies the URL. On Send that same intent is returned with
 * RESULT_OK, so its comment and email extras go back; Up returns RESULT_CANCELED.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvorio.hamradio.nkccluster.R;

public class CrashPreviewWebBrowser extends AppCompatActivity
{
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.crash_reporter_preview );

        // The toolbar from the layout becomes the action bar when present, so the Up arrow can be
        // shown.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.crash_reporter_toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true) ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.crash_preview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                    // send cancel result back
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.crash_preview_menu_send: // menu item ID
                {
                    // send OK result back
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // The URL is loaded again on every resume; if the layout has no webview or no URL was
        // given, the page stays blank.
        super.onResume();
        final WebView webview = (WebView) findViewById(R.id.webview);

        final String url = getIntent().getStringExtra("com.syvorio.hamradio.nkccluster.url");

        if ((webview != null) && (url != null))
        {
            webview.loadUrl(url);
        }

    }
}
