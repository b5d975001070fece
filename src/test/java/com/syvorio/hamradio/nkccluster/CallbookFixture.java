/*
 * Static helpers for the callbook tests. They start a local HTTP server that serves a temporary
 * station list and route the JVM's HTTP through it. They also store the callbook preferences,
 * insert provider rows, and drain the main looper and the AsyncTask queue. Tests call start before
 * building activities and stop the returned server afterwards.
 */
package com.syvorio.hamradio.nkccluster;

import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.resolver.HamQTHWorkerFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.WebStandIn;

/** Shared set-up for the callbook tests: the HamQTH stand-in, prefs, spots, the lookups run. */
public final class CallbookFixture {
    /**
     * One station per line: a call followed by '|'-separated key=value fields.
     */
    static final String STATIONS = "OK1ABC|password=secret|nick=Petr|grid=JN79US\n"
            + "DL1XYZ|nick=Hans|adr_name=Hans Muller|adr_street1=Hauptstr 1|adr_zip=10115|adr_city=Berlin"
            + "|adr_country=Germany|email=dl1xyz@example.org|web=http://dl1xyz.example.org|grid=JO62QM\n"
            + "F5NOG|nick=Jean\nEA8BAD|grid=ZZ99\n";

    /** Starts the stand-in as the JVM's proxy and sets the callbook up as the settings would. */
    public static WebStandIn start(boolean xml, String user, String password) throws Exception {
        Path f = Files.createTempFile("stations", ".txt");
        // Files.writeString needs Java 11 or later.
        Files.writeString(f, STATIONS);
        f.toFile().deleteOnExit();
        WebStandIn web = WebStandIn.start(0, f, null);
        web.installAsHttpProxy();
        // Clears the static session so no session from an earlier test carries over.
        HamQTHWorkerFragment.sessionId = null;
        store("callBookIsXML", xml, "callBookUsername", user, "callBookPassword", password);
        return web;
    }

    public static Uri insert(String table, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            // Values go in as text, so 14 is stored as "14". kv must alternate key and value; an
            // odd length throws on kv[i + 1].
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return app().getContentResolver().insert(Uri.withAppendedPath(ClusterProvider.contentUri, table), v);
    }

    public static long spot(String time, String dx, Object ctyId, String spotter, double freq, String comment) {
        // The URI the provider returns ends in the new row's id, which is parsed and returned.
        return Long.parseLong(insert("spots", "date_time", time, "dx", dx, "dx_cty_id", ctyId,
                "spotter", spotter, "frequency", freq, "comment", comment).getLastPathSegment());
    }

    /** Runs the main looper and the AsyncTask queue until every lookup and its answer are done. */
    public static void settle() throws Exception {
        // Each round idles the main looper, then queues a marker on the serial AsyncTask executor
        // and waits for it, so every task queued before it has finished. Four rounds cover a task
        // whose answer, posted to the main thread, queues another task.
        for (int i = 0; i < 4; i++) {
            idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // Each round waits at most 20 seconds before failing as a hang.
            assertTrue("lookup hangs", done.await(20, TimeUnit.SECONDS));
        }
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
