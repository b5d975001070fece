/*
 * STAND-IN, not the real thing: this replaces the in-app billing interface of the Google Play
 * store app (its AIDL "IInAppBillingService"), which is not available to this build. It holds only
 * the members the app calls: getPurchases (TelnetService.findEspressoPurchase), getBuyIntent
 * (DonationGPlay) and Stub.asInterface (BillingServiceConnection, DonationServiceConnection).
 *
 * It answers unpaid: getPurchases returns RESPONSE_CODE 0 with empty item, data and signature
 * lists and no continuation token, and getBuyIntent answers BILLING_UNAVAILABLE (3) without a
 * BUY_INTENT, so no purchase can be made through it. Only a test's own call to
 * Stub.setTestPurchase adds an owned item; Stub.clearTestPurchases removes them again. Nothing
 * in the app calls either.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	/**
	 * Owned items of the given type, one page.
	 * Bundle keys: RESPONSE_CODE (int), INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
	 * INAPP_DATA_SIGNATURE_LIST (ArrayList&lt;String&gt;, same length) and
	 * INAPP_CONTINUATION_TOKEN (String, absent on the last page).
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/**
	 * Purchase flow for one item.
	 * Bundle keys: RESPONSE_CODE (int) and, when it is 0, BUY_INTENT (PendingIntent).
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/** Response codes of the billing API that this stand-in gives. */
		static final int RESULT_OK = 0;
		static final int RESULT_BILLING_UNAVAILABLE = 3;

		/** Owned items; empty (unpaid) unless a test has called setTestPurchase. */
		private static final ArrayList<String> testSkus = new ArrayList<String>();
		private static final ArrayList<String> testPurchaseData = new ArrayList<String>();
		private static final ArrayList<String> testSignatures = new ArrayList<String>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder carrying a local IInAppBillingService (for example a test's own Stub subclass)
		 * is used as it is; any other binder, or none, gets the stand-in's unpaid answers.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface local = obj.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService) {
					return (IInAppBillingService) local;
				}
			}
			// The AIDL-generated asInterface returns null for a null binder and wraps a remote one
			// in a proxy; this one always gives a local object, so callers never get null here.
			return new StandIn();
		}

		/**
		 * For tests only: adds an owned "inapp" item, as the store would list it after a purchase.
		 * purchaseData is the purchase's JSON (e.g. {"productId":"espresso","purchaseState":0}).
		 */
		public static void setTestPurchase(String sku, String purchaseData, String signature) {
			synchronized (testSkus) {
				testSkus.add(sku);
				testPurchaseData.add(purchaseData);
				testSignatures.add(signature == null ? "" : signature);
			}
		}

		/** For tests only: back to unpaid. */
		public static void clearTestPurchases() {
			synchronized (testSkus) {
				testSkus.clear();
				testPurchaseData.clear();
				testSignatures.clear();
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The answers given for any binder that is not a local IInAppBillingService. */
		private static class StandIn extends Stub {

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				// Everything fits on one page, so no INAPP_CONTINUATION_TOKEN is ever given.
				if ("inapp".equals(type)) {
					synchronized (testSkus) {
						skus.addAll(testSkus);
						data.addAll(testPurchaseData);
						signatures.addAll(testSignatures);
					}
				}
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return answer;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return answer;
			}
		}
	}
}
