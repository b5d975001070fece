/*
 * Keeps the telnet cluster connection alive in a sticky service. onCreate gives the singleton
 * TelnetClient this context and message handler and runs it on its own worker thread; callers then
 * steer it by putting text commands on its queue, such as the CONNECT command built by connect.
 * The spots table is cleared through ClusterProvider when the service starts and when it is
 * destroyed, so spots never carry over between runs. The service enters the foreground with
 * notification 106 through methods found by reflection. Clients bind through a LocalBinder or send
 * to the Messenger, and purchases are read from the in-app billing service once setBillingService
 * has supplied it.
 */
package com.syvorio.hamradio.nkccluster;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.syvorio.hamradio.nkccluster.net.TelnetClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BillingServiceConnection;
import unnamed.ServiceMessageHandler;
import unnamed.ClusterType;
import unnamed.LocalBinder;
import unnamed.LicenseInfo;
import unnamed.LicenseChecker;

public class TelnetService extends Service {

    private String host;
    
	private int port;

	private String login;

	private String password;

	private NotificationManager notificationManager;

	/**
	 * Static, so these Messenger lists are shared by every instance of the service and outlive any
	 * single one.
	 */
	public static ArrayList<Messenger> entries=new ArrayList<Messenger>();

	public static ArrayList<Messenger> statusSubscribers=new ArrayList<Messenger>();

	private final IBinder binder=new LocalBinder(this);
	private static Uri spotsUri;

	protected SharedPreferences prefs;

	private Thread workerThread;
	private TelnetClient client;
	
	
	/**
	 * Looked up by reflection, as they depend on the OS version.
	 */
	private Method setForegroundMethod;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	
	/**
	 * Depending on OS version.
	 */
	private final static Class[] startForegroundParamTypes = {
	    int.class, Notification.class
	};

	/**
	 * Depending on OS version.
	 */
	private final static Class[] stopForegroundParamTypes = {
	    boolean.class
	};

	/**
	 * Runs the license check.
	 */
	private Thread licenseThread;
	/**
	 * Parameter list for looking up setForeground, the fallback used when startForeground is
	 * missing.
	 */
	private final static Class[] booleanParamTypes = {
	    boolean.class
	};
	/**
	 * These argument arrays are reused on every reflective call instead of being built anew each
	 * time.
	 */
	private Object[] singleArg = new Object[1];  	// param object array for use with invokeMethod

	private Object[] twoArgs = new Object[2];	  	// param object array for use with invokeMethod

	private Object[] boolArgs = new Object[1];	  	//  param Object array for stopForeground


	private IInAppBillingService billingService = null;
	private ServiceConnection billingConnection=new BillingServiceConnection(this);
	/**
	 * Static flag set only through setRunning; this class itself never changes it.
	 */
	private static boolean running;

	private final Handler handler=new ServiceMessageHandler(this);
	/**
	 * Wraps the same handler the TelnetClient posts to, so messages from bound clients and from
	 * the worker go through one ServiceMessageHandler.
	 */
	public final Messenger messenger=new Messenger(handler) ;
	
	/**
	 * Static accessor that hands out the instance's private billing ServiceConnection to code
	 * outside the class.
	 */
	public static ServiceConnection getBillingConnection(TelnetService instance){
		return instance.billingConnection; 
	}

	public static void setBillingService(TelnetService instance, IInAppBillingService billingService2) {
		instance.billingService=billingService2;
	}

	

	public static void setRunning(boolean b) {
		running=b;
	}



	public static boolean isRunning(){
		return running;
	}

	
	@Override
	public void onCreate() {
		prefs = getSharedPreferences("NKCCluster.prefs", 0);
		// The client is a singleton, so setting context and messageHandler here replaces whatever
		// an earlier service instance set.
		client = TelnetClient.getInstance();
		client.context = this;
		client.messageHandler = handler;
		
		workerThread = new Thread(client);
		workerThread.setName("TelnetWorker");
		workerThread.start();
		
		spotsUri = Uri.withAppendedPath(ClusterProvider.contentUri, "spots");
		try {
			// An SQLiteException while clearing old spots is swallowed so that startup goes on.
			getContentResolver().delete(spotsUri, null, null);
		} catch (SQLiteException e) {
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// If both lookups succeed, the code continues to post notification 106 and calls
			// startForeground with that same id.
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
			startForegroundMethod = stopForegroundMethod = null;
			try { 
				setForegroundMethod = getClass().getMethod("setForeground", booleanParamTypes);
			} catch (NoSuchMethodException e2) {
	            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
			}
			// On the fallback path onCreate returns here, so no notification is posted and
			// setForeground is not called at startup.
			return;
		}

		notifyResource(R.string.app_name,106);
		Notification notification = buildNotificationResource(R.string.app_name,106);
		twoArgs[0]=106;
		twoArgs[1]=notification;
        invokeMethod(startForegroundMethod, twoArgs); 
	}

	@Override
	public void onDestroy() {
		// Clears spots again before removing all notifications and leaving the foreground.
		getContentResolver().delete(spotsUri, null, null);
		notificationManager.cancelAll();
		stopForegroundCompat(R.string.shutting_down);
	}

	@Override 
	public void onStart(Intent intent, int startId) {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// onStartCommand may receive a null intent.
		return START_STICKY;
	}



	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Calls the reflected method on this service; invocation and access failures are only logged,
	 * so the caller goes on as if the call had worked.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
		    // Should not happen.
		    Log.w("ApiDemos", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
		    // Should not happen.
		    Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}

	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (stopForegroundMethod != null) {
			// Passing true asks stopForeground to remove the foreground notification as well.
			boolArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, boolArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}

			// Fall back on the old API.
		} else {
			// On the old API the given id is cancelled directly, then setForeground(false) is
			// called.
			notificationManager.cancel(id);
			singleArg[0]=Boolean.FALSE;
	        invokeMethod(setForegroundMethod, singleArg);    
    	}

	}

	/**
	 * Resolves a string resource and shows it. The id passed is the notification slot, so reusing
	 * 106 replaces the foreground notification's text.
	 */
	public void notifyResource(int id,int notificationId) {
		CharSequence text = getText(id);
		if(text != null)showNotification(text.toString(),notificationId);
	}





	public void showNotification(String text,int notificationId) {

		Notification notification=buildNotification(text,notificationId);
		if(notification != null){
			notificationManager.notify(notificationId, notification);
		}
	}

	
	public Notification buildNotificationResource(int id, int notificationId){
		Notification notification=null;
		CharSequence text = getText(id);
		if(text != null) notification=buildNotification(text.toString(),notificationId);
		return notification;
	}
	
	@SuppressLint("NewApi")
	public Notification buildNotification(String text,int notificationId){

		Notification notification=null;
		// Tapping the notification opens ClusterClientMainHD, and auto-cancel removes the
		// notification once it is tapped.
		PendingIntent pendingIntent= PendingIntent.getActivity(this, 0, new Intent(this, ClusterClientMainHD.class), 0);
		android.support.v4.app.NotificationCompat.Builder builder=new NotificationCompat.Builder(this);
		notification = builder.setSmallIcon(R.drawable.ic_status_bar)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(text).setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		
		return notification;
	}
	
	public void enqueueCommand(String text){
		try {
			// If put is interrupted, the command is not queued and the interrupt is swallowed.
			client.commandQueue.put(text);
		} catch (InterruptedException e) {
		}
	}

	public void connect(String host,  Integer port, String login, String password){
		// Input that fails these checks is ignored silently: host "abc" (three characters) or port
		// 0 queues nothing, while host "abcd", port 7300 and login "abcd" queue
		// "CONNECT:abcd@7300". The password is stored but is not part of the command.
		if ( port > 0 && host.length() > 3 && login.length() > 3){ 
			this.host=host;
			this.port=port;
			this.login=login;
			this.password=password;

			enqueueCommand("CONNECT:"+host+"@"+port);

		}
	}

	public int getClientState() {
		return client.getState();
	}
	
	public  ClusterType getClientStatus() {
		// Reads the static cluster type kept on TelnetClient rather than anything held by this
		// service.
		return TelnetClient.clusterType;
	}

	
	public LicenseInfo getPurchase(){
		LicenseInfo ret;
		// A null token asks the billing service for the first page of purchases.
		ret=findEspressoPurchase(null);
		return ret;
	}

	
	/**
	 * Requires billingService to have been set through setBillingService. The method returns the
	 * first owned "espresso" item in purchased state, recursing through continuation tokens, and
	 * returns null if none is found or the remote call fails.
	 */
	public  LicenseInfo findEspressoPurchase(String token) {
		
		try {
			String packageName=getPackageName();
			Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", token);
			// A RESPONSE_CODE of 0 means success; any other code skips the whole page and ends in
			// null.
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = 
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList = 
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  signatureList = 
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				token = 
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");


				// The three lists are parallel, so index i refers to the same purchase in each.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);
					JSONObject o;
					try {
						o = new JSONObject(purchaseData);
						int state;
						try {
							state = Integer.parseInt(o.getString("purchaseState"));
							// Purchase state 0 means purchased, and the item name is compared
							// without regard to case. Entries with unreadable JSON or a
							// non-numeric state are skipped.
							if ( state == 0 	&& sku.compareToIgnoreCase("espresso") == 0){
								LicenseInfo purchase=new LicenseInfo();
								purchase.licenseType=new String("Full");
								// Milliseconds divided by 1000 and truncated to int, for example
								// 12,345,678 ms gives 12345 seconds.
								int now=(int) (new Date().getTime()/1000.0);
								purchase.added=now;
								purchase.lastUpdated=now;
								return purchase;
							}
						} catch (NumberFormatException e) {
						}
					} catch (JSONException e) {
					}
				}

				// if continuationToken != null, call getPurchases again
				// and pass in the token to retrieve more items
				if(token !=null){
					return findEspressoPurchase(token);
				}
			}
		} catch (RemoteException e) {
		}
		return null;
	}

	public void startLicenseCheck(){
		// Each call starts a new LicenseChecker thread and overwrites the reference to any earlier
		// one.
		licenseThread = new Thread(new LicenseChecker(this,handler));
		licenseThread.setName("LicenseChecker");
		licenseThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the LocalBinder, which holds this service instance.
		return binder;
		
	}

}
