/*
 * Opens a spot's details screen under Robolectric for a chosen DX call and checks three things:
 * what the callbook lookup puts in the locator field, whether an error dialog appears, and which
 * requests reach the web server that start returns. Each test assigns web from start first,
 * because tearDown calls web.stop. open stores a new spot through the fixture and builds
 * SpotDetails with that spot's id as the spotDbId extra. It then waits through settle and checks
 * the DX field before the test reads anything else. The session test reads
 * HamQTHWorkerFragment.sessionId through the class, so the value carries over from one opened
 * screen to the next.
 */
package unnamed;

import static com.syvorio.hamradio.nkccluster.CallbookFixture.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;
import com.syvorio.hamradio.nkccluster.ui.SpotDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebStandIn;

/** The callbook lookup behind a spot's details (HamQTHWorkerFragment, HamQthLookupTask). */
@RunWith(RobolectricTestRunner.class)
public class CallbookLookupTest {
    WebStandIn web;

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Only the DX call changes between calls. Each call opens the details of a newly stored spot,
     * using the id that spot returns.
     */
    static SpotDetails open(String dx) throws Exception {
        long id = spot("2026-12-16 10:15:00", dx, 0, "OK1ABC", 14025.0, "");
        SpotDetails details = Robolectric.buildActivity(SpotDetails.class, new Intent(RuntimeEnvironment.getApplication(),
                SpotDetails.class).putExtra("com.syvorio.hamradio.nkccluster.spotDbId", id)).setup().get();
        settle();
        // A failure here means the screen shows another spot than the one just stored, so later
        // checks would test the wrong call.
        assertEquals(dx, text(details, R.id.spot_details_dx));
        return details;
    }

    static String locator(SpotDetails details) {
        return text(details, R.id.spot_details_locator);
    }

    /**
     * Gives null when no fragment carries the tag "dialog"; the tests read null as "no error
     * shown".
     */
    static DialogFragment dialog(SpotDetails details) {
        return (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * The session test compares this count of "?u=" requests before and after a second lookup to
     * show that no new login was made.
     */
    long logins() {
        return web.getRequests().stream().filter(r -> r.contains("?u=")).count();
    }

    @Test
    public void unknownCallMissingOrInvalidGridLeaveTheLocatorEmptyWithoutError() throws Exception {
        web = start(true, "ok1abc", "secret");
        // W1AW, F5NOG and EA8BAD must each end with an empty locator and no dialog, yet a request
        // naming the call must still have gone out. So the empty locator comes from the answer,
        // not from a skipped lookup.
        for (String call : new String[]{"W1AW", "F5NOG", "EA8BAD"}) {
            SpotDetails details = open(call);
            assertEquals("", locator(details));
            assertNull(dialog(details));
            assertTrue(web.getRequests().stream().anyMatch(r -> r.contains("callsign=" + call)));
        }
    }

    @Test
    public void wrongPasswordShowsTheCallbookErrorDialog() throws Exception {
        web = start(true, "ok1abc", "wrong");
        SpotDetails details = open("DL1XYZ");
        assertEquals("", locator(details));
        // The message is read through the Robolectric shadow of the AlertDialog held by the
        // DialogFragment.
        assertEquals("Callbook error: Wrong user name or password",
                shadowOf((AlertDialog) dialog(details).getDialog()).getMessage().toString());
    }

    @Test
    public void sessionIsKeptAndRenewedWhenExpired() throws Exception {
        web = start(true, "ok1abc", "secret");
        assertEquals("JO62QM", locator(open("DL1XYZ")));
        String session = HamQTHWorkerFragment.sessionId;
        long logins = logins();
        // A second lookup in the same session must reuse it: neither the login count nor sessionId
        // may change.
        assertEquals("JN79US", locator(open("OK1ABC")));
        assertEquals(logins, logins());
        assertEquals(session, HamQTHWorkerFragment.sessionId);

        // After the server drops its sessions, the next lookup must log in again without a dialog.
        // It must end with a new sessionId that is the server's only active session.
        web.expireSessions();
        SpotDetails details = open("DL1XYZ");
        assertNull(dialog(details));
        assertNotEquals(session, HamQTHWorkerFragment.sessionId);
        assertEquals(web.activeSessions(), java.util.Collections.singletonList(HamQTHWorkerFragment.sessionId));
        assertEquals("JO62QM", locator(open("DL1XYZ")));
    }

    @Test
    public void noRequestWithoutXmlCallbookOrWithAShortUserName() throws Exception {
        web = start(false, "ok1abc", "secret");
        assertEquals("", locator(open("DL1XYZ")));
        // Even with the XML callbook on, the two-letter user name "ok" sends nothing, so no
        // request is recorded over both opens.
        store("callBookIsXML", true, "callBookUsername", "ok");
        assertEquals("", locator(open("DL1XYZ")));
        assertEquals(java.util.List.of(), web.getRequests());
    }
}
