/*
 * Keeps the node, host and port preferences of ClusterPreferences consistent. A change of
 * clusterNode looks the node up in the provider's nodes table and copies its host and port, or for
 * an unknown node may flag it for the node list; either way settings are flagged as changed. A
 * change of clusterHost or clusterPort copies the value from the ClusterPreferences store into the
 * store that reported it.
 */
package unnamed;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferences;

public class PreferenceSyncListener implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	final ClusterPreferences preferences;

	public PreferenceSyncListener(ClusterPreferences prefs) {
		this.preferences=prefs;
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Cursor cursor;
		SharedPreferences.Editor prefEditor;
				
		if (key.compareTo("clusterNode")==0) {
			
			// The node value is passed as a selection argument; the default "*" matches only a
			// node of that name.
			cursor=preferences.managedQuery(Uri.withAppendedPath(ClusterProvider.contentUri,"nodes"), 
					new String[] { android.provider.BaseColumns._ID, "node", "host", "port"},
					"node=?",
					new String[] { ClusterPreferences.getPrefs(preferences).getString("clusterNode", "*") }, 
					"node");
			
			// Only the first matching row is used, and host and port are stored as strings.
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
								
				prefEditor=prefs.edit();
				prefEditor.putString("clusterHost", cursor.getString(cursor.getColumnIndex("host")));
				prefEditor.putString("clusterPort", cursor.getString(cursor.getColumnIndex("port")));
				prefEditor.commit();
			}
			else
				if (cursor.getCount()==0) {
					// new manual entry
					if (ClusterPreferences.getPrefs(preferences).getBoolean("saveToNodeList", false))
						ClusterPreferences.setNodeChanged(preferences, true);
					}
			// Reached whether or not the node was found.
			ClusterPreferences.setSettingsChanged(preferences, true);
		}
		else if ((key.compareTo("clusterHost")==0) || (key.compareTo("clusterPort")==0)) {
			// detach while copying the value so the edit does not trigger this listener again
			ClusterPreferences.getPrefs(preferences).unregisterOnSharedPreferenceChangeListener(preferences.preferenceListener);
			
			// The value is read from ClusterPreferences.getPrefs and written into the reporting
			// store; when both are the same store this rewrites the same value.
			prefEditor=prefs.edit();
			prefEditor.putString(key, ClusterPreferences.getPrefs(preferences).getString(key, ""));
			prefEditor.commit();

			ClusterPreferences.getPrefs(preferences).registerOnSharedPreferenceChangeListener(preferences.preferenceListener);			
			
		}
	}

}
