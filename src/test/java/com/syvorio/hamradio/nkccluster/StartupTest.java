package com.syvorio.hamradio.nkccluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static AlertDialog dialog(ClusterClient client) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) client.getSupportFragmentManager().findFragmentByTag("dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    static int count(ClusterClient client, String table) {
        try (Cursor c = client.getContentResolver().query(Uri.withAppendedPath(ClusterProvider.contentUri, table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void firstRunAcceptsEulaAndRelnotesThenOpensMainScreenWithBundledLists() throws Exception {
        ClusterClient client = Robolectric.buildActivity(ClusterClient.class).setup().get();

        AlertDialog eula = dialog(client);
        assertEquals(client.getText(R.string.eula_title), shadowOf(eula).getTitle());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.getSharedPreferences("NKCCluster.prefs", 0).contains("eulaAcceptedDate"));

        AlertDialog relnotes = dialog(client);
        assertEquals(client.getText(R.string.relnotes), shadowOf(relnotes).getTitle());
        relnotes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = null;
        for (int i = 0; i < 60 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(client).getNextStartedActivity();
        }
        assertNotNull("main screen not opened", next);
        assertEquals(ClusterClientMainHD.class.getName(), next.getComponent().getClassName());
        assertTrue(count(client, "nodes") > 0);
        assertTrue(count(client, "prefixes") > 0);
    }
}
