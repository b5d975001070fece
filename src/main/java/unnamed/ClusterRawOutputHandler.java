/*
 * Appends raw cluster text to a shared static output view on the handler's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.hamradio.nkccluster.ui.ClusterRawOutput;

public class ClusterRawOutputHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        // Code 2 is accepted and ignored. Code 11 appends its String payload only when the output
        // view exists, so text arriving with no view is dropped. Any other code is logged and
        // passed to the base Handler.
        switch(msg.what) {
        case 2:
            break;
        case 11:
            // raw message received
            if (ClusterRawOutput.outputView != null && msg.obj instanceof String) {
                ClusterRawOutput.outputView.append((String)msg.obj);
            }
            break;
        default:
            Log.w("ClusterRawOutput", "don't know what to do with this message (" + msg.what + ")");
            super.handleMessage(msg);
        }
    }
}
