/*
 * Checks the main screen's extra tools against a DxClusterNode started without a spot file. The
 * keep-screen-on flag must follow its preference, and the UTC clock in the status bar must tick
 * and then stop once the screen is destroyed. Send DX must be refused while disconnected and its
 * command must reach the node while connected. The raw console must send by its button and by the
 * Enter key, and the screen must switch between the spots and announcements lists. The default
 * time zone is set away from UTC, so a clock showing local time would fail the check.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.ClusterSessions.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ui.ClusterRawOutput;
import com.syvorio.hamradio.nkccluster.ui.GMTClock;
import com.syvorio.hamradio.nkccluster.ui.SubmitDX;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.DxClusterNode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class ClusterToolsTest {

    static boolean keepsScreenOn(ClusterClientMainHD main) {
        // True when the window's flags include FLAG_KEEP_SCREEN_ON, which follows the
        // disableScreenSaver preference.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void submitsSpotsRunsConsoleListsAnnouncementsAndKeepsStatusBar() throws Exception {
        // Kolkata is 5:30 off UTC, so a clock that showed local time could never come within 5 s
        // of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        DxClusterNode node = DxClusterNode.start(0, null);
        // Using node::stop as an AutoCloseable stops the node when the block ends, however it
        // ends.
        try (AutoCloseable stop = node::stop) {
            store("disableScreenSaver", true);
            ActivityController<ClusterClientMainHD> c = start("127.0.0.1", node.getPort(), "G0ABC");
            ClusterClientMainHD main = c.get();
            assertTrue(keepsScreenOn(main));
            main.prefs.edit().putBoolean("disableScreenSaver", false).commit();
            // The preference is read again on resume, which clears the flag.
            c.pause().resume();
            assertFalse(keepsScreenOn(main));

            // the UTC clock in the status bar ticks
            GMTClock clock = (GMTClock) ((ViewGroup) main.findViewById(R.id.main_status_text).getParent()).getChildAt(2);
            idleFor(SECOND);
            String shown = clock.getText().toString();
            // Compares the first 8 characters, HH:mm:ss, with UTC now; a difference over 86395 s
            // means the two readings fall either side of midnight, for example 23:59:58 against
            // 00:00:01 gives 86397.
            long off = Duration.between(LocalTime.parse(shown.substring(0, 8)), LocalTime.now(ZoneOffset.UTC)).abs().getSeconds();
            assertTrue(shown, off < 5 || off > 86395);
            // Sleeping for more than a second of real time makes the next tick show a different
            // second.
            Thread.sleep(1100);
            idleFor(SECOND);
            assertNotEquals(shown, clock.getText().toString());

            // Send DX: refused while disconnected, submitted while connected
            await("connected", () -> status(main).equals("Connected"));
            shadowOf(main).clickMenuItem(R.id.menu_node_disconnect);
            await("disconnected", () -> status(main).equals("Disconnected"));
            // While disconnected, this menu item shows a dialog instead of starting Send DX.
            shadowOf(main).clickMenuItem(R.id.menu_dx);
            awaitDialog(main, main.getString(R.string.no_spot_disconnected));
            shadowOf(main).clickMenuItem(R.id.menu_node_connect);
            await("connected", () -> status(main).equals("Connected"));
            shadowOf(main).clickMenuItem(R.id.menu_dx);
            IntentForResult submit = shadowOf(main).getNextStartedActivityForResult();
            // The activity that main started is only recorded, so it is built here from its
            // intent.
            SubmitDX dx = Robolectric.buildActivity(SubmitDX.class, submit.intent).setup().get();
            ((TextView) dx.findViewById(R.id.dx_freq)).setText("14025.0");
            ((TextView) dx.findViewById(R.id.dx_stn)).setText("DL1ABC");
            ((TextView) dx.findViewById(R.id.dx_comm)).setText("qsx 14:10 utc");
            dx.findViewById(R.id.dx_ok).performClick();
            Intent result = shadowOf(dx).getResultIntent();
            // The result carries the whole DX command: frequency, call and comment joined by
            // spaces.
            assertEquals("DX 14025.0 DL1ABC qsx 14:10 utc", result.getStringExtra("com.syvorio.hamradio.nkccluster.clusterCmd"));
            // Handing the result back makes main send the command to the node; the spot then comes
            // back from the node and appears in the list.
            shadowOf(main).receiveResult(submit.intent, shadowOf(dx).getResultCode(), result);
            ListView spots = (ListView) main.findViewById(android.R.id.list);
            await("the spot back from the node", () -> spots.getChildCount() == 1
                    && ((TextView) spots.getChildAt(0).findViewById(R.id.comment)).getText().toString().equals("qsx 14:10 utc"));

            // the console shows the node's lines and sends commands by the button and the Enter key
            shadowOf(main).clickMenuItem(R.id.menu_command);
            ClusterRawOutput console = Robolectric.buildActivity(ClusterRawOutput.class, shadowOf(main).getNextStartedActivity()).setup().get();
            TextView out = (TextView) console.findViewById(R.id.cluster_out);
            TextView command = (TextView) console.findViewById(R.id.cluster_cmd);
            command.setText("sh/dx 1");
            console.findViewById(R.id.cluster_cmd_send).performClick();
            // (?s) lets .* match across line breaks: first the sh/dx 1 answer line ending in
            // <G0ABC>, then the node prompt.
            await("the answer", () -> out.getText().toString().matches("(?s)\\s+14025\\.0\\s+DL1ABC .*<G0ABC>\n.*G0ABC de N0CALL-2 .*"));
            command.setText("announce sked at 20:30");
            // Enter on the command field sends just as the button does; each command is set just
            // before its key event.
            command.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            command.setText("ann/local hi locals");
            command.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            await("the announcements", () -> out.getText().toString().contains("To LOCAL de G0ABC: hi locals") && count("announcements") == 2);
            assertTrue(out.getText().toString().contains("To ALL de G0ABC: sked at 20:30"));

            // Navigation item 1 shows the announcements fragment and item 0 the spots fragment,
            // each replacing the other, as the tag checks show.
            main.getSupportActionBar().setSelectedNavigationItem(1);
            idle();
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AnnouncementsFragment"));
            ListView list = (ListView) main.findViewById(android.R.id.list);
            await("the announcement list", () -> list.getChildCount() == 2);
            // Newest first: hi locals, which was sent last, is in row 0.
            assertEquals("hi locals", ((TextView) list.getChildAt(0).findViewById(R.id.announcement_message)).getText().toString());
            assertEquals("G0ABC", ((TextView) list.getChildAt(1).findViewById(R.id.announcement_spotter)).getText().toString());
            main.getSupportActionBar().setSelectedNavigationItem(0);
            idle();
            assertNull(main.getSupportFragmentManager().findFragmentByTag("AnnouncementsFragment"));
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SpotsFragment"));

            // a closed main screen's clock stops ticking
            c.pause().stop().destroy();
            shown = clock.getText().toString();
            Thread.sleep(1100);
            idleFor(SECOND);
            assertEquals(shown, clock.getText().toString());
        }
    }
}
