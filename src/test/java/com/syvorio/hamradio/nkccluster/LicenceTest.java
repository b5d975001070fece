/*
 * Exercises the main screen's licence check: each test launches a returning user through
 * StartupDriver, answers the app's licence request over HTTP, and checks what the app does with
 * the answer. HTTP answers come from a WebStandIn installed as proxy, or, in the free-licence
 * test, from a server thread on a loopback ServerSocket whose port goes into the http.proxyPort
 * property. Billing answers come from the static test purchases of IInAppBillingService.Stub and
 * reach the test through a Messenger added to TelnetService.entries. tearDown resets the property,
 * the purchases and both servers, since properties and statics outlive a test.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ServiceConnection;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;

import com.android.vending.billing.IInAppBillingService;
import com.syvorio.hamradio.nkccluster.billing.DonationGPlay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import standin.WebStandIn;
import unnamed.LicenseChecker;
import unnamed.LicenseInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class LicenceTest {
    /**
     * Set by the tests that answer through WebStandIn, and by PlayPurchaseTest through its own
     * instance, so that tearDown stops it.
     */
    WebStandIn web;
    /**
     * Loopback server of the free-licence test; closing it in tearDown makes accept throw, which
     * ends the server thread.
     */
    ServerSocket own;

    @After
    public void tearDown() throws Exception {
        // System properties are JVM-wide, so a port left pointing at a closed server would carry
        // into the next test.
        System.setProperty("http.proxyPort", "1");
        IInAppBillingService.Stub.clearTestPurchases();
        if (web != null) web.stop();
        if (own != null) own.close();
    }

    /**
     * Returning user with this call sign, automatic updates off and both list versions stored, so
     * only the call sign differs between callers.
     */
    static Intent launch(String call) throws InterruptedException {
        return returning("automaticUpdate", false, "dxclusterInfoVersion", "1", "countryListVersion", "1", "userName", call);
    }

    /**
     * Waits for the "dialog" fragment whose message is the no_license text; any other dialog
     * counts as not there yet.
     */
    static AlertDialog noLicence(ClusterClientMainHD main) throws InterruptedException {
        CharSequence text = main.getText(R.string.no_license);
        return await("the no-licence dialog", SECOND, () -> {
            AlertDialog x = dialog(main);
            return x != null && text.equals(shadowOf(x).getMessage()) ? x : null;
        });
    }

    @Test
    public void refusedLicenceShowsNoLicenceDialogWhoseOkEndsTheApp() throws Exception {
        web = WebStandIn.start(0, null, null);
        web.installAsHttpProxy();
        ClusterClientMainHD main = main(launch("ok1abc-2")).get();
        AlertDialog d = noLicence(main);
        // The call "ok1abc-2" is expected to reach the server as user=OK1ABC, upper-cased and
        // without the "-2" suffix, with app name and version 2.0 as form fields.
        assertTrue(web.getRequests().get(0).contains("license.php -> 200 body=user=OK1ABC&appname=DX+Cluster+Client&appversion=2.0"));
        // Back is expected to leave the dialog up; only the positive button ends the app.
        d.onBackPressed();
        idle();
        assertTrue(d.isShowing());
        press(d, AlertDialog.BUTTON_POSITIVE);
        // ShadowProcess records the kill of this process id instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void freeLicenceOpensDonationOnEveryFifthDayFrom30() throws Exception {
        // A one-element array, so the server lambda sees each answer the loop below writes into
        // it.
        String[] answer = { "" };
        // Backlog 5, loopback only; port 0 takes any free port, read back through getLocalPort.
        own = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Any exception, such as accept failing once tearDown closes own, ends the thread.
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = own.accept()) {
                        // ISO-8859-1 maps each byte to one char, so skipping length chars skips
                        // exactly the body's Content-Length bytes.
                        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        int length = 0;
                        // Headers end at the first empty line; "content-length:" is 15 chars,
                        // hence substring(15).
                        for (String l; !(l = r.readLine()).isEmpty(); ) {
                            if (l.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(l.substring(15).trim());
                        }
                        r.skip(length);
                        // HTTP/1.0 with no Content-Length: the body ends when try-with-resources
                        // closes the socket.
                        s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + answer[0]).getBytes("ISO-8859-1"));
                    }
                }
            } catch (Exception closed) {
            }
        });
        // Daemon, so a thread still blocked in accept can't keep the JVM alive.
        server.setDaemon(true);
        server.start();
        System.setProperty("http.proxyPort", Integer.toString(own.getLocalPort()));
        Intent launched = launch("OK1ABC");
        TelnetService.setRunning(true); // the licence check of the first client is not the one tested here
        ClusterClientMainHD main = main(launched).get();
        String[][] cases = { // answer lines after "License type: ", donation screen opened?
                { "Free\nAdded: 2026-01-01 00:00:00\nLast updated: 2026-02-05 00:00:00", "yes" },
                { "Free\nAdded: 2026-01-01 00:00:00\nLast updated: 2026-01-31 12:00:00", "yes" },
                { "Free\nAdded: 2026-01-01 00:00:00\nLast updated: 2026-02-06 00:00:00", "no" },
                { "Free\nAdded: 2026-01-01 00:00:00\nLast updated: 2026-01-26 00:00:00", "no" },
                { "Full\nAdded: 2026-01-01 00:00:00\nLast updated: 2026-02-05 00:00:00", "no" },
                { "Free", "no" } };
        // The cases expect the donation screen 35 days and 30.5 days after Added, but not after 36
        // or 25 days, nor for a Full licence or a Free one without dates.
        for (String[] c : cases) {
            answer[0] = "License type: " + c[0] + "\n";
            // Runs the checker on the test thread; next then idles the looper, so what it posted
            // to incomingHandler has run before the started activity is read.
            new LicenseChecker(main, main.incomingHandler).run();
            Intent next = next(main);
            // c[0] labels a failing case; null expected means no activity started.
            assertEquals(c[0], c[1].equals("yes") ? DonationGPlay.class.getName() : null,
                    next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void unpaidBillingRunsTheLicenceCheckAndAPurchaseIsReportedFull() throws Exception {
        web = WebStandIn.start(0, null, null);
        web.installAsHttpProxy();
        Intent launched = launch("OK1ABC");
        TelnetService.setRunning(true); // the licence check of the first client is not the one tested here
        ClusterClientMainHD main = main(launched).get();
        // The billing connection of the service bind() made; calling onServiceConnected by hand
        // makes it report again each time.
        ServiceConnection billing = TelnetService.getBillingConnection(service);
        List<Object> got = new ArrayList<>();
        // Each answer the service sends to its entries lands in got as the message's obj, on the
        // main looper.
        TelnetService.entries.add(new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.obj))));
        billing.onServiceConnected(null, null);
        await("the first answer", SECOND, () -> got.size() > 0);
        // With no purchase, billing falls back to the web licence check, which ends in the
        // no-licence dialog as in the first test.
        press(noLicence(main), AlertDialog.BUTTON_POSITIVE);

        // A purchased coffee, and espresso purchases not in state 0 or with unreadable data, are
        // expected to leave the second answer at None.
        IInAppBillingService.Stub.setTestPurchase("coffee", "{\"purchaseState\":0}", "");
        IInAppBillingService.Stub.setTestPurchase("espresso", "{\"purchaseState\":1}", "");
        IInAppBillingService.Stub.setTestPurchase("espresso", "not json", "");
        IInAppBillingService.Stub.setTestPurchase("espresso", "{\"purchaseState\":\"x\"}", "");
        billing.onServiceConnected(null, null);
        await("the second answer", SECOND, () -> got.size() > 1);
        // A purchased "Espresso", capital E, is expected to turn the third answer into Full.
        IInAppBillingService.Stub.setTestPurchase("Espresso", "{\"purchaseState\":0}", "");
        billing.onServiceConnected(null, null);
        await("the third answer", SECOND, () -> got.size() > 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(i < 2 ? "None" : "Full", ((LicenseInfo) got.get(i)).licenseType);
        }
    }
}
