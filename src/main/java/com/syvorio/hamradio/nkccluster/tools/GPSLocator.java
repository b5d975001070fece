/*
 * Shows the user's GPS position as a Maidenhead locator, satellite count, decimal
 * latitude/longitude and, when available, a map marker. onStart registers this activity for GPS
 * fixes and satellite status, and onStop removes both. Each fix rebuilds the locator and updates
 * the views; the first fix with a map also places a marker and asks whether to save. The save menu
 * item stores the locator in "NKCCluster.prefs" and returns it as the activity result. The last
 * position survives recreation through the saved instance state.
 */
package com.syvorio.hamradio.nkccluster.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import unnamed.CallsignInfo;
import unnamed.DxccResolver;
import unnamed.LocationDialogFragment;
import unnamed.PrefixInfo;
import unnamed.PrefixLookup;

/*
 * Functions using a GPS receiver device to determine and display the current Maidenhead location of the user.
 */

public class GPSLocator extends SherlockFragmentActivity implements LocationListener, GpsStatus.Listener, View.OnClickListener {
    private LocationManager locationManager = null;
    private ProgressBar progressBar = null;
    private TextView locatorView = null;
    private TextView satellitesView = null;
    private TextView latitudeView = null;
    private TextView longitudeView = null;
    private GpsStatus gpsStatus = null;
    /**
     * Null until the first fix, or until onStart rebuilds it from a restored position; the save
     * item does nothing while it is null.
     */
    private MaidenheadLocator locator = null;
    private GoogleMap map = null;
    private PrefixLookup callSignLookup = null;
    /**
     * Set once the first fix has drawn the marker, so later fixes only update the text views. It
     * stays false when there is no map.
     */
    private boolean gotFix = false;
    /**
     * Written by each fix, saved in onSaveInstanceState and read back in onCreate, so that onStart
     * can redraw the marker after recreation.
     */
    private LatLng position = null;
    private String userName = null;
    
    public static MaidenheadLocator getLocator(GPSLocator activity) {
        return activity.locator;
    }
    
	/**
	 * Replaces any dialog tagged "dialog" with a LocationDialogFragment for the given string
	 * resource. Returns null for id 0 or when building or showing the dialog throws.
	 */
	public LocationDialogFragment showMessageDialog(int messageId) {
		LocationDialogFragment newFragment = null;
		if (messageId != 0) {
			try {
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			    Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("dialog");
			    if (prevFragment != null) {
			        ft.remove(prevFragment);
			    }
			    // Putting the transaction on the back stack lets Back dismiss the new dialog and
			    // bring back a removed one.
			    ft.addToBackStack(null);
	
			    // Create and show the dialog.
			    newFragment = LocationDialogFragment.newInstance(messageId);
			    newFragment.show(ft, "dialog");
			} catch (Exception e) {
				newFragment = null;
			}
		} 
		return newFragment;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // If inflating gps_locator throws NoClassDefFoundError, the gps_locator_panel layout is
        // used instead.
        try {
            setContentView(R.layout.gps_locator);
        } catch (java.lang.NoClassDefFoundError e) {
            setContentView(R.layout.gps_locator_panel);
        } 
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        progressBar = (ProgressBar) findViewById(R.id.gps_loc_progress_bar);
        locatorView = (TextView) findViewById(R.id.gps_loc_locator);
        satellitesView = (TextView) findViewById(R.id.gps_loc_visible_sats);
        latitudeView = (TextView) findViewById(R.id.gps_loc_latitude);
        longitudeView = (TextView) findViewById(R.id.gps_loc_longitude);
       
        // Check that we have a Google maps fragment in the main panel to use, then check for Google play support before trying to use it
        if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {       
            // map stays null when Play services are not available, when the classes are missing or
            // when no map fragment exists; every later map use checks for null.
            try {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) { 
                    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
                }
            } catch (java.lang.NoClassDefFoundError e) {
            }
        }
        
        if (savedInstanceState != null) {
            // Both keys are written together, and only when a position existed.
            if (savedInstanceState.containsKey("currentLat") && savedInstanceState.containsKey("currentLon")) {
                position = new LatLng(savedInstanceState.getDouble("currentLat"), savedInstanceState.getDouble("currentLon"));
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.getSupportMenuInflater().inflate(R.menu.gpslocator_menu, menu);
        return true;
    }
    
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                int visibleSatellites = 0;
                // Passing the previous gpsStatus lets the manager fill it in again. The count is
                // the number of satellites in the latest status.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                for (@SuppressWarnings("unused") GpsSatellite SatelliteUnderInvestigation : gpsStatus.getSatellites()) {
                    visibleSatellites++;
                }
                satellitesView.setText(Integer.toString(visibleSatellites));
                break;
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
        position = new LatLng(location.getLatitude(), location.getLongitude());
        // Rebuilt from the raw coordinates on every fix, so the displayed and saved locator always
        // has six characters.
        locator = new MaidenheadLocator(location.getLatitude(), location.getLongitude());
        if (locatorView != null) {
            locatorView.setText(locator.toLocatorString());
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (latitudeView != null) {
            // FORMAT_DEGREES gives decimal degrees, not degrees-minutes-seconds.
            latitudeView.setText(Location.convert(locator.getLatitude(), Location.FORMAT_DEGREES));
        }
        if (longitudeView != null) {
            longitudeView.setText(Location.convert(locator.getLongitude(), Location.FORMAT_DEGREES));
        }
        if (map != null) {
            // Only the first fix adds the marker, centres the camera, zooms to level 12 over 2000
            // ms and asks whether to save the location.
            if (gotFix == false) {
                map.addMarker(new MarkerOptions().position(position).title(userName).snippet(locator.toLocatorString())).showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLng(position));
                map.animateCamera(CameraUpdateFactory.zoomTo(12f), 2000, null);
                gotFix = true;
                showMessageDialog(R.string.save_location_qry);
            }
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.gpslocator_menu_save:
	        	// Nothing is saved before the first fix or a restored position. The six-character
	        	// locator goes under "userQTHLoc", and back to a caller that asked for it (wizard).
	        	if (locator != null) {
	        		String locatorStr = locator.toLocatorString();
	        		if (locatorStr.length() > 0) {
	        			SharedPreferences prefs = getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
	        			SharedPreferences.Editor ed = prefs.edit();
	        			ed.putString("userQTHLoc", locatorStr);
	        			ed.commit();
	        			Toast.makeText(this, String.format(getString(R.string.saved), locatorStr), Toast.LENGTH_SHORT).show();
	        			// The result is set without finishing, so the caller receives it when the
	        			// user leaves, for example through Home.
	        			setResult(RESULT_OK, new Intent().putExtra("com.syvorio.hamradio.nkccluster.QTH", locatorStr));
	        		}
	        	}
	            return true;
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // GONE hides the spinner while GPS is off; onProviderEnabled shows it again until the next
        // fix makes it INVISIBLE.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProviderEnabled(String provider) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (position != null) {
            savedInstanceState.putDouble("currentLat", position.latitude);
            savedInstanceState.putDouble("currentLon", position.longitude);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // The manager is looked up on each start, and onStop uses the same instance to unregister.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // When GPS is off, a dialog explains it, but the listeners are still registered, so
        // turning GPS on later brings fixes without restarting.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showMessageDialog(R.string.gps_disabled);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        locationManager.addGpsStatusListener(this);
        try {
        	// Asks for updates at most every 10000 ms with no minimum distance.
        	// requestLocationUpdates throws IllegalArgumentException when the GPS provider does
        	// not exist, which shows the same dialog.
        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
        } catch (IllegalArgumentException e) {
        	showMessageDialog(R.string.gps_disabled);
        }
        
        if (map != null) {
            SharedPreferences prefs = getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
            // cbMode selects a DxccResolver instead of a PrefixLookup for resolving the user's own
            // callsign.
            if (prefs.getBoolean("cbMode", false)) {
                callSignLookup = new DxccResolver(this);
            } else {
                callSignLookup = new PrefixLookup(this);
            }
            userName = prefs.getString("userName", "").trim();
            // Names shorter than three characters are not looked up, so the map keeps its default
            // camera.
            if (userName.length() >= 3) {
	            CallsignInfo result = callSignLookup.resolve(userName);
	            if (result != null) {
	                PrefixInfo info = result.getPrefixInfo();
	                if (info != null) {
	                    // With no restored position, the camera starts over the callsign's prefix
	                    // location. With one, the locator and marker are rebuilt from it, so
	                    // saving works before a new fix arrives.
	                    if (position == null) {
	                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(info.latitude, info.longitude)));
	                    } else {
	                        locator = new MaidenheadLocator(position.latitude, position.longitude);
	                        map.addMarker(new MarkerOptions().position(position).title(userName).snippet(locator.toLocatorString())).showInfoWindow();
	                        map.moveCamera(CameraUpdateFactory.newLatLng(position));
	                    }
	                }
	            }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the updates and the status listener that onStart requested.
        locationManager.removeUpdates(this);
        locationManager.removeGpsStatusListener(this);
    }
        
}
