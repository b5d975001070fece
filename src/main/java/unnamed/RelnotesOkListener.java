/*
 * On OK in the release notes dialog, records the shown version as lastRelnotesShown and schedules
 * the activity's startup task one second later on the UI handler.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.syvorio.hamradio.nkccluster.ClusterClient;

class RelnotesOkListener implements OnClickListener
	{
	final AlertDialogFragment fragment;
	private final String relnotesVersion;

	RelnotesOkListener(AlertDialogFragment dialogFragment,String version)
		{
		this.fragment=dialogFragment;
		relnotesVersion=version;
		}
	
	@Override
	public void onClick(DialogInterface dialog,int which)
		{
		SharedPreferences.Editor	ed;
	
		ed=AlertDialogFragment.prefs.edit();
		ed.putString("lastRelnotesShown",relnotesVersion);
		ed.commit();
		// The cast requires the hosting activity to be a ClusterClient. Uptime plus 1000 means one
		// second after the click.
		ClusterClient.uiHandler.postAtTime(((ClusterClient)fragment.getActivity()).startupTask,SystemClock.uptimeMillis()+1000);
		}
	}
