/*
 * Watches settings changes and flags the activity for reconnection when a connection-related value
 * changes. Host, port, user name and password count only when the new value differs from what the
 * activity currently uses. First name, QTH and home node count whenever the new value is
 * non-empty, and cbMode always counts. A changed user name also restarts the license check on the
 * activity's TelnetService.
 */
package unnamed;

import android.content.SharedPreferences;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;

public class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final ClusterClientMainHD activity;

	public PreferenceChangeListener(ClusterClientMainHD activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Only the first matching key branch runs. A removed key reads as empty text and so counts as
	 * a change unless the current value is also empty. The port is compared as text, so a stored
	 * "0023" against a current port 23 still flags a reconnect.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// if changed preference is for connection we shall reconnect
		if (key.compareTo("clusterHost") == 0 && sharedPreferences.getString(key, "").compareTo(ClusterClientMainHD.getClusterHost(activity)) != 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		}
		else if (key.compareTo("clusterPort") == 0 && sharedPreferences.getString(key, "").compareTo(Integer.toString(ClusterClientMainHD.getClusterPort(activity))) != 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		}
		else if (key.compareTo("userName") == 0 && sharedPreferences.getString(key, "").compareTo(ClusterClientMainHD.getUserName(activity)) != 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
			// The license check sends the callsign, so it is redone for the new name.
			ClusterClientMainHD.getTelnetService(activity).startLicenseCheck();
		}
		else if (key.compareTo("userPassword") == 0 && sharedPreferences.getString(key, "").compareTo(ClusterClientMainHD.getUserPassword(activity)) != 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		} 
		else if (key.compareTo("userFirstName") == 0 && sharedPreferences.getString(key, "").length() > 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		}
		else if (key.compareTo("userQTH") == 0 && sharedPreferences.getString(key, "").length() > 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		}
		else if (key.compareTo("userHomeNode") == 0 && sharedPreferences.getString(key, "").length() > 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		}
		else if (key.compareTo("cbMode") == 0) {
			ClusterClientMainHD.setReconnectPending(activity, true);
		}
	}
}
