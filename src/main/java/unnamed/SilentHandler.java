/*
 * Handler whose handleMessage drops every message; Runnables posted to it still run, since they
 * bypass handleMessage.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public class SilentHandler extends Handler {
	@Override
	public void handleMessage(Message message) {
		return;
	}
}
