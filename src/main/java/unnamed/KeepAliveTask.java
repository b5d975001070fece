/*
 * Self-rescheduling periodic check that queues a "SEND:" command on the telnet client's command
 * queue when the link has been quiet, then posts itself again on the shared worker handler.
 */
package unnamed;

import android.os.SystemClock;

import com.syvorio.hamradio.nkccluster.net.TelnetClient;

public class KeepAliveTask implements Runnable {
	private long lastCheck;

	final TelnetClient client;

	public KeepAliveTask(TelnetClient client) {
		this.client=client;
	}

	public void run() {
		lastCheck=SystemClock.uptimeMillis();
		// queue a keep-alive command when connected and idle for over a minute
		if (client.getState()>4) {
			// Example: lastCheck 200000 and lastDataTime 130000 differ by 70000, above 60000, so
			// the command is queued; a gap of exactly 60000 is not.
			if (lastCheck-TelnetClient.lastDataTime>60000) {
				try {
					client.commandQueue.put("SEND:");
				} catch (InterruptedException e) {
				}
			}
		}
		// The repost happens even when the state check fails or put is interrupted, so the check
		// repeats every 60000 ms until removed from the handler.
		TelnetClient.workerHandler.postAtTime(this,SystemClock.uptimeMillis()+60000);
	}
}
