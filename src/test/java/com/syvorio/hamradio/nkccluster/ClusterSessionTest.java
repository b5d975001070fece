/*
 * Runs a full session against a DxClusterNode on a free port, seeded with two spot lines timed one
 * and two minutes ago, through the screen a user sees. It covers connecting at start, storing the
 * spots and listing them newest first, a live spot from another user of the node, and the
 * disconnect, connect and quit menu items. The status sequence, the stored country names, the
 * texts of the list rows and their background colours are asserted in that order. The node is
 * stopped in finally, whatever happens in the test.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.ClusterSessions.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import standin.DxClusterNode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class ClusterSessionTest {

    static String minutesAgo(int m) {
        // Formats the UTC time m minutes ago as HHmm, the time field of a DX de line, so the
        // seeded lines look current.
        return DateTimeFormatter.ofPattern("HHmm").format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(m));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsOnStartListsSpotsNewestFirstAndFollowsTheMenu() throws Exception {
        Path spots = Files.createTempFile("spots", ".txt");
        String older = minutesAgo(2), newer = minutesAgo(1);
        Files.writeString(spots, "DX de G0XYZ: 14025.0 DL1ABC cq test " + older + "Z\n"
                + "DX de JA1XYZ: 7010.0 W1AW loud " + newer + "Z\n");
        DxClusterNode node = DxClusterNode.start(0, spots);
        try {
            ClusterClientMainHD main = start("127.0.0.1", node.getPort(), "G0ABC").get();
            await("the initial spots", () -> count("spots") == 2 && status(main).equals("Connected"));
            // The second Connected comes when the sh/dx wait ends; shownStatuses merges
            // consecutive repeats.
            assertEquals(List.of("Disconnected", "Connecting…", "Connected", "Sent show/dx 10", "Connected"), shownStatuses());
            try (Cursor c = query("spots", "dx='DL1ABC'")) {
                assertTrue(c.moveToFirst());
                assertEquals("Fed. Rep. of Germany", country(c, "dx_cty_id"));
                assertEquals("England", country(c, "spotter_cty_id"));
            }

            ListView list = (ListView) main.findViewById(android.R.id.list);
            await("the list", () -> list.getChildCount() == 2);
            View top = list.getChildAt(0);
            // Row 0 holds the newer spot even though the file lists it second.
            assertEquals(newer + "Z", text(top, R.id.date_time));
            assertEquals("W1AW", text(top, R.id.dx));
            assertEquals("7010.0", text(top, R.id.frequency));
            assertEquals("DX de: JA1XYZ", text(top, R.id.spotter));
            assertEquals("loud", text(top, R.id.comment));
            assertNotNull(((ImageView) top.findViewById(R.id.dx_country_id)).getDrawable());
            assertEquals("DL1ABC", text(list.getChildAt(1), R.id.dx));
            // Clicking row 1 marks it, and the mark follows the spot: once a new spot pushes it
            // down to row 2, only that row has the dark_blue background.
            shadowOf(list).performItemClick(1);

            // another user of the node spots a station
            try (Socket user = new Socket("127.0.0.1", node.getPort())) {
                // The second user logs in by sending a callsign and then sends a DX command, which
                // the node passes on to the client as a new spot.
                new PrintStream(user.getOutputStream(), true).print("K1ABC\r\nDX 21010.0 VK2XX big sig\r\n");
                await("the new spot", () -> list.getChildCount() == 3 && text(list.getChildAt(0), R.id.dx).equals("VK2XX"));
            }
            assertEquals("DL1ABC", text(list.getChildAt(2), R.id.dx));
            assertEquals(main.getResources().getColor(R.color.dark_blue), ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
            assertFalse(list.getChildAt(1).getBackground() instanceof ColorDrawable);

            shadowOf(main).clickMenuItem(R.id.menu_node_disconnect);
            await("disconnected", () -> status(main).equals("Disconnected"));
            statuses.clear();
            shadowOf(main).clickMenuItem(R.id.menu_node_connect);
            await("connected again", () -> statuses.contains("Sent show/dx 10") && status(main).equals("Connected")
                    && count("spots") == 6);

            // Quit acts at once: the tables are empty right after the click, with no await.
            shadowOf(main).clickMenuItem(R.id.menu_quit);
            assertEquals(0, count("spots"));
            assertEquals(0, count("announcements"));
            assertEquals(TelnetService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // Stopped in finally so that a failed assertion still stops the node.
            node.stop();
        }
    }
}
