/*
 * Shows settings as a list of headers on newer Android versions. Each header opens a
 * ClusterPreferencesHelperFragment whose "resource" argument names the XML file to inflate. The
 * activity loads "NKCCluster.prefs" into a static field, and the Up button returns to
 * ClusterClientMainHD. The helper fragment applies the same checks as the single-page screen, but
 * shows warnings through SaverWarningDialogFragment. When enabling the screen saver option, it
 * stores itself in the activity through setHelperFragment.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;
import java.util.List;
import unnamed.SaverWarningDialogFragment;

@SuppressLint("NewApi")
public class ClusterPreferencesHC extends PreferenceActivity
{
	/**
	 * Static, so it stays readable without an activity reference; onCreate sets it each time and
	 * it is null before the first onCreate.
	 */
	public static SharedPreferences preferences = null;
    /**
     * Set only when a fragment is about to show the screen saver warning, so it refers to the
     * fragment that showed it last.
     */
    public ClusterPreferencesHelperFragment helperFragment = null;
	
	public void setHelperFragment(ClusterPreferencesHelperFragment frag)
	{
		helperFragment = frag;
	}

    @SuppressLint("NewApi")
	@Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }		

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Hides the title bar only below Honeycomb; on newer versions the title area stays, which
		// carries the Up button handled below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		    requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = getSharedPreferences("NKCCluster.prefs", MODE_PRIVATE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true with no items added keeps the options menu empty.
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button	        	
	        	Intent intent = new Intent(this, ClusterClientMainHD.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
	            finish();
	            return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public static class ClusterPreferencesHelperFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener

	{
		int resourceId = 0;
		
		public ClusterPreferencesHelperFragment() {
			
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			
			String keyList[] = new String[]{ "disableScreenSaver", "userQTHLoc", "initialSpots", "callBookSite" };
		    EditTextPreference pref = null;
			
			// Has to precede addPreferencesFromResource so the fragment's preferences are bound to
			// the shared "NKCCluster.prefs" file.
			getPreferenceManager().setSharedPreferencesName("NKCCluster.prefs");
			
			try {
				// Resolves the argument name as an xml resource, so "prefs_callbook" becomes its
				// id. A missing argument or unknown name throws, and the catch below leaves the
				// page empty.
				resourceId = getActivity().getResources().getIdentifier( getArguments().getString("resource"), "xml", getActivity().getPackageName() );
				addPreferencesFromResource( resourceId );

				// Hide password
				pref = (EditTextPreference) findPreference("userPassword");
				if (pref != null) {
					EditText editText = pref.getEditText();
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

				pref = (EditTextPreference) findPreference("clusterPort");
				if (pref != null) {
					EditText editText = pref.getEditText();
					editText.setKeyListener(DigitsKeyListener.getInstance());
				}

				// Only keys present in this page's XML are found; the others return null and are
				// skipped.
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
				// Only switching the option on triggers the warning; switching it off needs no
				// confirmation.
				if ( ((Boolean) newValue) == true)
				{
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
					
					// Locators of two characters or fewer are accepted without a check, as on the
					// single-page screen.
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
					
					// A site other than the HamQTH name forces "callBookIsXML" off and disabled;
					// this works only when that checkbox is on the same page.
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
			
			// The warning is a DialogFragment tagged "dialog", shown only when a branch above left
			// a non-zero message; the change itself is always kept.
			if (message != 0) SaverWarningDialogFragment.newInstance(message).show(getFragmentManager(), "dialog");
			
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Returning false reports the click as not handled, so default handling proceeds.
			return false;
		}
		
		
		@Override
		public void onResume()
		{
			super.onResume();
		}
	}
}
