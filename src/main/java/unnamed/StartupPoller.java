/*
 * Polls once a second on the UI handler until both loader flags are set, starting the country
 * loader once the cluster loader is done. It then turns off automatic updates and, if an
 * eulaAcceptedDate preference exists, opens the main screen.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.syvorio.hamradio.nkccluster.ClusterClient;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;

public class StartupPoller implements Runnable {

    final ClusterClient client;

    public StartupPoller(ClusterClient ctx) {
        client=ctx;
    }


	public void run() {
		if (!(ClusterClient.skipDxInfoUpdate && ClusterClient.skipCountryListUpdate)) {
			// Country loading starts only after the cluster list is done, and only if that loader
			// has not run yet.
			if (ClusterClient.skipDxInfoUpdate && ClusterClient.getCountryLoader(client).getStatus() == AsyncTask.Status.PENDING) {
	    		ClusterClient.getCountryLoader(client).execute(
	    				new Void[] {});
			}
			// Recurse
			ClusterClient.uiHandler.postAtTime(this, SystemClock.uptimeMillis()+1000);
		} else {
	        // Suppress repeats
			SharedPreferences.Editor ed = ClusterClient.getPrefs(client).edit();
			ed.putBoolean("automaticUpdate", false);
			ed.commit();
	    	if (ClusterClient.getPrefs(client).contains("eulaAcceptedDate")) {
	    		client.startActivity(new Intent().setClass(client, ClusterClientMainHD.class));
	    		client.finish();
	    	}
		}
	}
}
