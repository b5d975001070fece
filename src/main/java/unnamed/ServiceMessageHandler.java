/*
 * Runs on the service side and routes client messages by code. It broadcasts dialogs (4), license
 * results (12) and connection state (13) to every registered client, queues a command string (7),
 * and rebroadcasts status text (11) to subscribers. A registration that arrives while the service
 * is not marked running also chooses between Play billing and the license check. Each broadcast
 * drops any recipient whose send fails.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvorio.hamradio.nkccluster.TelnetService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Service-side handler. entries holds registered clients (codes 1 and 3), and statusSubscribers holds status
 * subscribers (codes 8 and 9).
 */
public class ServiceMessageHandler extends Handler {

	/**
	 * Most recent status text received with code 11.
	 */
	String lastStatus;
	final TelnetService service;
	
	public ServiceMessageHandler(TelnetService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			TelnetService.entries.add(message.replyTo);

			// Acknowledge registration
			Message reply = Message.obtain(null, 2);
			// A failed acknowledgement removes the client that was just added.
			try {
				message.replyTo.send(reply);
			} catch (RemoteException e) {
				TelnetService.entries.remove(message.replyTo);
			}
			
			// on the first registration check the purchase or the license
			if (TelnetService.isRunning() == false) {
				// Marked before binding, so a second registration does not start another billing
				// or license check.
				TelnetService.setRunning(true);
				// use in-app billing if Google Play services are available
				try {
					if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(service) == ConnectionResult.SUCCESS) {
						// The bind result arrives in the billing connection, which then looks up
						// the purchase or falls back to the license check.
						service.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), TelnetService.getBillingConnection(service), Context.BIND_AUTO_CREATE);  
					}
					else {
						service.startLicenseCheck();
					}
				}
				catch (java.lang.NoClassDefFoundError ncdfe) {
					// without the Play services library class loading fails
					service.startLicenseCheck();
				}

			}
			break;
		case 3:
			TelnetService.entries.remove(message.replyTo);
			break;
		case 4:
			Iterator<Messenger> iter = TelnetService.entries.iterator();
			while (iter.hasNext()) {
				Messenger m = iter.next();
				try {
					// arg1 and obj are passed through unchanged; the client chooses between text
					// and a resource id by the type of obj.
					m.send(Message.obtain(null, 4, message.arg1, 0, message.obj));
				} catch (RemoteException e) {
					iter.remove();
				}
			}
			break;
		case 12:
			// Objects of any other type are ignored rather than forwarded.
			if (message.obj instanceof LicenseInfo) {
				Iterator<Messenger> iter3 = ((ArrayList<Messenger>) TelnetService.entries).iterator();
				while (iter3.hasNext()) {
					Messenger m = iter3.next();
					try {
						m.send(Message.obtain(null, 12, 0, 0, message.obj));
					} catch (RemoteException e) {
						iter3.remove();
					}
				}
			}
			break;
		case 13:
			Iterator<Messenger> iter3 = TelnetService.entries.iterator();
			while (iter3.hasNext()) {
				Messenger m = iter3.next();
				try {
					// Only arg1, the connection state, is forwarded; the activity's handler reads
					// values such as 0, 1, 2, 4, 8 and 16.
					m.send(Message.obtain(null, 13, message.arg1, 0, null));
				} catch (RemoteException e) {
					iter3.remove();
				}
			}
			break;
		case 7:
			// obj must be a String; any other type throws ClassCastException here.
			service.enqueueCommand((String)message.obj);
			break;
		case 8:
			// keep a list of activities so we can update them later
			TelnetService.statusSubscribers.add(message.replyTo);
			// Acknowledge registration
			Message reply2 = Message.obtain(null, 2);
			try {
				message.replyTo.send(reply2);
			} catch (RemoteException e) {
				TelnetService.statusSubscribers.remove(message.replyTo);
			}
			break;
		case 9:
			// un-subscribed from receiving status messages
			TelnetService.statusSubscribers.remove(message.replyTo);
			break;
		case 11:
			// keep the last status message
			lastStatus = (String)message.obj;
			Iterator<Messenger> iter4 = TelnetService.statusSubscribers.iterator();
			while (iter4.hasNext()) {
				Messenger m = iter4.next();
				try {
					m.send(Message.obtain(null, 11, 0, 0, lastStatus));
				}
				catch (RemoteException e) {
					iter4.remove();
				}
			}
			break;
		default:
			super.handleMessage(message);
		}
	}
}
