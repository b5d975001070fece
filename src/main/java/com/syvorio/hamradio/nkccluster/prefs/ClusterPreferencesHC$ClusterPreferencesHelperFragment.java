package com.syvorio.hamradio.nkccluster.prefs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;

import unnamed.SaverWarningDialogFragment;

/**
 * Shows one preference XML, named by the "resource" argument, and checks the same keys as
 * ClusterPreferences.
 */
@SuppressLint("NewApi")
public class ClusterPreferencesHC$ClusterPreferencesHelperFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener

{
	int resourceId = 0;
	
	public ClusterPreferencesHC$ClusterPreferencesHelperFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		String keyList[] = new String[]{ "disableScreenSaver", "userQTHLoc", "initialSpots", "callBookSite" };
	    EditTextPreference pref = null;
		
		// Must precede addPreferencesFromResource so values bind to NKCCluster.prefs.
		getPreferenceManager().setSharedPreferencesName("NKCCluster.prefs");
		
		try {
			// getIdentifier returns 0 for an unknown name, and adding resource 0 throws. A missing
			// argument bundle also throws. Both are caught below.
			resourceId = getActivity().getResources().getIdentifier( getArguments().getString("resource"), "xml", getActivity().getPackageName() );
			addPreferencesFromResource( resourceId );

			// Hide password
			pref = (EditTextPreference) findPreference("userPassword");
			if (pref != null) {
				EditText editText = pref.getEditText();
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}

			// Each fragment holds one resource, so any of these lookups may return null.
			pref = (EditTextPreference) findPreference("clusterPort");
			if (pref != null) {
				EditText editText = pref.getEditText();
				editText.setKeyListener(DigitsKeyListener.getInstance());
			}

			for (int i=0; i < keyList.length; ++i)
			{
				Preference prefItem = findPreference( keyList[i] );
		
				if (prefItem != null)
					prefItem.setOnPreferenceChangeListener( this );
			}			
		} catch (Exception e) {
			// Missing or invalid resource argument: the fragment stays empty
		}	
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String key = pref.getKey();
		int message = 0;
		
		if (key.compareTo("disableScreenSaver") == 0)
		{
			if ( ((Boolean) newValue) == true)
			{
				// Requires the host activity to be ClusterPreferencesHC, otherwise the cast
				// throws.
				ClusterPreferencesHC prefActivity = (ClusterPreferencesHC) getActivity();
				
				prefActivity.setHelperFragment( this );
				message = R.string.disable_scren_saver_warning;
			}
		}
		else if (key.compareTo("userQTHLoc") == 0)
		{
			String newLoc = null;
			
			if (newValue instanceof String) {
				newLoc = (String) newValue;
				
				// Values of two characters or fewer are accepted without validation.
				if (newLoc.length() > 2) {
					message = R.string.invalid_locator;
					
					try {
						// Test if locator is valid by constructing MaidenheadLocator with it
				        MaidenheadLocator locator = new MaidenheadLocator( newLoc );
				        message = 0;
				    } catch (IllegalArgumentException ex) {
				        
				    }
				}
			}
		}
		else if ( key.compareTo("callBookSite") == 0)
		{
			String newSite = null;
			CheckBoxPreference pref2;
			
			if (newValue instanceof String) {
				newSite = (String) newValue;
				pref2 = (CheckBoxPreference) findPreference("callBookIsXML");
				
				if (newSite.compareTo( getText(R.string.cb_hamqth_name).toString() ) != 0) {
					if (pref2 != null) {
						pref2.setChecked(false);
						pref2.setEnabled(false);
					}
				}
				else {
					if (pref2 != null)
						pref2.setEnabled(true);			
				}
							
			}
		}
		
		// Every message, including invalid_locator, is shown through SaverWarningDialogFragment
		// under the tag "dialog".
		if (message != 0) SaverWarningDialogFragment.newInstance(message).show(getFragmentManager(), "dialog");
		
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves click handling to the default behaviour.
		return false;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
