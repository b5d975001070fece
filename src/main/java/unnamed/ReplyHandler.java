/*
 * A Handler that receives messages and acts on none of them.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public class ReplyHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		// Messages are ignored
	}

}
