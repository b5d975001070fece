/*
 * Handles binding to the telnet service for ClusterClientMainHD. On connect it stores the service,
 * marks it bound, registers the activity's messenger and starts a connection when the settings
 * allow. On disconnect it only clears the bound flag.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;

public class MainServiceConnection implements ServiceConnection {

    final ClusterClientMainHD activity;

	public MainServiceConnection(ClusterClientMainHD ctx) {
        activity=ctx;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
        final LocalBinder binder = (LocalBinder) service;
        ClusterClientMainHD.setTelnetService(activity, binder.getService());
        ClusterClientMainHD.setServiceBound(activity, true);

        // Message 1 carries the activity's messenger as replyTo so the service can reply to it.
        // Message 13 passes the service's current client state to the activity's own handler as
        // arg1.
        final Message msg = Message.obtain(null, 1);
        msg.replyTo = activity.messenger;
        try {
			ClusterClientMainHD.getTelnetService(activity).messenger.send(msg);
			activity.messenger.send(Message.obtain(activity.incomingHandler, 13, ClusterClientMainHD.getTelnetService(activity).getClientState(), 0, null));

		} catch (RemoteException ex) {
		}
		// Activate the telnet service
        if (ClusterClientMainHD.getClusterHost(activity).length() > 3 && ClusterClientMainHD.getClusterPort(activity) > 0 && ClusterClientMainHD.getTelnetService(activity).getClientState() < 1) {
			// Reached only with a host longer than three characters, a positive port and a client
			// state below 1. A RemoteException above is swallowed and does not skip this step.
			ClusterClientMainHD.getTelnetService(activity).connect(
					ClusterClientMainHD.getClusterHost(activity),
					ClusterClientMainHD.getClusterPort(activity),
					ClusterClientMainHD.getUserName(activity),
					ClusterClientMainHD.getUserPassword(activity));
        }

	}

	public void onServiceDisconnected(ComponentName name) {
		ClusterClientMainHD.setServiceBound(activity, false);

	}

}
