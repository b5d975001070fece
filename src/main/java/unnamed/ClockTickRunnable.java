/*
 * Ticks a GMTClock view once per second: it writes the current time as hours, minutes, seconds and
 * zone, then reposts the clock's ticker on the clock's handler.
 */
package unnamed;

import android.os.SystemClock;
import android.text.format.DateFormat;

import com.syvorio.hamradio.nkccluster.ui.GMTClock;

public class ClockTickRunnable implements Runnable
	{
	final GMTClock	clock;

	public ClockTickRunnable(GMTClock clock)
		{
		super();
		this.clock=clock;
		}

	@Override
	public void run()
		{
		long	now;
	
		// A stopped clock ends the chain, because no further post is made.
		if	(GMTClock.isStopped(clock))
			return;
		GMTClock.getCalendar(clock).setTimeInMillis(System.currentTimeMillis());
		clock.setText(DateFormat.format("kk:mm:ss Z",GMTClock.getCalendar(clock)));
		clock.invalidate();
		now=SystemClock.uptimeMillis();
		// next tick on the following whole second
		now+=1000L - (now % 1000L);
		// Example: an uptime of 12345 gives 12345 + 1000 - 345 = 13000.
		GMTClock.getHandler(clock).postAtTime(GMTClock.getTicker(clock),now);
		}
	}
