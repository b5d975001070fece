/*
 * Opens WebBrowser with a URL extra and reads what its WebView loaded. http and https addresses
 * load unchanged, whatever the case of the scheme. A bare name loads from the app's assets. file,
 * javascript and ftp addresses load nothing and get a page that says Unsupported URL.
 */
package com.syvorio.hamradio.nkccluster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    static ShadowWebView open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebBrowser.class).putExtra("com.syvorio.hamradio.nkccluster.url", url);
        WebBrowser b = Robolectric.buildActivity(WebBrowser.class, i).setup().get();
        // The WebView is the first child of the content frame.
        return shadowOf((WebView) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void showsHttpAndHttpsPagesAndAssetsAndRejectsOtherSchemes() {
        assertEquals("http://www.syvorio.com/hamradio/help.html", open("http://www.syvorio.com/hamradio/help.html").getLastLoadedUrl());
        // An upper-case scheme is accepted and passed on exactly as given.
        assertEquals("HTTPS://example.org/", open("HTTPS://example.org/").getLastLoadedUrl());
        // A bare file name is loaded from under android_asset.
        assertEquals("file:///android_asset/eula.txt", open("eula.txt").getLastLoadedUrl());
        for (String bad : new String[] { "file:///data/data/x", "javascript://alert(1)", "ftp://example.org/" }) {
            ShadowWebView w = open(bad);
            // Nothing was loaded by URL; the rejection arrives as loaded data instead.
            assertNull(w.getLastLoadedUrl());
            assertTrue(w.getLastLoadData().data.contains("Unsupported URL"));
        }
    }
}
