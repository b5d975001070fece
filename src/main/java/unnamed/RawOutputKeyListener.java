/*
 * Sends the typed command when Enter goes down in the raw output screen: the command view's text,
 * prefixed with SEND:, is queued on the bound service, and the view is then cleared.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.syvorio.hamradio.nkccluster.ui.ClusterRawOutput;

public class RawOutputKeyListener implements View.OnKeyListener
	{
	final ClusterRawOutput output;

	public RawOutputKeyListener(ClusterRawOutput output)
		{
		super();
		this.output=output;
		}

	@Override
	public boolean onKey(View v,int keyCode,KeyEvent event)
		{
		boolean rc;
	
		rc=false;
		// Only key-down is handled, so one press sends once. Other keys and actions return false
		// and keep their default handling, which includes typing.
		if	(event.getAction()==KeyEvent.ACTION_DOWN)
			{
				switch(keyCode)
					{
					case	KeyEvent.KEYCODE_ENTER:
						{
						ClusterRawOutput.getService(output).enqueueCommand("SEND:"+ClusterRawOutput.getCommandView().getText()
								.toString());
						ClusterRawOutput.getCommandView().setText("");
						rc=true;
						break;
						}
					}
			}
		return	(rc);
		}
	}
