/*
 * Reacts to system connectivity broadcasts for a TelnetClient. It reads and writes the client's
 * state and reconnecting flag directly, and steers the worker thread only by queuing "DISCONNECT"
 * and "CONNECT:host@port" commands. When a usable network appears and no reconnect is pending, it
 * queues a disconnect and then a reconnect to the last host and port. When the network is gone, it
 * tells the user if a session was up and queues a disconnect. The reconnecting flag keeps repeated
 * broadcasts from queuing a second reconnect pair before the worker clears it.
 */
package com.syvorio.hamradio.nkccluster.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvorio.hamradio.nkccluster.R;

/**
 * Network goes down, network gets up, change coming please receiver.
 *
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    /**
     * The client whose fields and command queue this receiver drives; TelnetClient.run creates and
     * registers the receiver with itself as parent.
     */
    final TelnetClient client;

    /**
     * Super instance constructor.
     *
     * @param parent the master class
     */
    public ConnectivityChangeReceiver(TelnetClient parent)
    {
        super();
        client = parent;
    }

    /**
     * Analyzes the intent "CONNECTIVITY_ACTION"s it receives and
     * notifies/reconnects, if applicable.
     *
     * @param context what we are for
     * @param intent what is happening
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // run() registers the receiver with a filter for this action only, so other actions fall
        // through with no effect.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // The extra defaults to false when absent, so only an explicit true sends a broadcast
            // down the lost-connection path while the active network still reports connected.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false
            );
            // A null active network is treated as no network at all: the state goes to 0, the
            // user is notified and reconnecting is cleared.
            NetworkInfo activeNetworkInfo =
                    client.connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo == null)
            {
                client.setState(0);
                client.postMessage(R.string.no_network_available,
                        106
                );
                client.reconnecting = false;
            }
            else
            {
                // This condition needs a connected network with no loss flag, and the block below
                // needs the opposite, so at most one of the two runs per broadcast.
                if (!client.reconnecting && activeNetworkInfo.isConnected()
                        && activeNetworkInfo.isAvailable() && !noConnectivity)
                {
                    try
                    {
                        // The flag is set before queuing, so a second broadcast arriving before
                        // the worker handles these commands skips this block.
                        client.reconnecting = true;
                        // The queue is processed in order, so the old socket is closed and the
                        // state set to 0 before the CONNECT runs; connect() keeps an existing
                        // connected socket, so without this step the reconnect would do nothing.
                        client.enqueueCommand("DISCONNECT");
                        client.enqueueCommand(
                                "CONNECT:"
                                        + client.host
                                        + "@"
                                        + client.port
                        );
                        // The commands are only queued at this point, so the state still reflects
                        // the old session; 0 means it was already down. The message names the
                        // subtype (for example the cellular technology) on mobile networks, and
                        // the type name otherwise.
                        if (client.getState() == 0)
                        {
                            client.postMessage(
                                    String.format(context.getText(
                                            R.string.connection_reestablished
                                    ).toString(),
                                                  activeNetworkInfo.getType()
                                                          == ConnectivityManager.TYPE_MOBILE ?
                                                          activeNetworkInfo.getSubtypeName()
                                                                                             : activeNetworkInfo.getTypeName()
                                    ), 106
                            );
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (!activeNetworkInfo.isConnected() || noConnectivity)
                {
                    // Once the worker has handled a queued disconnect and set the state to 0,
                    // further loss broadcasts stay silent.
                    if (client.getState() > 0)
                    {
                        client.postMessage(R.string.lost_connection,
                                106
                        );
                    }
                    try
                    {
                        client.enqueueCommand("DISCONNECT");
                    }
                    catch (Exception e)
                    {
                    }
                    // Clearing the flag lets the next broadcast that reports a usable network
                    // queue a fresh reconnect.
                    client.reconnecting = false;
                }

                switch (activeNetworkInfo.getState())
                {
                    default:
                        break;
                }
            }
        }
    }
}
