/*
 * Walks one client through the login dialogs of several node types on a single Peer, reconnecting
 * between them. For each node type it checks every answer the client gives: the callsign, and the
 * name, QTH, home node and password from stored preferences. It also checks the command the client
 * sends after login and the empty keep-alive line sent after two idle minutes. The first
 * AR-Cluster attempt runs with no name set, so the client gives up; the name is then stored and a
 * resume reconnects.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.ClusterSessions.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClusterLoginTest {

    /**
     * Waiting for bye before connecting again makes sure the next accept takes the new connection
     * and not the old one; the caller then sends the first prompt itself.
     */
    static void reconnect(ClusterClientMainHD main, Peer peer) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_node_disconnect);
        assertEquals("bye", peer.next());
        shadowOf(main).clickMenuItem(R.id.menu_node_connect);
        peer.accept();
    }

    @Test
    public void logsInToEachClusterTypeAndKeepsAlive() throws Exception {
        try (Peer peer = new Peer()) {
            store("userQTH", "London", "userHomeNode", "GB7ABC", "userPassword", "secret");
            ActivityController<ClusterClientMainHD> c = start("127.0.0.1", peer.port(), "G0ABC");
            ClusterClientMainHD main = c.get();

            // AR-Cluster asks for a name that is not set
            assertEquals("G0ABC", peer.accept().ask("Running AR-Cluster Version 6\r\nPlease enter your call:\r\n"));
            assertEquals("bye", peer.ask("Please enter your name\r\n"));
            awaitDialog(main, "Name is required by this cluster node. Please enter it in Settings, User information.");
            main.prefs.edit().putString("userFirstName", "John").commit();
            c.pause().resume();
            assertEquals("G0ABC", peer.accept().ask("Running AR-Cluster Version 6\r\nPlease enter your call:\r\n"));
            assertEquals("John", peer.ask("Please enter your name\r\n"));
            assertEquals("London", peer.ask("Please enter your QTH\r\n"));
            assertEquals("GB7ABC", peer.ask("Please enter your home node\r\n"));
            assertEquals("Y", peer.ask("Is this correct? (Y or N) >\r\n"));
            // Every login in this session ends with show/dx/10, written with slashes.
            assertEquals("show/dx/10", peer.ask("G0ABC de GB7ABC 16-Dec-2026 0000Z >\r\n"));
            await("sent", () -> status(main).equals("Sent show/dx/10"));

            reconnect(main, peer);
            // ask without accept here, because reconnect has already taken the connection.
            assertEquals("G0ABC", peer.ask("Running CC Cluster software version 3.0\r\nlogin: \r\n"));
            assertEquals("John", peer.ask("Please enter your name\r\n"));
            assertEquals("show/dx/10", peer.ask("Hello John\r\n"));

            reconnect(main, peer);
            assertEquals("G0ABC", peer.ask("Welcome to DxNet. TELNET access\r\nCallsign :\r\n"));
            assertEquals("secret", peer.ask("Password :\r\n"));
            assertEquals("show/dx/10", peer.ask("Logon Ok\r\n"));

            reconnect(main, peer);
            assertEquals("G0ABC", peer.ask("Welcome to the clx gateway\r\nYour callsign:\r\n"));
            assertEquals("show/dx/10", peer.ask("*** connected to clx\r\n"));

            reconnect(main, peer);
            assertEquals("G0ABC", peer.ask("login: \r\n"));
            // The Cmd: prompt is answered with dxc, and the node prompt comes after that.
            assertEquals("dxc", peer.ask("AWZNode v1.0\r\nCmd:\r\n"));
            assertEquals("show/dx/10", peer.ask("G0ABC de GB7ABC >\r\n"));
            await("sent", () -> status(main).equals("Sent show/dx/10"));

            // two idle minutes bring the keep-alive: an empty line
            idleFor(Duration.ofSeconds(121));
            assertEquals("", peer.next());
        }
    }
}
