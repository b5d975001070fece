/*
 * Checks, with Play services reported available, that a purchased espresso lets the main screen
 * run its cluster session without the web licence check, and that after the purchases are cleared
 * a second launch falls back to that check. It borrows a LicenceTest instance for its helpers and
 * its tearDown, so the web server started here is stopped and the test purchases cleared
 * afterwards.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.LicenceTest.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DxClusterNode;
import standin.WebStandIn;

/**
 * The purchase check of LicenceTest on a device with Play services. It runs a cluster session, so it
 * stands in a class of its own: every TelnetService a test binds starts another reader on the app's
 * one telnet client, and two readers split the node's lines between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class PlayPurchaseTest {
    final LicenceTest licence = new LicenceTest();

    @After
    public void tearDown() throws Exception {
        // Undoes setTestAvailable(true) before LicenceTest's own teardown runs.
        GooglePlayServicesUtil.setTestAvailable(false);
        licence.tearDown();
    }

    @Test
    public void anEspressoPurchaseRunsTheSessionAndUnpaidBillingTheLicenceCheck() throws Exception {
        GooglePlayServicesUtil.setTestAvailable(true);
        WebStandIn web = licence.web = WebStandIn.start(0, null, null);
        web.installAsHttpProxy();
        // Port 0 lets the node take a free port, read back into the stored preferences.
        DxClusterNode node = DxClusterNode.start(0, Paths.get("stubs/host/spots.txt"));
        try {
            store("clusterHost", "127.0.0.1", "clusterPort", Integer.toString(node.getPort()));
            IInAppBillingService.Stub.setTestPurchase("espresso", "{\"purchaseState\":0}", "");
            ClusterClientMainHD main = main(launch("OK1ABC")).get();
            await("the spots of the session", () -> count("spots") > 0);
            assertNull(dialog(main));
            // No web request at all: the purchase alone licensed the session.
            assertEquals(0, web.getRequests().size());

            IInAppBillingService.Stub.clearTestPurchases();
            // A fresh launch binds a new TelnetService; with no purchase it is expected to send
            // exactly one web request and show the no-licence dialog.
            noLicence(main(launch("OK1ABC")).get());
            assertEquals(1, web.getRequests().size());
        } finally {
            node.stop();
        }
    }
}
