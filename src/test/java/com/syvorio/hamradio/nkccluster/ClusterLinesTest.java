/*
 * Feeds a local Peer the lines a node sends after login and checks what the client stores in its
 * spots and announcements tables. Those lines are sh/dx answer lines that carry their own dates,
 * live DX de lines dated from the UTC clock, and To ALL and To LOCAL announcements; the test also
 * checks the country ids resolved for both the DX call and the spotter call. It then turns on CB
 * mode and reconnects, to show that 11 m calls resolve to countries and an ordinary call does not.
 * Any check that depends on the clock accepts the value computed either before or after the lines
 * were sent.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.ClusterSessions.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClusterLinesTest {

    /**
     * Returns one column of the first row that matches where and fails with the where text when no
     * row matches; with a null where, as used below, it reads the table's first row.
     */
    static String cell(String table, String where, String column) {
        try (Cursor c = query(table, where)) {
            assertTrue(where, c.moveToFirst());
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** The stored date of a spot at hh:00 received at t: the day before when hh lies 12 hours or more ahead. */
    static String day(ZonedDateTime t, int hh) {
        // Example: received at 01:xx with hh 13, 1 - 13 = -12, so the previous day is used;
        // received at 13:xx with hh 1, the difference is 12, which is not ≤ -12, so the same day
        // is kept.
        return (t.getHour() - hh <= -12 ? t.minusDays(1) : t).toLocalDate() + String.format(" %02d:00:00", hh);
    }

    @Test
    public void storesSpotAndAnnouncementLinesWithTheirDatesAndCountries() throws Exception {
        try (Peer peer = new Peer()) {
            ActivityController<ClusterClientMainHD> c = start("127.0.0.1", peer.port(), "G0ABC");
            ClusterClientMainHD main = c.get();
            assertEquals("G0ABC", peer.accept().ask("login: \r\n"));
            // The Hello reply ends the login, and the client then asks for the last ten spots.
            assertEquals("show/dx 10", peer.ask("Hello G0ABC, this is N0DE\r\n"));

            // a sh/dx answer line carries its own date; it leaves the client waiting
            peer.send("  21010.0  VK2XX        1-Jan-2026 0426Z big sig                     <K1ABC>\r\n");
            await("the listed spot", () -> count("spots") == 1);
            // The stored date comes from the line's own 1-Jan-2026 and 0426Z, not from the clock.
            assertEquals("2026-01-01 04:26:00", cell("spots", "dx='VK2XX'", "date_time"));
            assertEquals("K1ABC big sig 21010.0", cell("spots", null, "spotter") + " " + cell("spots", null, "comment")
                    + " " + Double.valueOf(cell("spots", null, "frequency")));
            await("sent", () -> status(main).equals("Sent show/dx 10"));

            // "DX de" lines: the first one ends the wait; the date comes from the UTC clock
            ZonedDateTime before = ZonedDateTime.now(ZoneOffset.UTC);
            // Choosing the hour 12 ahead of now forces the previous-day branch in day: at 03 UTC,
            // ahead is 15 and 3 - 15 = -12, so the spot is dated yesterday at 15:00.
            int ahead = (before.getHour() + 12) % 24;
            peer.send(String.format("DX de G0XYZ:     14025.0  DL1ABC       cq test    %02d00Z IO91\r\n", ahead)
                    + "DX de G0XYZ:     14025.0  DL2XX        no time at all\r\n"
                    + "DX de K1ABC-#:    7005.0  JA1XYZ  0000Z\r\n"
                    + "To ALL de K1ABC: hello all\r\n"
                    + "To LOCAL de G0XYZ: hi locals\r\n");
            await("the announcements", () -> count("announcements") == 2);
            ZonedDateTime after = ZonedDateTime.now(ZoneOffset.UTC);
            // The status fell back from Sent show/dx 10 to Connected once the DX de lines arrived;
            // shownStatuses merges repeats, so these are its last two entries.
            assertEquals(List.of("Sent show/dx 10", "Connected"), shownStatuses().subList(shownStatuses().size() - 2, shownStatuses().size()));
            // The DX de line without a time is stored too, which makes three spots; the wait above
            // ends on the two announcements.
            assertEquals(3, count("spots"));
            assertTrue(List.of(day(before, ahead), day(after, ahead)).contains(cell("spots", "dx='DL1ABC'", "date_time")));
            assertEquals("G0XYZ cq test IO91", cell("spots", "dx='DL1ABC'", "spotter") + " "
                    + cell("spots", "dx='DL1ABC'", "comment") + " " + cell("spots", "dx='DL1ABC'", "spotter_loc"));
            // With hh 0, day never goes back a day, because the hour minus 0 is never ≤ -12; the
            // before and after values cover a change of date between the two readings.
            assertTrue(List.of(day(before, 0), day(after, 0)).contains(cell("spots", "dx='JA1XYZ'", "date_time")));
            try (Cursor spot = query("spots", "dx='JA1XYZ'")) {
                spot.moveToFirst();
                // The -# suffix stays in the stored spotter, and a line with nothing after its
                // time stores an empty comment rather than null.
                assertEquals("K1ABC-#", spot.getString(spot.getColumnIndex("spotter")));
                assertEquals("", spot.getString(spot.getColumnIndex("comment")));
                assertEquals("Japan", country(spot, "dx_cty_id"));
                assertEquals("United States", country(spot, "spotter_cty_id"));
            }
            assertEquals("hello all", cell("announcements", "spotter='K1ABC'", "message"));
            String heard = cell("announcements", "spotter='K1ABC'", "date_time");
            DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Announcements carry no time, so the stored time must fall between the before and
            // after clock readings; strings in this fixed-width format compare in time order.
            assertTrue(heard, heard.compareTo(utc.format(before)) >= 0 && heard.compareTo(utc.format(after)) <= 0);
            assertEquals("hi locals", cell("announcements", "spotter='G0XYZ'", "message"));

            // CB mode resolves the 11 m numbers by their DXCC code
            main.prefs.edit().putBoolean("cbMode", true).commit();
            // A change of CB mode takes effect on pause and resume, which ends the old connection
            // with bye and opens a new one.
            c.pause().resume();
            assertEquals("bye", peer.next());
            assertEquals("G0ABC", peer.accept().ask("login: \r\n"));
            assertEquals("show/dx 10", peer.ask("Hello G0ABC\r\n"));
            peer.send("DX de 14AT001:    27205.0  1AT101       cb dx    1200Z\r\n"
                    + "DX de 14AT001:    27305.0  DL1ABC       not cb   1200Z\r\n");
            // A count of 2 rather than 5 shows that the spots of the earlier connection were
            // removed before these two lines were stored.
            await("the CB spots", () -> count("spots") == 2);
            try (Cursor spot = query("spots", null)) {
                spot.moveToFirst();
                assertEquals("Italy", country(spot, "dx_cty_id"));
                assertEquals("France", country(spot, "spotter_cty_id"));
                spot.moveToNext();
                // In CB mode, DL1ABC gets no DX country id, so the column is null.
                assertTrue(spot.isNull(spot.getColumnIndex("dx_cty_id")));
            }
        }
    }
}
