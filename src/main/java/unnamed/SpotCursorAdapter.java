/*
 * Binds spot cursor rows to list rows and marks the row of the checked spot. getView reuses or
 * inflates a row and, the first time it sees that row, stores its inflated background and text
 * colours in a RowColors tag. It then binds the cursor through the inherited bindView, which
 * reaches setViewValue through the binder set in the constructor. Last, it applies either the
 * marking colours or the stored ones. The tag is captured while the row is fresh and never
 * replaced, so a recycled row that was marked always returns to the layout's own colours.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.SpotsFragment;

/**
 * Rows of the spot list. Columns bind by position as in CursorBindingAdapter, with two taken over
 * here: the frequency is shown in the fragment's one-decimal format, and the DX country id becomes
 * the country's flag through the activity's ImageLoader. The row of the spot last tapped in the
 * dual-pane layout (SpotsFragment.getCheckedId) is drawn in dark blue with very light gray text.
 */
public class SpotCursorAdapter extends CursorBindingAdapter implements CursorViewBinder {
	/**
	 * Source of the inflater, frequency format, image loader and both marking colours, all read
	 * through SpotsFragment's static accessors.
	 */
	final SpotsFragment fragment;
	private final int layout;

	public SpotCursorAdapter(
			SpotsFragment fragment,
			Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.fragment = fragment;
		this.layout = layout;
		// Registers this adapter as its own binder, so setViewValue gets the first say on each
		// bound column.
		setViewBinder(this);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			// When the fragment offers no inflater, the parent's context supplies one.
			LayoutInflater inflater = SpotsFragment.getInflater(fragment);
			if (inflater == null) {
				inflater = LayoutInflater.from(parent.getContext());
			}
			// attachToRoot is false because the ListView adds the row itself.
			row = inflater.inflate(layout, parent, false);
		}
		if (!(row.getTag() instanceof RowColors)) {
			// The colours the layout gives are kept with the row while it is still unmarked, so an
			// unmarked row gets them back.
			row.setTag(new RowColors(row, viewIds));
		}

		Cursor c = (Cursor)getItem(pos);
		// With no item the row goes back without being bound or re-marked, so it keeps what it
		// showed before.
		if (c == null) {
			return row;
		}
		bindView(row, row.getContext(), c);

		// The _id column is looked up by name, so its place in the from/to arrays does not matter.
		// If getCheckedId returns 42, only the row whose _id is 42 is marked. Every other row gets
		// its stored colours back, which undoes marking left over from recycling.
		boolean checked = c.getLong(c.getColumnIndex("_id")) == SpotsFragment.getCheckedId();
		((RowColors)row.getTag()).apply(checked,
				SpotsFragment.getDarkBlueColor(fragment), SpotsFragment.getLightGrayColor(fragment));

		return row;
	}

	/**
	 * Returns true for the frequency and the flag, which are bound here. Every other column is
	 * left to the default text binding.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// The instanceof checks keep a view of another type under the same id from being cast;
		// such a view falls through to false and the default binding.
		if (view.getId() == R.id.frequency && view instanceof TextView) {
			// frequency is a REAL in kHz; 14025 shows as "14025.0".
			if (cursor.isNull(columnIndex)) {
				((TextView)view).setText("");
			} else {
				((TextView)view).setText(SpotsFragment.getFrequencyFormat(fragment).format(cursor.getDouble(columnIndex)));
			}
			// Returning true keeps the default binding from overwriting the formatted text.
			return true;
		}
		if (view.getId() == R.id.dx_country_id && view instanceof ImageView) {
			ImageView flag = (ImageView)view;
			ImageLoader loader = SpotsFragment.getImageLoader(fragment);
			// dx_cty_id is missing when the DX call resolved to no country.
			if (cursor.isNull(columnIndex) || loader == null) {
				// Clearing the image also removes a flag left from the row's previous spot when
				// the view is recycled.
				flag.setImageDrawable(null);
			} else {
				loader.loadFlag(cursor.getLong(columnIndex), flag);
			}
			return true;
		}
		return false;
	}

	/**
	 * Background and text colours of one row as inflated, and how to mark or unmark it.
	 */
	static class RowColors {
		/**
		 * texts and textColors run parallel to the ids array; an entry stays null where the id
		 * finds no TextView in the row.
		 */
		private final View row;
		private final Drawable background;
		private final TextView[] texts;
		private final ColorStateList[] textColors;

		RowColors(View row, int[] ids) {
			this.row = row;
			background = row.getBackground();
			texts = new TextView[ids.length];
			textColors = new ColorStateList[ids.length];
			for (int i = 0; i < ids.length; i++) {
				View v = row.findViewById(ids[i]);
				if (v instanceof TextView) {
					texts[i] = (TextView)v;
					// The whole ColorStateList is kept, so unmarking restores the per-state
					// colours and not just one colour.
					textColors[i] = texts[i].getTextColors();
				}
			}
		}

		void apply(boolean checked, int markColor, int markTextColor) {
			if (checked) {
				row.setBackgroundColor(markColor);
			} else {
				// The captured Drawable instance, which may be null, is put back rather than a
				// plain colour, so state-dependent backgrounds survive.
				row.setBackgroundDrawable(background);
			}
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null && textColors[i] != null) {
					if (checked) {
						texts[i].setTextColor(markTextColor);
					} else {
						texts[i].setTextColor(textColors[i]);
					}
				}
			}
		}
	}
}
