/*
 * Static wrappers around EdgeEffect that take the effect as an Object and cast it on each call, so
 * any other argument throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

class EdgeEffectHelper {
    public static Object create(Context context) {
            return new EdgeEffect(context);
    }

    public static void setSize(Object edge, int width, int height) {
            ((EdgeEffect) edge).setSize(width, height);
    }

    public static boolean isFinished(Object edge) {
            return ((EdgeEffect) edge).isFinished();
    }

    /**
     * Always returns true, whatever the effect's state.
     */
    public static boolean onPull(Object edge, float deltaDistance) {
    	((EdgeEffect) edge).onPull(deltaDistance);
        return true;
    }

    public static boolean draw(Object edge, Canvas canvas) {
            return ((EdgeEffect) edge).draw(canvas);
    }

    public static void finish(Object edge) {
            ((EdgeEffect) edge).finish();
    }

	/**
	 * Returns whether the effect has already finished once it is released.
	 */
	public static boolean onRelease(Object edge) {
		EdgeEffect ee = ((EdgeEffect) edge);
		ee.onRelease();
		return ee.isFinished();
	}

}
