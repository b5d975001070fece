package unnamed;

import android.os.Binder;

import com.syvorio.hamradio.nkccluster.TelnetService;

/**
 * Binder for in-process clients that hands back the TelnetService itself.
 */
public class LocalBinder extends Binder {
	final TelnetService service;

	public LocalBinder(TelnetService service) {
		super();
		this.service = service;
	}

	public TelnetService getService() {
		// Return the service so clients can call its public methods
		return service;
	}
};
