/*
 * Runs a donation through Google Play in-app billing. onCreate checks for Play services and binds
 * the billing service; DonationServiceConnection passes the interface to setBillingService, which
 * calls requestPurchase, and the store flow's result comes back to onActivityResult. Every failure
 * path ends in showDialogFragment with the no_google_play message, and the back-stack listener
 * finishes the activity once that dialog is popped. purchaseRequested is saved across recreation
 * so that a recreated screen does not ask for the flow again. onDestroy unbinds the connection
 * that onCreate created.
 */
package com.syvorio.hamradio.nkccluster.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.syvorio.hamradio.nkccluster.R;

import unnamed.AlertDialogFragment;
import unnamed.DonationServiceConnection;

/**
 * Donation screen. With Google Play services it binds the in-app billing service
 * (DonationServiceConnection hands the interface back through setBillingService) and starts the
 * store's purchase flow for the "espresso" item, the one TelnetService.findEspressoPurchase looks
 * for. Without them, or when billing cannot sell the item, it shows the no_google_play dialog,
 * whose OK opens the donation_url link (DonationListener). The screen has no view of its own: it
 * finishes once its dialog is gone or the purchase flow has returned.
 */
public class DonationGPlay extends FragmentActivity {

	/**
	 * The item sold as a donation.
	 */
	private static final String DONATION_SKU = "espresso";

	/**
	 * Request code of the store's purchase flow.
	 */
	private static final int PURCHASE_REQUEST = 1;

	/**
	 * Billing API response codes this screen tells apart.
	 */
	private static final int BILLING_RESPONSE_OK = 0;
	private static final int BILLING_RESPONSE_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_ITEM_ALREADY_OWNED = 7;

	/**
	 * Set only by setBillingService. It is null until the service is bound, after the service
	 * drops, and after onDestroy. setBillingService calls requestPurchase, which dereferences it,
	 * only when it is non-null.
	 */
	private IInAppBillingService billingService = null;
	/**
	 * Kept so that onDestroy unbinds exactly the connection passed to bindService. It stays null
	 * when Play services are missing.
	 */
	private ServiceConnection billingConnection = null;
	private boolean billingBound = false;

	/**
	 * Set once the purchase flow has been asked for, so a reconnect or a recreated screen does not
	 * start it a second time.
	 */
	private boolean purchaseRequested = false;

	/**
	 * Called by DonationServiceConnection with the bound interface, or with null when the service
	 * drops. A fresh interface starts the purchase flow unless it has already been started.
	 */
	public static void setBillingService(DonationGPlay activity, IInAppBillingService service) {
		activity.billingService = service;
		// The isFinishing check keeps a connection that arrives while the screen is closing from
		// starting a store flow.
		if (service != null && !activity.purchaseRequested && !activity.isFinishing()) {
			activity.requestPurchase();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog is shown on the back stack, so it popping the stack empty means it is gone.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The listener runs only on changes, so the empty stack before the first dialog
				// does not finish the screen. The isFinishing check skips a repeated finish.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !isFinishing()) {
					finish();
				}
			}
		});

		if (savedInstanceState != null) {
			// Restored before the bind below, so a connection that arrives in the recreated screen
			// sees that the flow was already asked for.
			purchaseRequested = savedInstanceState.getBoolean("purchaseRequested", false);
		}

		boolean playServices = false;
		try {
			playServices = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
		} catch (NoClassDefFoundError e) {
			// without the Play services library class loading fails
		} catch (ExceptionInInitializerError e) {
		}

		if (playServices) {
			// The purchase flow starts once DonationServiceConnection hands over the interface.
			billingConnection = new DonationServiceConnection(this);
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Binding needs an explicit package, because the platform rejects implicit service
			// intents.
			bind.setPackage("com.android.vending");
			try {
				billingBound = bindService(bind, billingConnection, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				billingBound = false;
			}
			// A failed bind on a first start shows the fallback dialog. On recreation, the
			// fragment manager restores the dialog instead.
			if (!billingBound && savedInstanceState == null) {
				showDialogFragment(R.string.no_google_play);
			}
		} else if (savedInstanceState == null) {
			// A recreated screen gets its dialog back from the fragment manager.
			showDialogFragment(R.string.no_google_play);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("purchaseRequested", purchaseRequested);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// An IllegalArgumentException from an already-unbound connection is ignored.
		if (billingConnection != null) {
			try {
				unbindService(billingConnection);
			} catch (IllegalArgumentException e) {
			}
			billingConnection = null;
			billingBound = false;
		}
		billingService = null;
	}

	/**
	 * Asks the billing service for the purchase flow of the donation item and starts it. Any
	 * answer other than a flow to start, or an item already owned, falls back to the no Google
	 * Play dialog with the donation link.
	 */
	void requestPurchase() {
		// Set before the call, so even a failed request counts, and the dialog it falls back to is
		// not followed by a second attempt.
		purchaseRequested = true;
		// -1 stands for no usable answer: no bundle, a missing code, no BUY_INTENT, or a remote or
		// send failure. It leads to the dialog.
		int response = -1;
		try {
			Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), DONATION_SKU, "inapp", "");
			if (buyIntentBundle != null) {
				response = buyIntentBundle.getInt("RESPONSE_CODE", -1);
				if (response == BILLING_RESPONSE_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent != null) {
						// The result returns to onActivityResult under PURCHASE_REQUEST. The empty
						// Intent adds no fill-in extras, and the zero flags change nothing.
						startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
						return;
					}
					response = -1;
				}
			}
		} catch (RemoteException e) {
		} catch (IntentSender.SendIntentException e) {
		}

		// An owned item already counts as donated, so the screen closes without a dialog. For
		// example, code 7 finishes the screen, while -1 or any other code shows the dialog.
		if (response == BILLING_RESPONSE_ITEM_ALREADY_OWNED) {
			finish();
		} else {
			showDialogFragment(R.string.no_google_play);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// The purchase itself is found later by TelnetService's purchase check; this screen is
		// done whether it was bought, cancelled or already owned. Only a failure offers the link.
		int response = (data != null) ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_OK) : BILLING_RESPONSE_OK;
		if ((resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_OK)
				|| resultCode == Activity.RESULT_CANCELED
				|| response == BILLING_RESPONSE_USER_CANCELED
				|| response == BILLING_RESPONSE_ITEM_ALREADY_OWNED) {
			finish();
		} else {
			showDialogFragment(R.string.no_google_play);
		}
	}

	/**
	 * Shows one managed dialog, as the main screen does; failures are silently ignored.
	 * @param stringId string resource of the dialog to show
	 */
	private void showDialogFragment(int stringId) {
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction xact = fm.beginTransaction();
			// Any dialog already under the "dialog" tag is removed in the same transaction, so at
			// most one is shown.
			Fragment dlg = fm.findFragmentByTag("dialog");
			if (dlg != null) {
				xact.remove(dlg);
			}
			// The back-stack entry lets the listener from onCreate finish the screen once the
			// dialog is dismissed and the stack pops empty.
			xact.addToBackStack(null);

			AlertDialogFragment alert = AlertDialogFragment.newInstanceForTitle(stringId);
			alert.show(xact, "dialog");
		} catch (Exception e) {
			;
		}
	}
}
