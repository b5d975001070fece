/*
 * Runs the app's first start with empty preferences and no WebStandIn: accepting the EULA stores
 * eulaAcceptedDate, accepting the release notes leads to the main screen, and by then the node and
 * prefix tables are filled. Unlike the other startup tests it answers each dialog by hand rather
 * than through launch(), checking each one's title.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstRunAcceptsEulaAndRelnotesThenOpensMainScreenWithBundledLists() throws Exception {
        ClusterClient client = Robolectric.buildActivity(ClusterClient.class).setup().get();

        AlertDialog eula = dialog(client);
        assertEquals(client.getText(R.string.eula_title), shadowOf(eula).getTitle());
        press(eula, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().contains("eulaAcceptedDate"));

        AlertDialog relnotes = dialog(client);
        assertEquals(client.getText(R.string.relnotes), shadowOf(relnotes).getTitle());
        press(relnotes, AlertDialog.BUTTON_POSITIVE);

        // Advances the looper a second per try until the launcher has started its next activity.
        Intent next = await("the main screen", SECOND, () -> shadowOf(client).getNextStartedActivity());
        assertNotNull("main screen not opened", next);
        assertEquals(ClusterClientMainHD.class.getName(), next.getComponent().getClassName());
        // Both tables are filled even without a WebStandIn serving lists.
        assertTrue(count("nodes") > 0);
        assertTrue(count("prefixes") > 0);
    }
}
