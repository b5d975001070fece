/*
 * Tests the crash dialog NKCCrashReportDialog that ACRA shows for a caught exception. The crash
 * helper raises a report on its own thread and waits until the report file exists before letting
 * the dialog start. The preview helper opens CrashPreviewWebBrowser through the neutral button,
 * and back hands the browser's result to the dialog. Results are checked by counting files in the
 * ACRA "unapproved" and "approved" folders and by reading the pending JobScheduler jobs. The
 * single test runs five crashes in turn: send from the preview, Up from the preview, and the
 * dialog's Send, Cancel and Back.
 */
package com.syvorio.hamradio.nkccluster.reporter;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.CrashPreviewWebBrowser;

import java.io.File;
import java.nio.file.Files;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * The Robolectric application, used for prefs, report folders and started intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * ACRA 5.2.1 takes the dialog's answer only if the dialog has not been started yet when it
     * looks (ReportInteractionExecutor); on a device starting it takes long enough, here the start
     * is held back until ACRA is waiting for it.
     */
    NKCCrashReportDialog crash() throws InterruptedException {
        // handleException runs on its own thread so that this thread can hold the lock and poll
        // while ACRA writes the report.
        Thread t = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("boom")));
        // Holding the lock on the shadow instrumentation's startedActivities keeps the dialog's
        // start from being recorded until the loop ends.
        synchronized (ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivities")) {
            t.start();
            // Polls every 50 ms, up to 100 times (about 5 s), until an unapproved report file
            // appears, then waits a further 300 ms.
            for (int i = 0; i < 100 && reports("unapproved") == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
        }
        Intent i = await("the crash dialog", SECOND, () -> shadowOf(app).getNextStartedActivity());
        return Robolectric.buildActivity(NKCCrashReportDialog.class, i).setup().get();
    }

    static CrashPreviewWebBrowser preview(NKCCrashReportDialog d) {
        // The neutral button opens the preview; its started intent is used to build the browser
        // activity.
        press(d.dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent p = next(d);
        return Robolectric.buildActivity(CrashPreviewWebBrowser.class, p).setup().get();
    }

    static void back(NKCCrashReportDialog d, CrashPreviewWebBrowser b) {
        assertTrue(b.isFinishing());
        // The browser's result code and intent are delivered as the dialog's activity result,
        // after which the dialog must finish either way.
        shadowOf(d).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertTrue(d.isFinishing());
    }

    int reports(String folder) {
        // getDir creates the folder if needed; a null listing is counted as zero reports.
        File[] f = new File(app.getDir("ACRA-" + folder, 0).getPath()).listFiles();
        return f == null ? 0 : f.length;
    }

    @Test
    public void crashDialogPreviewsSendsOrCancelsTheReport() throws Exception {
        // not the first start of this version: ACRA's start-up clean-up leaves the new report alone
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(ACRA.PREF_LAST_VERSION_NR, 20).commit();
        NKCCrashReportDialog d = crash();
        // The first child of the container is the crash explanation text.
        assertEquals(app.getText(R.string.crash_dialog_text), ((TextView) d.container.getChildAt(0)).getText().toString());
        d.commentInput.setText("tapped connect");
        d.emailInput.setText("me@example.org");
        CrashPreviewWebBrowser b = preview(d);
        File report = (File) d.getIntent().getSerializableExtra("REPORT_FILE");
        assertEquals("file:///" + report.getAbsolutePath(), shadowOf((WebView) b.findViewById(R.id.webview)).getLastLoadedUrl());
        shadowOf(b).clickMenuItem(R.id.crash_preview_menu_send);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        back(d, b);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        await("the send job", SECOND, () -> !jobs.getAllPendingJobs().isEmpty());
        // Sending schedules a job served by ACRA's SenderService, and the report moves to the
        // approved folder under the same file name with the comment, e-mail and exception message.
        assertEquals(SenderService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        String sent = new String(Files.readAllBytes(new File(app.getDir("ACRA-approved", 0), report.getName()).toPath()));
        assertTrue(sent.contains("tapped connect") && sent.contains("me@example.org") && sent.contains("boom"));

        // the e-mail is remembered; Up from the preview cancels
        d = crash();
        assertEquals("me@example.org", d.emailInput.getText().toString());
        b = preview(d);
        shadowOf(b).clickMenuItem(android.R.id.home);
        back(d, b);
        // Up cancels, and the unapproved report is removed.
        await("no unapproved report", SECOND, () -> reports("unapproved") == 0);

        // the dialog's own Send and Cancel
        d = crash();
        press(d.dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isFinishing());
        // Two reports: the one sent from the preview plus this one.
        await("two approved reports", SECOND, () -> reports("approved") == 2);
        d = crash();
        press(d.dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(d.isFinishing());
        await("no unapproved report", SECOND, () -> reports("unapproved") == 0);
        // Back cancels as Cancel does
        d = crash();
        d.dialog.onBackPressed();
        idle();
        assertTrue(d.isFinishing());
        await("no unapproved report", SECOND, () -> reports("unapproved") == 0);
        // Cancel and Back removed their reports without adding approved ones.
        assertEquals(2, reports("approved"));
    }
}
