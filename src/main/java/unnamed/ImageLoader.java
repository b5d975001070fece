/*
 * Looks up spot-row flags in two cached steps. getFlagResource maps a prefixes _id to a drawable
 * id with one content-provider query, remembered in flagsByCountryId. getBitmap then turns that
 * drawable into a bitmap kept in the optional BitmapCache. loadFlag ties the two together and sets
 * the view on every call, clearing it when either step yields nothing.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.syvorio.hamradio.nkccluster.ClusterProvider;

import java.util.HashMap;

/**
 * Puts the flag of a country into an ImageView. The country is the _id of a prefixes row, as
 * stored in the dx_cty_id and spotter_cty_id columns of spots. Its country_name is looked up once
 * and mapped to a drawable through CountryFlags; the drawable becomes a bitmap that is kept in
 * the BitmapCache under the drawable id, so countries sharing a flag share one bitmap.
 */
public class ImageLoader {
	private final Context context;
	private BitmapCache cache = null;
	/**
	 * prefixes _id to flag drawable id. 0 means the row exists but its country has no flag. Rows
	 * not found are not remembered, so a prefixes table filled later is still read.
	 */
	private final HashMap<Long, Integer> flagsByCountryId = new HashMap<Long, Integer>();

	public ImageLoader(Context context) {
		// The application context outlives the activity that creates the loader, so holding it
		// leaks nothing.
		Context appContext = context.getApplicationContext();
		this.context = (appContext != null) ? appContext : context;
	}

	/**
	 * Without a cache every flag is drawn again on each call.
	 */
	public void setCache(BitmapCache cache) {
		this.cache = cache;
	}

	/**
	 * Shows the flag of the given country, or nothing when the country is unknown or has no flag,
	 * so a recycled row never keeps the flag of an earlier spot.
	 */
	public void loadFlag(long countryId, ImageView imageView) {
		// A 0 from the lookup skips the bitmap step and clears the view.
		int resId = getFlagResource(countryId);
		Bitmap bitmap = null;
		if (resId != 0) {
			bitmap = getBitmap(resId);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Returns the flag drawable id for a prefixes row, or 0 when there is none.
	 */
	private int getFlagResource(long countryId) {
		// A remembered 0 returns at once without a query, so a country without a flag costs one
		// query in all.
		Integer known = flagsByCountryId.get(countryId);
		if (known != null) {
			return known;
		}

		int resId = 0;
		Cursor c = null;
		try {
			// The row URI is prefixes/<id>; countryId 212, for example, queries prefixes/212, and
			// only country_name is read.
			c = context.getContentResolver().query(
					Uri.withAppendedPath(ClusterProvider.contentUri, "prefixes/" + countryId),
					new String[]{"country_name"}, null, null, null);
			if (c != null && c.moveToFirst()) {
				// CountryFlags matches the cty.dat name exactly, so it is passed on as stored.
				Object flag = CountryFlags.flagsByCountry.get(c.getString(0));
				if (flag != null) {
					// Map values are cast to Integer. A name with no entry keeps resId 0, and that
					// 0 is still stored.
					resId = (Integer)flag;
				}
				flagsByCountryId.put(countryId, resId);
			}
		} catch (SQLException e) {
			// A failed query shows no flag; the next row of this country tries again.
			resId = 0;
		} finally {
			if (c != null) {
				// The cursor is closed on every path, including the SQLException one.
				c.close();
			}
		}
		return resId;
	}

	/**
	 * Takes the bitmap from the cache, or draws the drawable once and caches the result. A
	 * drawable without its own size (a shape, for example) is drawn at 24 x 16 dp.
	 */
	private Bitmap getBitmap(int resId) {
		Bitmap bitmap = null;
		if (cache != null) {
			// Bitmaps are cached under the drawable id, not the country id.
			bitmap = cache.getBitmap(resId);
			if (bitmap != null) {
				return bitmap;
			}
		}

		try {
			Resources res = context.getResources();
			Drawable drawable = res.getDrawable(resId);
			// A BitmapDrawable's own bitmap is used directly rather than drawn again.
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			} else if (drawable != null) {
				float density = res.getDisplayMetrics().density;
				// Worked size: a drawable without an intrinsic size becomes 48 x 32 pixels at
				// density 2.0, and 36 x 24 at density 1.5.
				int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.round(24 * density);
				int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.round(16 * density);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// Bounds must be set before drawing, because a drawable with empty bounds draws
				// nothing.
				drawable.setBounds(0, 0, width, height);
				drawable.draw(canvas);
			}
		} catch (Resources.NotFoundException e) {
			// CountryFlags names a drawable the build does not hold: no flag.
			return null;
		}

		// When no bitmap was produced, nothing is cached, so the next call tries again.
		if (bitmap != null && cache != null) {
			cache.putBitmap(resId, bitmap);
		}
		return bitmap;
	}
}
