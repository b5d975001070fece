/*
 * Runs the main screen. An action-bar list switches the content pane between the spots and
 * announcements fragments, and the menu queues connection commands on TelnetService or opens the
 * other screens. onCreate builds the navigation, loads host, port and credentials from
 * preferences, then starts and binds the service. onResume reloads those settings and, when the
 * reconnect flag is set, disconnects, clears stored spots and announcements, and connects again.
 * Results from the spot form (code 1) and callsign search (code 5) arrive in onActivityResult.
 * Fragment callbacks route band, spot and callsign selections to the right fragments.
 */
package com.syvorio.hamradio.nkccluster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvorio.hamradio.nkccluster.billing.DonationGPlay;
import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferences;
import com.syvorio.hamradio.nkccluster.prefs.ClusterPreferencesHC;
import com.syvorio.hamradio.nkccluster.prefs.ConfiguratorWizard;
import com.syvorio.hamradio.nkccluster.prefs.FilterPreferences;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;
import com.syvorio.hamradio.nkccluster.tools.GPSLocator;
import com.syvorio.hamradio.nkccluster.ui.BandSelectorFragment;
import com.syvorio.hamradio.nkccluster.ui.CallsignSearch;
import com.syvorio.hamradio.nkccluster.ui.ClusterRawOutput;
import com.syvorio.hamradio.nkccluster.ui.HelpBrowser;
import com.syvorio.hamradio.nkccluster.ui.SpotsFragment;
import com.syvorio.hamradio.nkccluster.ui.SubmitDX;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import unnamed.AnnouncementsFragment;
import unnamed.AlertDialogFragment;
import unnamed.BitmapCache;
import unnamed.CallsignInfo;
import unnamed.ClusterNodeAdapter;
import unnamed.ImageLoader;
import unnamed.MainServiceConnection;
import unnamed.PreferenceChangeListener;
import unnamed.SpotDetailsFragment;
import unnamed.StatusHandler;

/** 
 * Main activity of the application, and connector of all other
 * important GUI elements.
 */
public class ClusterClientMainHD extends SherlockFragmentActivity 
	implements ActionBar.OnNavigationListener,
	HamQTHWorkerFragment.OnResolvedCallSignListener, 
	BandSelectorFragment.OnBandSelectedListener, 
	SpotsFragment.OnSpotSelectedListener
{

	private String clusterHost;
	private int clusterPort;
	private String userName;
	private String userPassword;
	/**
	 * Starts at -1, so the first navigation callback never matches it and always builds the
	 * content.
	 */
	private int selectedNavIndex = -1;

	private ImageLoader imageLoader = null;

	// Service management
	private TelnetService telnetService;
	private boolean serviceBound = false;
	/**
	 * Set from outside through setReconnectPending and consumed by onResume, which clears it after
	 * reconnecting.
	 */
	private boolean reconnectPending = false;
	public SharedPreferences prefs;
	public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PreferenceChangeListener(this);

	// Locals for service and callsign resolver fragment handlings
	private String selectedBand = null;
	private HamQTHWorkerFragment hamQthFragment = null;

	// Hook for telnet service connection
	private ServiceConnection serviceConnection = new MainServiceConnection(this);
	public Handler incomingHandler = new StatusHandler(this);
	/**
	 * Wraps incomingHandler. It is passed as replyTo in the message sent from onDestroy.
	 */
	public final Messenger messenger = new Messenger(incomingHandler);
	
	/**
	 * These static accessors take the activity explicitly, so outside objects can read the
	 * connection settings and supply the service reference and flags. Within this class,
	 * telnetService is never assigned anywhere else.
	 */
	public static TelnetService getTelnetService(ClusterClientMainHD activity) {
		return activity.telnetService;
	}

	public static void setTelnetService(ClusterClientMainHD activity, TelnetService service) {
		activity.telnetService = service;
	}

	public static void setServiceBound(ClusterClientMainHD activity, boolean value) {
		activity.serviceBound = value;
	}

	public static String getClusterHost(ClusterClientMainHD activity) {
		return activity.clusterHost;
	}

	public static void setReconnectPending(ClusterClientMainHD activity, boolean value){
		activity.reconnectPending = value;
	}
	
	public static int getClusterPort(ClusterClientMainHD activity) {
		return activity.clusterPort;
	}
	
	public static String getUserName(ClusterClientMainHD activity) {
		return activity.userName;
	}
	
	public static String getUserPassword(ClusterClientMainHD activity) {
		return activity.userPassword;
	}
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	/**
	 * Public function for displaying managed dialog fragments.
	 * @param stringId string resource of the dialog to show
	 */
	public void showDialogFragment(int stringId)
	{
		// Any existing "dialog" fragment is removed in the same transaction, so a new dialog
		// replaces the old one, and the transaction goes on the back stack. Exceptions are
		// discarded, so the caller gets no sign when no dialog appears.
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction xact = fm.beginTransaction();
			Fragment dlg = getSupportFragmentManager().findFragmentByTag("dialog");
			if(dlg != null) {
				xact.remove(dlg);
			}
			xact.addToBackStack(null);

			AlertDialogFragment alert = AlertDialogFragment.newInstanceForTitle(stringId);
			alert.show(xact, "dialog");
		} catch (Exception e) {
			;
		}
	}

	public void showDialogFragmentText(String text)
	{
		// Same replacement steps as showDialogFragment, but the dialog body is the given text
		// instead of a string resource.
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction xact = fm.beginTransaction();
			Fragment dlg = getSupportFragmentManager().findFragmentByTag("dialog");
			if(dlg != null) {
				xact.remove(dlg);
			}
			xact.addToBackStack(null);

			AlertDialogFragment alert = AlertDialogFragment.newInstanceForText(text);
			alert.show(xact, "dialog");
		} catch (Exception e) {
			;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Code 1 comes from the DX menu item. The returned command is queued with a prefix, so an
		// extra of "abc" becomes "SEND:abc".
		case 1: // DX spot
			switch(resultCode) {
			case Activity.RESULT_OK:
				telnetService.enqueueCommand("SEND:"+
						data.getStringExtra("com.syvorio.hamradio.nkccluster.clusterCmd"));
				break;
			}
			break;
		// Code 5 comes from the callsign search. Cancelled results, and results without a
		// callsign, open nothing.
		case 5:
		{
			switch(resultCode) {
			case Activity.RESULT_OK:
				String callsign = data.getExtras().getString("com.syvorio.hamradio.nkccluster.call");
				if(callsign != null) {
					String url = null;
					String cbSite = prefs.getString("callBookSite", 
							getText(R.string.cb_hamqth_name).toString());
					// CB mode takes priority over the chosen callbook site and uses its own page
					// template.
					boolean cbMode = prefs.getBoolean("cbMode", false);
					if(cbMode) {
						url = String.format(getText(R.string.cb_cb_html_url).toString(), callsign);
					} else {
						// The stored site is matched against the localized site names, defaulting
						// to the HamQTH name. If nothing matches, url stays null and the browser
						// still starts with that null extra.
						if(getText(R.string.cb_hamqth_name).toString().compareTo(cbSite) == 0) {
							url = String.format(getText(R.string.cb_hamqth_html_url).toString(), callsign);
						} else if(getText(R.string.cb_qrz_name).toString().compareTo(cbSite) == 0) {
							url = String.format(getText(R.string.cb_qrz_html_url).toString(), callsign);
						} else if(getText(R.string.cb_qrzcq_name).toString().compareTo(cbSite) == 0) {
							url = String.format(getText(R.string.cb_qrzcq_html_url).toString(), callsign);
						}
					}
					startActivity(new Intent().setClass(this, HelpBrowser.class).
							putExtra("com.syvorio.hamradio.nkccluster.url", url));
				}
			    break;
			}
			break;
		}

		}
	}

	public void onBandSelected(String band) {
		// Only reloads an existing spots fragment; if none is found, the selection has no effect
		// here.
		SpotsFragment frag = SpotsFragment.findInstance(getSupportFragmentManager());
		if(frag != null) {
			frag.reloadSpots();
		}
	}
	
	/**
	 * Initial setup of the main activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_app_fragment);
		getSupportActionBar().getThemedContext();
		
		// Navigation list (items are localized)
		ClusterNodeAdapter categories = new ClusterNodeAdapter(this, 
				this, R.layout.list_item_2_rows, getResources().getStringArray(R.array.list_menu_items));
		categories.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(categories, this);

		// Restore the previously serialized current list navigation position from saved instance state.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("selectedNavigationIndex")) {
				selectedNavIndex = savedInstanceState.getInt("selectedNavigationIndex");
				getSupportActionBar().setSelectedNavigationItem(selectedNavIndex);
				SpotDetailsFragment sdf = (SpotDetailsFragment) 
						getSupportFragmentManager().findFragmentById(R.id.main_spot_details);
			}
		}

		// Create and attach image loader only once, and hold it until the end
		imageLoader = new ImageLoader(this);
		BitmapCache cache = BitmapCache.getInstance(this);
		imageLoader.setCache(cache);

		// Load connection settings from preferences
		prefs = this.getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE);
		// Registered here and unregistered in onDestroy, so the listener lives as long as this
		// activity.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// The setup prompt appears only when either key is absent. Values that are present but
		// unusable are caught by the checks in onResume.
		if(prefs.contains("clusterHost") != true || 
				prefs.contains("clusterPort") != true) {
			showDialogFragment(R.string.enter_setup_dialog);
		}
		clusterHost = prefs.getString("clusterHost", "");
		try {
			// The port is stored as text. A value that does not parse, such as "abc", falls back
			// to 23, the same default used when the key is missing.
			clusterPort = Integer.parseInt(prefs.getString("clusterPort", "23"));
		} catch (NumberFormatException e) {
			clusterPort = 23;
		}
		userName = prefs.getString("userName", "");
		userPassword = prefs.getString("userPassword", "");

		// Activity service initialization
		startService(new Intent(this, TelnetService.class));
		bindService(new Intent(this, TelnetService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// Starts true, so the legal notices item is still hidden if the availability check throws
		// ExceptionInInitializerError.
		boolean playServicesMissing = true;
		try {
			playServicesMissing = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS);			
		} catch (ExceptionInInitializerError e) {};
		if(playServicesMissing) {
			MenuItem menuItem = menu.findItem(R.id.menu_legal_notices);
			if(menuItem != null) {
				menuItem.setEnabled(false);
				menuItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		// After unbinding, a message with what 3 is sent carrying this activity's messenger as
		// replyTo. A failed send is ignored.
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			Message msg = Message.obtain(null, 3);
			msg.replyTo = messenger;
			try {
				telnetService.messenger.send(msg);
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * This event is fired on item selecting the list navigation.
	 * @param itemPosition position of the selected item in the list
	 * @param itemId id of the selected item in the list
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// We have two main contexts: Cluster spots and Announcements. To switch between
		// the two, we'll manually manage FragmentTransactions. Band selector fragment
		// should be displayed only for the first scenario.
		String [] navText = getResources().getStringArray(R.array.list_menu_items);
		// Reselecting the current position does nothing and returns false.
		if(selectedNavIndex == itemPosition) {
			return false;
		}

		selectedNavIndex = itemPosition;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment mainContent = fm.findFragmentById(R.id.main_main_content);

		// Dispatch is by the item's localized text, so the array entries must equal the spots and
		// announcements strings exactly.
		if(navText[itemPosition].compareTo(getText(R.string.spots).toString()) == 0) {
			// Initialize cluster spot view
			if(mainContent != null) {
				xact.remove(mainContent);
			}

			// If dual-pane mode is detected, show band selector fragment additionally
			if(findViewById(R.id.main_band_selector) != null) {
				Fragment bsf = fm.findFragmentById(R.id.main_band_selector);

				// In CB mode the band selector is removed instead of being shown.
				boolean cbMode = prefs.getBoolean("cbMode", false);
				if(!cbMode) {
					if(bsf != null) {
						xact.replace(R.id.main_band_selector, 
								BandSelectorFragment.getInstance(fm), "BandSelectorFragment");
					} else {
						xact.add(R.id.main_band_selector, 
								BandSelectorFragment.getInstance(fm), "BandSelectorFragment");
					}
				} else {
					if(bsf != null) {
						xact.remove(bsf);
					}
				}
			}
			// Add the cluster fragment last
			xact.add(R.id.main_main_content, 
					SpotsFragment.findInstance(fm), 
					"SpotsFragment");
			xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			xact.commit();
		} else if(navText[itemPosition].compareTo(getText(R.string.announcements).toString()) == 0) {
			// Initialize announcement view
			if(mainContent != null) {
				xact.remove(mainContent);
			}
			xact.add(R.id.main_main_content, 
					AnnouncementsFragment.findOrCreate(fm), "AnnouncementsFragment");

			// Remove band selector fragment, if any
			mainContent = fm.findFragmentById(R.id.main_band_selector);
			if(mainContent != null) {
				xact.remove(mainContent);
			}

			xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			xact.commit();
		} else {
			xact.commit();
			return false;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.menu_node_connect:
			// With host h and port 7300, the queued command is "CONNECT:h@7300".
			telnetService.enqueueCommand("CONNECT:"+clusterHost+"@"+clusterPort);
			break;
		case R.id.menu_dx:
			// Send DX
			if(telnetService.getClientState() < 1) {
				showDialogFragment(R.string.no_spot_disconnected);
			} else {
				startActivityForResult(new Intent().setClass(this, SubmitDX.class), 1);
			}
			break;
		case R.id.menu_node_disconnect:
			// Disconnect command
			telnetService.enqueueCommand("DISCONNECT");
			break;
		case R.id.menu_command:
			// Interactive commands menu
			startActivity(new Intent().setClass(this, ClusterRawOutput.class));
			break;
		case R.id.menu_qrz_lookup:
			startActivityForResult(new Intent().setClass(this, CallsignSearch.class), 5);
			break;
		case R.id.menu_configuration_wizard:
			startActivity(new Intent().setClass(this, ConfiguratorWizard.class));
			break;
		case R.id.menu_settings:
			// Access preferences
			// Call the preferences activity matching the current SDK level
			if(Build.VERSION.SDK_INT >= 11)
				startActivityForResult(new Intent().setClass(this, ClusterPreferencesHC.class), 2);
			else
				startActivityForResult(new Intent().setClass(this, ClusterPreferences.class), 2);
			break;
		case R.id.menu_help:
			// Help
			startActivity(new Intent("android.intent.action.VIEW", 
					Uri.parse(getText(R.string.help_url).toString())));
			break;
		case R.id.menu_faq:
			// FAQ
			startActivity(new Intent("android.intent.action.VIEW", 
					Uri.parse(getText(R.string.faq_url).toString())));
			break;
		case R.id.menu_about:
			// About
			startActivity(new Intent().setClass(this, HelpBrowser.class).
					putExtra("com.syvorio.hamradio.nkccluster.fileid", R.raw.about));
			break;
		case R.id.menu_contact:
			// Send e-mail to developers
			PackageInfo pinfo = null;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch(PackageManager.NameNotFoundException e) {};
			String versionName = pinfo.versionName;

			String[] recipients = new String[] { getText(R.string.support_e_mail).toString() }; 
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, recipients);
			i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name)+" "+versionName);
			i.setType("message/rfc822");
			startActivity(Intent.createChooser(i, getText(R.string.choose_email_app)));
			break;
		case R.id.menu_donate:
			// Donations
			startActivity(new Intent().setClass(this, DonationGPlay.class));
			break;
		case R.id.menu_legal_notices:
			// Availability is checked again here; the item was hidden only if Play services were
			// missing when the menu was created.
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				showDialogFragment(R.string.legal);
			}
			break;
		case R.id.menu_filter:
			startActivity(new Intent().setClass(this, FilterPreferences.class));
			break;
		case R.id.menu_tools_gps_locator:
			startActivity(new Intent().setClass(this, GPSLocator.class));
			break;
		case R.id.menu_quit:
			// Stored spots and announcements are deleted first, ignoring SQLite errors. The
			// service is then stopped and the process ended, so quitting leaves no cached data
			// behind.
			try {
				getContentResolver().delete(Uri.withAppendedPath(ClusterProvider.contentUri, 
						"spots"), null, null);
				getContentResolver().delete(Uri.withAppendedPath(ClusterProvider.contentUri, 
						"announcements"), null, null);
			} catch (SQLiteException e) {
				;
			}
			stopService(new Intent(this, TelnetService.class));
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default: consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Function which implements an interface method for the 
	 * callsign resolver fragment, passing the resolved details
	 * to the spot details fragment if it is present.
	 */
	public void onResolvedCallSign(CallsignInfo callsignInfo) {
		// Does nothing when no details fragment is attached.
		SpotDetailsFragment sdf = (SpotDetailsFragment) getSupportFragmentManager().
				findFragmentById(R.id.main_spot_details);
		if(sdf != null) {
			sdf.showSpotInfo(callsignInfo);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reload connection settings
		clusterHost = prefs.getString("clusterHost", "");
		try {
			clusterPort = Integer.parseInt(prefs.getString("clusterPort", "23"));
		} catch (NumberFormatException e) {
			clusterPort = 23;
		}
		userName = prefs.getString("userName", "");
		userPassword = prefs.getString("userPassword", "");
		// The defaults fail these checks: an empty host or user name is shorter than 3 characters,
		// so a fresh install gets the configure prompt. The password is not checked.
		if(clusterHost.length() < 3 || clusterPort <= 0 || 
				userName.length() < 3) {
			showDialogFragment(R.string.configure_app);
		}

		// The keep-screen-on flag is cleared explicitly when the preference is off, because window
		// flags persist across resumes.
		if(prefs.getBoolean("disableScreenSaver", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Bind to HamQTH fragment
		hamQthFragment = HamQTHWorkerFragment.findOrCreate(getSupportFragmentManager());

		// Reconnect if a reconnect is pending
		if(reconnectPending) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("lastConnSuccessful", false);
			ed.commit();

			// Disconnect
			telnetService.enqueueCommand("DISCONNECT");

			// Flush all persisted entities from spots and announcements tables
			// before connecting to a new node
			getContentResolver().delete(Uri.withAppendedPath(ClusterProvider.contentUri, 
					"spots"), null, null);
			getContentResolver().delete(Uri.withAppendedPath(ClusterProvider.contentUri, 
					"announcements"), null, null);

			// Connect with the current settings
			telnetService.connect(clusterHost, clusterPort, 
					userName, userPassword);
			reconnectPending = false;
			
			// Rebuild the navigation list
			ClusterNodeAdapter categories = new ClusterNodeAdapter(this, 
					this, R.layout.list_item_2_rows, getResources().getStringArray(R.array.list_menu_items));
			categories.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(categories, this);
			// Re-runs selection for the current index. It returns early when that index equals
			// selectedNavIndex, so fragments are swapped only when the two differ.
			onNavigationItemSelected(getSupportActionBar().getSelectedNavigationIndex(), 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 0 is saved when the action bar throws IllegalStateException instead of reporting an
		// index.
		int selectedNavigationIndex = 0;
		// Fall back to the first item if the navigation index is not available
		try {
			selectedNavigationIndex = 
					getSupportActionBar().getSelectedNavigationIndex();
		} catch (IllegalStateException e) {}
		outState.putInt("selectedNavigationIndex", selectedNavigationIndex);
	}

	/**
	 * This function is called on spot selected, and is connected to
	 * the spot fragment section. It attaches the spot details fragment,
	 * or updates it if it is already present.
	 */
	public void onSpotSelected(Uri spotUri) {
		Bundle args = new Bundle();
		// The URI is passed as a string argument, used only when a new details fragment has to be
		// created.
		args.putString("spotUri", spotUri.toString());

		// Attach SpotDetailFragment if necessary
		SpotDetailsFragment sdf = (SpotDetailsFragment) 
				getSupportFragmentManager().findFragmentById(R.id.main_spot_details);
		// A new fragment is created only when none is attached; an existing one loads the spot in
		// place without a transaction.
		if(sdf == null) {
			sdf = new SpotDetailsFragment();
			sdf.setArguments(args);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction xact = fm.beginTransaction();
			xact.replace(R.id.main_spot_details, sdf, "SpotDetailsFragment");
			xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			xact.commit();
		} else {
			sdf.loadSpot(spotUri);
		}
	}
}
