/*
 * Reports page loading progress in the help browser's title as the loading text with a percentage,
 * then shows the browser's url once progress reaches 100.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.HelpBrowser;

public class HelpChromeClient extends WebChromeClient
	{
	final HelpBrowser	browser;

	public HelpChromeClient(HelpBrowser browser)
		{
		super();
		this.browser=browser;
		}

	@Override
	public void onProgressChanged(WebView view,int progress)
		{		
		// Example: progress 40 gives the loading text followed by " [ 40% ]".
		if	(progress < 100)
			browser.setTitle(browser.getText(R.string.loading)+" [ "+progress+"% ]");
		else
			browser.setTitle(browser.url);
		}
	}
