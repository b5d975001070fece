/*
 * doInBackground reads the nodes that are not user-defined, wraps each in a NodeProbe, and runs up
 * to sixteen probes at once on a fixed pool. Results are taken in completion order through an
 * ExecutorCompletionService, sorted into good and bad id lists, and written back in two bulk
 * updates before the timestamp preference is set. Percentages go through publishProgress to
 * onProgressUpdate. onPreExecute posts STARTED, and onPostExecute or onCancelled posts FINISHED,
 * so early returns still end with FINISHED.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.syvorio.hamradio.nkccluster.ClusterProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the good/bad flags of the nodes table: every listed node (user-defined ones keep
 * their flags) gets a TCP connect to its host and port. A node that accepts the connection is
 * stored with flags 1 and date_time set to now (UTC), any other with flags 0, so the selectors'
 * good-only filter ("flags != 0") lists the reachable ones. The run time is kept as
 * dxClusterListTimestamp, which the selectors compare against one day.
 *
 * Progress goes out on the default EventBus as NodePopulatorEvents (STARTED, PROGRESS_UPDATE with
 * a percentage, FINISHED), all posted from the UI thread.
 */
public class NodePopulatorTask extends AsyncTask<Context, Integer, Void> {

	// Static objects
	public static final Logger logger = LoggerFactory.getLogger(NodePopulatorTask.class);

	/**
	 * Connect timeout per node, as the telnet client uses.
	 */
	private static final int CONNECT_TIMEOUT = 3000;

	/**
	 * Nodes checked at the same time.
	 */
	private static final int PROBE_THREADS = 16;

	/**
	 * One node to check; call() sets good when the node accepted a connection.
	 */
	private static class NodeProbe implements Callable<NodeProbe> {
		final long id;
		final String host;
		final int port;
		/**
		 * Written on a pool thread and read after Future.get, which makes the write visible
		 * without volatile.
		 */
		boolean good = false;

		NodeProbe(long id, String host, int port) {
			this.id = id;
			this.host = host;
			this.port = port;
		}

		@Override
		public NodeProbe call() {
			// A fresh, unconnected socket per probe, closed in finally whether or not the connect
			// worked.
			Socket socket = new Socket();
			try {
				// InetSocketAddress resolves the host name here on the pool thread. Only the
				// connect itself is limited by CONNECT_TIMEOUT.
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				good = socket.isConnected();
			} catch (Exception e) {
				// unknown host, refused, timed out, or a port outside 0..65535
				good = false;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			return this;
		}
	}

	@Override
	protected void onPreExecute() {
		EventBus.getDefault().post(new NodePopulatorEvent(NodePopulatorEvent.Status.STARTED));
	}

	@Override
	protected Void doInBackground(Context... params) {
		// The application context is used so the task holds no activity. execute must be given a
		// non-null context.
		Context context = params[0].getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		Uri nodesUri = Uri.withAppendedPath(ClusterProvider.contentUri, "nodes");

		// Without a network every node would look bad, so the flags are left as they are and the
		// timestamp is not renewed: the next selector start tries again.
		try {
			// If the connectivity query itself throws, the catch skips the check and the probes
			// run anyway.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null || !ni.isConnected()) {
				logger.debug("node populator: no network, nodes left unchanged");
				return null;
			}
		} catch (Exception e) {
		}

		ArrayList<NodeProbe> probes = new ArrayList<NodeProbe>();
		Cursor c = resolver.query(nodesUri, new String[] { "_id", "host", "port" },
				"type != 'USER_DEFINED'", null, null);
		if (c != null) {
			try {
				int idColumn = c.getColumnIndex("_id");
				int hostColumn = c.getColumnIndex("host");
				int portColumn = c.getColumnIndex("port");
				while (c.moveToNext()) {
					int port = 0;
					try {
						// A null, blank or non-numeric port becomes 0 instead of dropping the
						// node. " 7300 ", for example, parses to 7300 after trim.
						port = Integer.parseInt(c.getString(portColumn).trim());
					} catch (Exception e) {
					}
					probes.add(new NodeProbe(c.getLong(idColumn), c.getString(hostColumn), port));
				}
			} finally {
				c.close();
			}
		}
		// With nothing to update, the timestamp is not renewed either, yet onPostExecute still
		// posts FINISHED.
		if (probes.isEmpty()) {
			logger.debug("node populator: no nodes to check");
			return null;
		}

		// At most PROBE_THREADS connects run at once. With 100 nodes all timing out, that is 7
		// rounds of about 3 s, roughly 21 s.
		ExecutorService pool = Executors.newFixedThreadPool(PROBE_THREADS);
		CompletionService<NodeProbe> done = new ExecutorCompletionService<NodeProbe>(pool);
		StringBuilder goodIds = new StringBuilder();
		StringBuilder badIds = new StringBuilder();
		try {
			for (NodeProbe probe : probes) {
				// All probes are queued up front. The pool's unbounded queue holds those waiting
				// for a thread.
				done.submit(probe);
			}
			int lastPercent = -1;
			// checked counts from 1, so the last result gives 100 percent. Three nodes, for
			// example, give 33, 66 and 100.
			for (int checked = 1; checked <= probes.size(); checked++) {
				NodeProbe probe;
				try {
					// take blocks until any probe finishes, so results arrive in completion order,
					// not table order.
					probe = done.take().get();
				} catch (InterruptedException e) {
					// cancelled
					return null;
				} catch (ExecutionException e) {
					// A probe that threw goes into neither list, so its node keeps its old flags.
					// It still counts in checked.
					continue;
				}
				StringBuilder ids = probe.good ? goodIds : badIds;
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(probe.id);

				// 100L keeps the product in long, so a large node count cannot overflow int.
				int percent = (int) (100L * checked / probes.size());
				// Progress is published only when the whole percent changes, so 1000 nodes give
				// 100 updates, not 1000.
				if (percent != lastPercent) {
					lastPercent = percent;
					publishProgress(percent);
				}
				// Cancelling skips the database writes and the timestamp.
				if (isCancelled()) {
					return null;
				}
			}
		} finally {
			// Runs on every exit, including the early returns. Probes still queued never start,
			// and running ones are interrupted.
			pool.shutdownNow();
		}

		// Two updates for the whole table, so the list observers are told twice, not per node.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// date_time is stored in UTC, so a check at 12:00 in UTC+2 is stored as 10:00:00.
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (goodIds.length() > 0) {
			ContentValues good = new ContentValues();
			good.put("flags", 1);
			good.put("date_time", utc.format(new Date()));
			// The lists hold only longs read from the cursor, giving a clause such as "_id IN
			// (3,7,12)".
			resolver.update(nodesUri, good, "_id IN (" + goodIds + ")", null);
		}
		if (badIds.length() > 0) {
			ContentValues bad = new ContentValues();
			bad.put("flags", 0);
			// Bad nodes keep their previous date_time, so that column shows when a node was last
			// marked good.
			resolver.update(nodesUri, bad, "_id IN (" + badIds + ")", null);
		}
		logger.debug("node populator checked " + probes.size() + " nodes");

		SharedPreferences.Editor ed = context.getSharedPreferences("NKCCluster.prefs", Context.MODE_PRIVATE).edit();
		// Reached only after a full run. Every early return above leaves the old timestamp in
		// place, so the selectors try again.
		ed.putLong("dxClusterListTimestamp", System.currentTimeMillis());
		ed.commit();
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		EventBus.getDefault().post(new NodePopulatorEvent(NodePopulatorEvent.Status.PROGRESS_UPDATE, progress[0]));
	}

	@Override
	protected void onPostExecute(Void v) {
		// Carries 100 even after an early return, so a progress display can close at full.
		EventBus.getDefault().post(new NodePopulatorEvent(NodePopulatorEvent.Status.FINISHED, 100));
	}

	/**
	 * A cancelled run still ends with FINISHED, so a progress dialog does not stay up.
	 */
	@Override
	protected void onCancelled() {
		EventBus.getDefault().post(new NodePopulatorEvent(NodePopulatorEvent.Status.FINISHED, 100));
	}
}
