/*
 * Runs the single-page preference screen that edits "NKCCluster.prefs", checks certain edits, and
 * reports the chosen cluster node back to the caller when it stops. onCreate binds the screen to
 * that file, registers preferenceListener, inflates five XML sections, then wires the node
 * selector, password masking, digit-only port entry and this activity as change listener for four
 * keys. onPreferenceChange picks a string resource id, and showDialog passes that id to
 * onCreateDialog, which builds the matching warning. The private settingsChanged and nodeChanged
 * flags can be changed only through the static setters. onStop reads both flags to decide whether
 * to store the node in the provider and whether the result is RESULT_OK.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.Toast;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;

import unnamed.ClearLocatorListener;
import unnamed.DisableScreenSaverListener;
import unnamed.KeepScreenSaverListener;
import unnamed.OpenNodeSelectorListener;
import unnamed.PreferenceSyncListener;

public class ClusterPreferences extends PreferenceActivity implements OnPreferenceChangeListener {

    /**
     * Assigned in onCreate; getPrefs returns null if called before that.
     */
    private SharedPreferences preferences;			

    /**
     * Both flags start false and are read only in onStop; without settingsChanged the caller gets
     * RESULT_CANCELED even after edits.
     */
    private boolean settingsChanged = false;
	private boolean nodeChanged = false;
	
	/**
	 * SharedPreferences keeps only weak references to its listeners, so this field is what keeps
	 * the registered listener alive.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
			new PreferenceSyncListener(this);

	public static SharedPreferences getPrefs(ClusterPreferences pref)
	{
		return pref.preferences;
	}

    /**
     * The call order fixes the order of the sections on screen.
     */
    private void loadPreferenceResources()
	{
		addPreferencesFromResource(R.xml.prefs_user_information);
		addPreferencesFromResource(R.xml.prefs_cluster_node);
		addPreferencesFromResource(R.xml.prefs_callbook);
		addPreferencesFromResource(R.xml.prefs_display_settings);
		addPreferencesFromResource(R.xml.prefs_experimental);
	}

    public static void setNodeChanged(ClusterPreferences pref, boolean nodeChanged)
	{
		pref.nodeChanged = nodeChanged;
	}
	
	public static void setSettingsChanged(ClusterPreferences pref, boolean settingsChanged)
	{
		pref.settingsChanged = settingsChanged;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before loadPreferenceResources so the inflated preferences read and write
		// "NKCCluster.prefs" rather than the default preferences file.
		getPreferenceManager().setSharedPreferencesName("NKCCluster.prefs");
        preferences = getSharedPreferences("NKCCluster.prefs", MODE_PRIVATE);

		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

		loadPreferenceResources();

		PreferenceScreen openNodeSelectorScreen = (PreferenceScreen) findPreference("nodeListPlaceholder");
		openNodeSelectorScreen.setOnPreferenceClickListener(new OpenNodeSelectorListener(this));

		// Hide password
		EditTextPreference pswPref = (EditTextPreference) findPreference("userPassword");
		if (pswPref != null) {
			EditText editText = pswPref.getEditText();
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		// DigitsKeyListener limits the port field to digits, though the value is still stored as a
		// string.
		EditTextPreference portPref = (EditTextPreference) findPreference("clusterPort");
		if (portPref != null) {
			EditText editText = portPref.getEditText();
			editText.setKeyListener(DigitsKeyListener.getInstance());
		}

		// "initialSpots" gets this listener too, but onPreferenceChange has no branch for it, so
		// its changes are simply accepted.
		String[] allKeys = { "disableScreenSaver", "userQTHLoc", "initialSpots", "callBookSite" };

		for (int i=0; i < allKeys.length; ++i)
		{
			Preference prefItem = findPreference( allKeys[i] );
	
			if (prefItem != null)
				prefItem.setOnPreferenceChangeListener( this );
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		CharSequence message = null;
		Dialog dialog        = null;

		AlertDialog.Builder builder = null;

		// Dialog ids are string resource ids, so the same id selects the case and supplies the
		// text.
		switch (id)
		{
		case R.string.disable_scren_saver_warning:

			message = getText(R.string.disable_scren_saver_warning) + " " + getText(R.string.are_you_sure);
			
			// The dialog theme wrapper gives only this confirmation the dialog style; the other
			// builders use the activity itself.
			ContextThemeWrapper context = new ContextThemeWrapper(this,
				    android.R.style.Theme_Dialog);
			
			builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.warning)
			       .setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton(R.string.ok, new DisableScreenSaverListener(this))
			       .setNegativeButton(R.string.cancel, new KeepScreenSaverListener(this));

			dialog = builder.create();
			break;

		case R.string.invalid_locator:
				
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning)
		       .setMessage( String.format( getString(R.string.invalid_locator), preferences.getString("userQTHLoc", "")))
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new ClearLocatorListener(this));
			
			dialog = builder.create();
			break;
				
		default:
			// Any other non-zero id is shown as a plain warning with one OK button; id 0 yields no
			// dialog.
			message = (id != 0) ? getText(id) : null;

			if (message != null)
			{
			    builder = new AlertDialog.Builder(this);
			    builder.setMessage(message)
			    .setTitle(R.string.warning)			    
			    .setCancelable(false)
			    .setPositiveButton(R.string.ok, null)
			    .setIcon(android.R.drawable.ic_menu_info_details);
			    
			    dialog = builder.create();
			}
			break;
		}

		return dialog;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String key = pref.getKey();
		int message = 0;
		
		// Every branch ends in returning true, so the new value is always saved and the dialog
		// only warns.
		if (key.compareTo("disableScreenSaver") == 0)
		{
			if ( ((Boolean) newValue) == true)
			{
				message = R.string.disable_scren_saver_warning;
			}
		}
		else if (key.compareTo("userQTHLoc") == 0)
		{
			String newLoc = null;
			
			if (newValue instanceof String) {
				newLoc = (String) newValue;
				
				// Values of up to two characters are not checked; for "JO6", the MaidenheadLocator
				// constructor runs and an IllegalArgumentException leaves message set to
				// invalid_locator.
				if (newLoc.length() > 2) {
					message = R.string.invalid_locator;
					
					try {
						// Test if locator is valid by constructing MaidenheadLocator with it
				        new MaidenheadLocator( newLoc );
				        message = 0;
				    } catch (IllegalArgumentException ex) {
				        
				    }
				}
			}
		}
		else if ( key.compareTo("callBookSite") == 0)
		{
			String newSite = null;
			CheckBoxPreference xmlPref;
			
			if (newValue instanceof String) {
				newSite = (String) newValue;
				xmlPref = (CheckBoxPreference) findPreference("callBookIsXML");
				
				// Any site other than the HamQTH name unchecks and disables "callBookIsXML";
				// choosing HamQTH only re-enables it and leaves it unchecked.
				if (newSite.compareTo( getText(R.string.cb_hamqth_name).toString() ) != 0) {
					if (xmlPref != null) {
						xmlPref.setChecked(false);
						xmlPref.setEnabled(false);
					}
				}
				else {
					if (xmlPref != null)
						xmlPref.setEnabled(true);			
				}
							
			}
		}
		
		if (message != 0) showDialog(message);
		
		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (settingsChanged)
		{
			if (nodeChanged) {
		    	// Updates the row whose node name matches and inserts one only if no row was
		    	// updated. Defaults are "NO_NODE", "localhost" and "23", and the type USER_DEFINED
		    	// keeps the row visible in both selector modes.
		    	ContentValues values = new ContentValues();
		    	
		    	values.put("node", preferences.getString("clusterNode", "NO_NODE") );
		    	values.put("host", preferences.getString("clusterHost", "localhost") );
		    	values.put("port", preferences.getString("clusterPort", "23") );
		    	values.put("type", "USER_DEFINED" );

		    	int updated =
		        getContentResolver().update( Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"),
		              values,
		              "node=?",
		              new String[] { preferences.getString("clusterNode", "NO_NODE") });
		    	
		    	if (updated < 1) {
		    		getContentResolver().insert(Uri.withAppendedPath(ClusterProvider.contentUri, "nodes"), values);
		    	}
			}

			Toast.makeText(getApplicationContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();
						
			// The extras carry the current node, host, port and user name for the calling
			// activity, with an empty string or port "23" when a key is missing.
			Intent data = new Intent();
			data.putExtra("com.syvorio.hamradio.nkccluster.clusterNode", preferences.getString("clusterNode", ""));
			data.putExtra("com.syvorio.hamradio.nkccluster.clusterHost", preferences.getString("clusterHost", ""));
			data.putExtra("com.syvorio.hamradio.nkccluster.clusterPort", preferences.getString("clusterPort", "23"));
			data.putExtra("com.syvorio.hamradio.nkccluster.userName", preferences.getString("userName", ""));
			
			setResult(RESULT_OK,data);			
		}
		else
			setResult(RESULT_CANCELED);
	}
}
