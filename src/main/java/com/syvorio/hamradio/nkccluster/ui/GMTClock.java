/*
 * A DigitalClock whose time comes from a GMT calendar. Attaching to a window creates a handler and
 * runs the tick runnable once right away. Detaching sets the stopped flag and removes pending
 * ticks. The static getters give that runnable the calendar, handler, ticker and stop flag.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.DigitalClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.ClockTickRunnable;

public class GMTClock extends DigitalClock {
    private Calendar calendar;

    private boolean stopped = false;

    private Handler handler;
    private Runnable ticker;

    public GMTClock(Context context) {
	super(context);
	initCalendar(context);
    }

    public GMTClock(Context context, AttributeSet attrs) {
	super(context, attrs);
	initCalendar(context);
    }

    private void initCalendar(Context context) {
	// Both constructors call this, so each instance gets its calendar once.
	if (calendar == null) {
	    calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	}
    }

    public static boolean isStopped (GMTClock self) {
	return (self.stopped);
    }

    public static Calendar getCalendar (GMTClock self) {
	return (self.calendar);
    }

    public static Runnable getTicker (GMTClock self) {
	return (self.ticker);
    }

    public static Handler getHandler (GMTClock self) {
	return (self.handler);
    }

    @Override
    protected void onAttachedToWindow() {
	stopped = false;
	super.onAttachedToWindow();

	// A no-argument Handler binds to the looper of the thread attaching the view, so posted ticks
	// run on that thread.
	handler = new Handler();

	ticker = new ClockTickRunnable (this);
	ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
	super.onDetachedFromWindow();
	// isStopped reads this flag: the ticker posts no further tick until attaching starts it again.
	stopped = true;
	handler.removeCallbacks(ticker);
    }
}
