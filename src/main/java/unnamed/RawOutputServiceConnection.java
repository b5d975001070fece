/*
 * Links ClusterRawOutput to its local service. On connect it stores the service taken from the
 * binder, marks the screen bound and registers the screen's messenger with the service. On
 * disconnect it clears bound.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.syvorio.hamradio.nkccluster.ui.ClusterRawOutput;

public class RawOutputServiceConnection implements ServiceConnection
	{
	final ClusterRawOutput	output;

	public RawOutputServiceConnection(ClusterRawOutput output)
		{
		super();
		this.output=output;
		}

	@Override
	public void onServiceConnected(ComponentName classname, IBinder service)
		{
		// The cast holds only when the service runs in this process and returns a LocalBinder.
		LocalBinder	binder=(LocalBinder)service;
		ClusterRawOutput.setService(output,binder.getService());
		output.bound=true;
		// 8 registers this client with the service
		Message msg=Message.obtain(null,8);
		// replyTo tells the service which messenger to answer through.
		msg.replyTo=output.messenger;
		try	{
			ClusterRawOutput.getService(output).messenger.send(msg);
			}
		catch	(RemoteException e)
			{
			}
		}

	@Override
	public void onServiceDisconnected(ComponentName classname)
		{
		output.bound=false;
		}
	}
