/*
 * Hands the in-app billing interface to a DonationGPlay screen when the binding connects, and
 * clears it to null on disconnect. Unlike the service-side billing connection, it does nothing
 * else on connect.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.syvorio.hamradio.nkccluster.billing.DonationGPlay;

public class DonationServiceConnection implements ServiceConnection {
	final DonationGPlay donation;

	public DonationServiceConnection(DonationGPlay activity) {
		donation = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder billingService) {
		DonationGPlay.setBillingService(donation, IInAppBillingService.Stub.asInterface(billingService));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		DonationGPlay.setBillingService(donation, null);
	}
}
