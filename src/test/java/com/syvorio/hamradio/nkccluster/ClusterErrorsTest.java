/*
 * Drives one client session through its failure paths against a local Peer and a port with nothing
 * listening: a host name that cannot resolve, a refused connection, connectivity broadcasts that
 * drop and restore the network, two password rejections and a close from the node's side. Each
 * step asserts the dialog or status text it causes and leaves the session ready for the next step,
 * so the steps must run in this order. Later prompts always go to whichever connection Peer.accept
 * took last. The status counts work only because statuses is cleared before the broadcasts.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.ClusterSessions.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ClusterErrorsTest {

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed and coarse states agree: CONNECTED for true,
     * DISCONNECTED for false.
     */
    static NetworkInfo wifi(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void errorsReachTheUserAndTheReturningNetworkReconnects() throws Exception {
        try (Peer peer = new Peer(); ServerSocket unused = new ServerSocket(0)) {
            store("userPassword", "secret");
            // a bracketed name is refused without a name lookup
            ActivityController<ClusterClientMainHD> c = start("[no.such.node]", 7300, "G0ABC");
            ClusterClientMainHD main = c.get();
            awaitDialog(main, "Unknown host: [no.such.node]");
            assertEquals("Disconnected", status(main));

            // Reading the free port and then closing its socket leaves a local port where nothing
            // listens, so the client's connect is refused at once.
            int refusing = unused.getLocalPort();
            unused.close();
            // commit writes synchronously, so the pause and resume that follow find the new host
            // and port already stored when the client connects again.
            main.prefs.edit().putString("clusterHost", "127.0.0.1").putString("clusterPort", "" + refusing).commit();
            c.pause().resume();
            awaitDialog(main, "Could not connect to the cluster node.");
            // the network comes while the node refuses, goes with no active network and comes back:
            // each try shows Disconnected twice (its disconnect, the refused connect), the loss once
            ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Cleared so that only these broadcasts are counted: 2 for the first return of the
            // network, 1 for the loss and 2 for the second return, which makes 5.
            statuses.clear();
            shadowOf(cm).setActiveNetworkInfo(wifi(true));
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await("the refused reconnect", () -> statuses.size() == 2);
            // A null active network means there is no network at all, which brings up the
            // no-network dialog rather than the lost-connection one.
            shadowOf(cm).setActiveNetworkInfo(null);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            awaitDialog(main, "No network connection is available.");
            shadowOf(cm).setActiveNetworkInfo(wifi(true));
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await("another reconnect", () -> statuses.size() == 5);

            // DxNet gives up at its third password prompt
            main.prefs.edit().putString("clusterPort", "" + peer.port()).commit();
            c.pause().resume();
            // accept must come before ask so that the prompt goes to the new connection; the
            // client answers the callsign prompt with the stored call.
            assertEquals("G0ABC", peer.accept().ask("Welcome to DxNet. TELNET access\r\nCallsign :\r\n"));
            assertEquals("secret", peer.ask("Password :\r\n"));
            assertEquals("secret", peer.ask("Password :\r\n"));
            // At the third Password prompt the client answers bye instead of the password, and
            // then shows password_incorrect.
            assertEquals("bye", peer.ask("Password :\r\n"));
            awaitDialog(main, main.getString(R.string.password_incorrect));
            await("disconnected", () -> status(main).equals("Disconnected"));

            // CLX answers a wrong password with "Sorry, try again."
            shadowOf(main).clickMenuItem(R.id.menu_node_connect);
            assertEquals("G0ABC", peer.accept().ask("Welcome to the clx gateway\r\nYour callsign:\r\n"));
            assertEquals("secret", peer.ask("password:\r\n"));
            // One Sorry reply is enough for the client to give up.
            assertEquals("bye", peer.ask("Sorry, try again.\r\n"));
            awaitDialog(main, main.getString(R.string.password_incorrect));

            // the network goes and comes back
            shadowOf(main).clickMenuItem(R.id.menu_node_connect);
            assertEquals("G0ABC", peer.accept().ask("login: \r\n"));
            // On a plain login prompt the client sends show/dx 10 right after Hello; the node
            // prompt that follows turns the status to Connected.
            assertEquals("show/dx 10", peer.ask("Hello G0ABC\r\n"));
            peer.send("G0ABC de N0DE >\r\n");
            await("connected", () -> status(main).equals("Connected"));
            shadowOf(cm).setActiveNetworkInfo(wifi(false));
            // A disconnected active network together with EXTRA_NO_CONNECTIVITY makes the client
            // send bye to the node before it shows the lost-connection dialog.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            idle();
            assertEquals("bye", peer.next());
            awaitDialog(main, "The network connection was lost.");
            await("disconnected", () -> status(main).equals("Disconnected"));
            shadowOf(cm).setActiveNetworkInfo(wifi(true));
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            // (its notice shows only while the client still reads state 0: not awaited here)
            assertEquals("G0ABC", peer.accept().ask("login: \r\n"));
            peer.send("Hello G0ABC\r\nG0ABC de N0DE >\r\n");
            await("connected again", () -> status(main).equals("Connected"));

            // the node closes the connection
            peer.socket.close();
            await("disconnected by the node", () -> status(main).equals("Disconnected"));
        }
    }
}
