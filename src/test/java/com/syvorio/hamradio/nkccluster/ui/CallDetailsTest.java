/*
 * Opens CallDetails for a callsign against a web service that each test starts and tearDown stops.
 * The tests check the fields filled from the callbook reply, the contacts insert intent the menu
 * builds, a new session after the old one expires, and the toast and empty entry when the login is
 * refused. open() builds the activity with the callsign extra and waits in settle() for the lookup
 * to finish. contact() flattens the started intent into strings, so a whole intent compares in one
 * assertion.
 */
package com.syvorio.hamradio.nkccluster.ui;

import static com.syvorio.hamradio.nkccluster.CallbookFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.Intents.Insert;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

/** Job 8: CallDetails, started by its intent, shows the callbook entry and hands it to contacts. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailsTest {
    WebStandIn web;

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * The callsign is passed as given, sometimes in lower case; the screen shows it in upper case.
     */
    static CallDetails open(String call) throws Exception {
        CallDetails details = Robolectric.buildActivity(CallDetails.class, new Intent(RuntimeEnvironment.getApplication(),
                CallDetails.class).putExtra("com.syvorio.hamradio.nkccluster.callSign", call)).setup().get();
        settle();
        return details;
    }

    static void assertShown(CallDetails details, String... expected) {
        // The order of the ids fixes the order of the expected values: call, name, address,
        // e-mail, web, locator.
        int[] ids = {R.id.call_details_call, R.id.call_details_name, R.id.call_details_address,
                R.id.call_details_email, R.id.call_details_web, R.id.call_details_locator};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(details, ids[i]));
        }
    }

    /** The contacts intent the menu starts: its extras, then one "mimetype data1" line per row. */
    static List<String> contact(CallDetails details) {
        shadowOf(details).clickMenuItem(R.id.call_details_menu_add_to_contacts);
        // The menu item must start an intent, since getAction is read from it at once.
        Intent i = shadowOf(details).getNextStartedActivity();
        assertEquals(Insert.ACTION, i.getAction());
        List<String> out = new ArrayList<>();
        // An absent extra shows as the word null, because string concatenation prints a null
        // reference that way.
        out.add(i.getStringExtra(Insert.NAME) + "|" + i.getStringExtra(Insert.EMAIL) + "|" + i.getStringExtra(Insert.POSTAL));
        for (ContentValues row : i.<ContentValues>getParcelableArrayListExtra(Insert.DATA)) {
            // The common MIME prefix is stripped, so a row reads like "nickname DL1XYZ".
            out.add(row.getAsString("mimetype").replace("vnd.android.cursor.item/", "") + " " + row.getAsString("data1"));
        }
        return out;
    }

    @Test
    public void callDetailsShowsTheEntryAndHandsItToContacts() throws Exception {
        web = start(true, "ok1abc", "secret");
        CallDetails details = open("dl1xyz");
        // The title uses the upper-cased call even though the lookup was asked in lower case.
        assertEquals("Call details: DL1XYZ", details.getSupportActionBar().getTitle());
        String address = "Hauptstr 1\n10115 Berlin\nGermany";
        // The address lines arrive joined with newlines, and the same string goes into the
        // contact's postal extra.
        assertShown(details, "DL1XYZ", "Hans Muller", address, "dl1xyz@example.org", "http://dl1xyz.example.org", "JO62QM");
        assertEquals(List.of("Hans Muller|dl1xyz@example.org|" + address, "name Hans Muller", "nickname DL1XYZ",
                "im DL1XYZ", "website http://dl1xyz.example.org"), contact(details));
    }

    @Test
    public void contactLeavesOutWhatTheEntryLacks() throws Exception {
        web = start(true, "ok1abc", "secret");
        // No name, address, e-mail or web, and a grid that is no locator.
        CallDetails details = open("EA8BAD");
        assertShown(details, "EA8BAD", "", "", "", "", "");
        // The name row is still added, empty. The e-mail and postal extras are left out and there
        // is no website row.
        assertEquals(List.of("null|null|null", "name ", "nickname EA8BAD", "im EA8BAD"), contact(details));
        // The nick stands in for a missing address name.
        assertShown(open("F5NOG"), "F5NOG", "Jean", "", "", "", "");
    }

    @Test
    public void expiredSessionIsRenewedAndTheCallAskedAgain() throws Exception {
        web = start(true, "ok1abc", "secret");
        open("F5NOG");
        web.expireSessions();
        // sessionId is static, so the value from the first lookup survives into the second and can
        // be compared.
        String expired = HamQTHWorkerFragment.sessionId;
        assertShown(open("DL1XYZ"), "DL1XYZ", "Hans Muller", "Hauptstr 1\n10115 Berlin\nGermany", "dl1xyz@example.org",
                "http://dl1xyz.example.org", "JO62QM");
        // A different id after the second lookup shows that a new login took place before the call
        // was asked again.
        assertFalse(expired.equals(HamQTHWorkerFragment.sessionId));
    }

    @Test
    public void callbookErrorIsToldAndTheEntryStaysEmpty() throws Exception {
        web = start(true, "ok1abc", "wrong");
        // The login is refused, so only the upper-cased call is filled in.
        assertShown(open("dl1xyz"), "DL1XYZ", "", "", "", "", "");
        assertEquals("Callbook error: Wrong user name or password", ShadowToast.getTextOfLatestToast());
    }
}
