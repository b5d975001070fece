/*
 * Takes the binding to the in-app billing service and hands the resulting interface to the
 * TelnetService. It then either starts the license check when no purchase is recorded, or forwards
 * the purchase to every registered client messenger. When that is done it unbinds the service's
 * billing connection. A disconnect clears the stored interface to null.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.syvorio.hamradio.nkccluster.TelnetService;

import java.util.ArrayList;
import java.util.Iterator;

public class BillingServiceConnection implements ServiceConnection {
	final TelnetService service;
	
	public BillingServiceConnection(TelnetService service) {
		this.service = service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder billingService) {
		// The interface is stored before getPurchase is called on the same service.
		TelnetService.setBillingService(service, IInAppBillingService.Stub.asInterface(billingService));

		LicenseInfo purchase = service.getPurchase();
		
		if (purchase == null) {
			// no purchase found so check the license
			service.startLicenseCheck();
		}
		else {
			Iterator<Messenger> iter = ((ArrayList<Messenger>) TelnetService.entries).iterator();
			while (iter.hasNext()) {
				Messenger m = iter.next();
				try {
					// Code 12 is the code the message handlers use for license results, so clients
					// treat a purchase like a license result.
					m.send(Message.obtain(null, 12, 0, 0, purchase));
				} catch (RemoteException e) {
					// A client whose messenger failed is dropped from the shared list, so later
					// broadcasts skip it.
					iter.remove();
				}
			}
			
		}
		
		// unbindService throws IllegalArgumentException if the connection is not bound; that case
		// is ignored.
		if (TelnetService.getBillingConnection(service) != null) {
			try {
				service.unbindService(TelnetService.getBillingConnection(service));
			}
			catch (IllegalArgumentException iae) {;}
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		TelnetService.setBillingService(service, null);
	}
}
