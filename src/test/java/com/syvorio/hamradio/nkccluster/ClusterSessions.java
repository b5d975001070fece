/*
 * Helpers that every session test calls. start builds the main activity with its settings stored
 * and records each change of the status line in statuses; the status, dialog and country helpers
 * read the screen and the tables; and Peer acts as a node on a loopback port. Peer's accept thread
 * queues each incoming socket and starts a reader thread that queues that socket's lines, so a
 * test reads answers from one queue whatever connection sent them. statuses is static and is never
 * cleared here, so a test that counts entries must clear it first.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers for the cluster session: the main screen from the launcher with its status line
 * watched, its dialogs and tables, and a node of the test's own on localhost. The app keeps its telnet client in a static singleton, so each test class
 * holds one session (surefire gives each class its own JVM).
 */
final class ClusterSessions {

    /** Every text the main screen's status line showed, in order. */
    static final List<String> statuses = new ArrayList<>();

    /** A returning user's start (EULA accepted, release notes seen) with host, port and call stored. */
    static ActivityController<ClusterClientMainHD> start(String host, int port, String call) throws Exception {
        // The host, port and call are stored before the activity is created, so the first connect
        // already uses them.
        Intent next = returning("clusterHost", host, "clusterPort", Integer.toString(port), "userName", call);
        bind();
        // The status line is watched from the end of onCreate, before the service is bound.
        ActivityController<ClusterClientMainHD> c = Robolectric.buildActivity(ClusterClientMainHD.class, next).create();
        ((TextView) c.get().findViewById(R.id.main_status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Called on every change, so a text set twice in a row is recorded twice;
                // shownStatuses merges such repeats.
                statuses.add(s.toString());
            }
        });
        return c.start().postCreate(null).resume().visible();
    }

    /** The status texts shown so far, a repeated one once. */
    static List<String> shownStatuses() {
        List<String> shown = new ArrayList<>();
        for (String s : statuses) {
            // Only consecutive repeats are dropped: A, A, B, A gives A, B, A.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s)) {
                shown.add(s);
            }
        }
        return shown;
    }

    static String status(FragmentActivity main) {
        return ((TextView) main.findViewById(R.id.main_status_text)).getText().toString();
    }

    static String dialogText(FragmentActivity a) {
        AlertDialog d = dialog(a);
        // A missing or hidden dialog reads as an empty string, so an awaited text cannot match
        // until a dialog is showing.
        return d == null || !d.isShowing() ? "" : message(d);
    }

    /** Waits for a dialog with this text and closes it. */
    static void awaitDialog(FragmentActivity a, String text) throws InterruptedException {
        await("dialog \"" + text + "\"", () -> dialogText(a).equals(text));
        // Dismissing the dialog makes the next awaitDialog wait for a new dialog instead of
        // matching this one again.
        dialog(a).dismiss();
    }

    /** The country_name of a prefixes row, by the id a spot stored. */
    static String country(Cursor spot, String column) {
        // Looks up the prefixes row by the id stored in the spot's column, and returns null when
        // no row has that id.
        try (Cursor c = query("prefixes", "_id=" + spot.getLong(spot.getColumnIndex(column)))) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("country_name")) : null;
        }
    }

    /** A node of the test's own on localhost: the test sends its prompts and reads the client's lines. */
    static final class Peer implements AutoCloseable {
        /**
         * Port 0 takes any free port, and binding to the loopback address keeps the listener
         * local.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        /**
         * Filled by the accept thread and drained by accept(), which waits up to 10 s for each
         * socket.
         */
        final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
        /**
         * Lines from every connection arrive here in order, so a line left over from an earlier
         * connection would be the next one read by next().
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * The connection that send writes to; set by accept and closed by close.
         */
        Socket socket;

        Peer() throws IOException {
            // The accept loop runs until server.close makes accept throw, and daemon ignores that
            // exception.
            daemon(() -> {
                while (true) {
                    Socket s = server.accept();
                    accepted.add(s);
                    // ISO-8859-1 maps each byte to exactly one char in both directions, so the
                    // bytes send writes and the lines readLine returns carry the same bytes.
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    daemon(() -> {
                        // readLine drops the line ending and returns null at the end of the
                        // stream, which ends this thread.
                        for (String l; (l = r.readLine()) != null; ) {
                            lines.add(l);
                        }
                    });
                }
            });
        }

        interface Loop {
            void run() throws IOException;
        }

        /**
         * Daemon threads never keep the JVM alive; an IOException, such as one from a closed
         * socket, simply ends the loop.
         */
        static void daemon(Loop loop) {
            Thread t = new Thread(() -> {
                try {
                    loop.run();
                } catch (IOException e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /** Waits for the client's next connection; the prompts go to it from now on. */
        Peer accept() throws InterruptedException {
            // Waits up to 10 s; a null from poll means no connection came, and the test fails.
            socket = accepted.poll(10, TimeUnit.SECONDS);
            assertNotNull("the client did not connect", socket);
            return this;
        }

        void send(String text) throws IOException {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
        }

        /** The client's next line, within 10 s. */
        String next() throws InterruptedException {
            // Fails with the message after 10 s without a line, instead of blocking forever.
            String l = lines.poll(10, TimeUnit.SECONDS);
            assertNotNull("no line from the client", l);
            return l;
        }

        /** Sends a prompt and returns the client's answer. */
        String ask(String prompt) throws Exception {
            send(prompt);
            return next();
        }

        public void close() throws IOException {
            // Closing the server ends the accept thread; only the socket accepted last is closed
            // here.
            server.close();
            if (socket != null) {
                socket.close();
            }
        }
    }
}
