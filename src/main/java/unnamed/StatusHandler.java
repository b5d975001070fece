/*
 * Runs on the activity side and turns service messages into UI changes. Code 4 shows a dialog from
 * text or a resource id, code 12 reacts to a license result, and code 13 updates the progress bar
 * and the coloured status line. Code 2, the registration acknowledgement, is ignored, and unknown
 * codes are logged and passed to the base Handler.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.billing.DonationGPlay;

public class StatusHandler extends Handler {
	final ClusterClientMainHD activity;
	
	public StatusHandler(ClusterClientMainHD activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 2:
			return;
		case 4:
			if (message.obj instanceof String) {
				activity.showDialogFragmentText((String)message.obj);
			} 
			else if (message.obj instanceof Integer) {
				activity.showDialogFragment(((Integer)message.obj).intValue());
			}
			break;
		case 12:
			// A message whose obj is not a LicenseInfo fails the cast and is skipped without any
			// UI change.
			try {
				LicenseInfo info = (LicenseInfo)message.obj;
				
				// Compared ignoring case, so "NONE" and "none" both show the no-license dialog.
				if (info.licenseType.compareToIgnoreCase("None") == 0) {
					activity.showDialogFragment(R.string.no_license);  
				}
				else if (info.added != null && info.lastUpdated != null && info.licenseType.compareToIgnoreCase("Free") == 0) {
					// if it's a "Free" license and it's been 30 days since first used see if we can offer to create a donation
					if ((info.lastUpdated.intValue() - info.added.intValue()) >= 30*24*60*60) {
						// only offer the donation screen once every 5 days
						if ((((info.lastUpdated.intValue() - info.added.intValue()) / (24*60*60)) % 5) == 0) { 
							// Example: added at day 0 and lastUpdated at day 35 gives 35 days,
							// which is at least 30 and divisible by 5, so the donation screen
							// opens; day 36 leaves remainder 1 and does not. Whole days are
							// truncated, so 35.9 days counts as 35.
							activity.startActivity(new Intent().setClass(activity, DonationGPlay.class)); 												
						}
					}
					
				}
			}
			catch (ClassCastException cce) {;}
			break;
		case 13:
			{
				ProgressBar progressIndicator = (ProgressBar)activity.findViewById(R.id.main_progress_bar);
				
				// Any positive state first resets the bar to zero and shows it; states 4 and 16
				// then fill and hide it again.
				if (progressIndicator != null && message.arg1 > 0) {
					progressIndicator.setProgress(0);
					progressIndicator.setVisibility(View.VISIBLE);
				}
				
				SpannableStringBuilder statusMessage = null; 
				
				// States 1 and 2 show connecting in yellow, 4 and 16 connected in green, 8 the
				// sent spot command in green, and 0 disconnected in red. Any other value leaves
				// the status line unchanged.
				switch(message.arg1) {
				case 1:
				case 2:
					String txt = activity.getText(R.string.connecting).toString();  
					statusMessage = new SpannableStringBuilder(""); 
					statusMessage.append(txt);
					statusMessage.setSpan(new ForegroundColorSpan(0xffffff00), 0, statusMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (progressIndicator != null) {
						progressIndicator.setVisibility(View.VISIBLE);
					}
					break;
				case 4:
				case 16:
					txt = activity.getText(R.string.connected).toString();
					statusMessage = new SpannableStringBuilder(""); 
					statusMessage.append(txt);
					statusMessage.setSpan(new ForegroundColorSpan(0xff00ff00), 0, statusMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (progressIndicator != null) {
						progressIndicator.setProgress(progressIndicator.getMax());
						progressIndicator.setVisibility(View.GONE);
					}
					break;
				case 8:
					txt = activity.getText(R.string.sent).toString();
					statusMessage = new SpannableStringBuilder(""); 
					statusMessage.append(txt + " "); 
					// If initialSpots is not a number, the line shows only the sent text, without
					// the colour span.
					try {
						// Example: initialSpots "10" with command "show/dx" gives "show/dx 10" on
						// a DX Spider node and "show/dx/10" on others.
						int nCount = Integer.parseInt(activity.prefs.getString("initialSpots", "10"));
						if (ClusterClientMainHD.getTelnetService(activity).getClientStatus() == ClusterType.DX_SPIDER) {
							statusMessage.append(activity.prefs.getString("shdxCommand", "show/dx") + " " + nCount);
						}
						else {
							statusMessage.append(activity.prefs.getString("shdxCommand", "show/dx") + "/" + nCount);
						}
						statusMessage.setSpan(new ForegroundColorSpan(0xff00ff00), 0, statusMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					catch (NumberFormatException nfe) {
						
					}
					if (progressIndicator != null) {
						progressIndicator.setVisibility(View.VISIBLE);
					}
					break;
				case 0:
					txt = activity.getText(R.string.disconnected).toString();  
					statusMessage = new SpannableStringBuilder(""); 
					statusMessage.append(txt);
					statusMessage.setSpan(new ForegroundColorSpan(0xffff0000), 0, statusMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (progressIndicator != null) {
						progressIndicator.setProgress(0);
						progressIndicator.setVisibility(View.GONE);
					}
					break;
				}
				
				// statusMessage is null only when arg1 matched none of the states above.
				if (statusMessage != null) {
					TextView status = (TextView)activity.findViewById(R.id.main_status_text);
					if (status != null) {
						if (statusMessage != null) {
							status.setText(statusMessage);
						}
					}
				}
			}
			break;
		default:
			Log.w("ClusterClient", "don't know what to do with this message");
			super.handleMessage(message);
			return;
		}
	}
	
}
