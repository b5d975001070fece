/*
 * Binds cursor columns to views in a row layout: each name in the from array pairs with the view
 * id at the same position in to. Column names are resolved to indices against the current cursor,
 * and resolved again whenever the cursor is swapped. A CursorViewBinder gets the first chance at
 * each view; otherwise the column's text goes to a TextView or ImageView.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CursorBindingAdapter extends ResourceCursorAdapter {

    protected int[] viewIds;
    protected int[] columnIndices;
    String[] fromColumns;
    private CursorViewBinder viewBinder;
    private CursorStringConverter stringConverter;
    /**
     * At -1, convertToString skips the column branch.
     */
    private int stringColumn=-1;

    public CursorBindingAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, flags);
        viewIds=to;
        fromColumns=from;
        updateColumnIndices(from);
    }

    /**
     * Leaves columnIndices null when there is no cursor. getColumnIndexOrThrow throws
     * IllegalArgumentException for a name the cursor lacks.
     */
    private void updateColumnIndices(String[] fc) {
        if (mCursor != null) {
            int count = fc.length;
            if (columnIndices == null || columnIndices.length != count) {
                columnIndices = new int[count];
            }
            for (int i = 0; i < count; i++) {
                columnIndices[i] = mCursor.getColumnIndexOrThrow(fc[i]);
            }
        } else {
            columnIndices=null;
        }
    }

    /**
     * A value that parses as an integer is used as a drawable resource id; any other text is
     * parsed as a URI.
     */
    public void setViewImage(ImageView v, String value) {
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    public void setViewText(TextView v, String text) {
        v.setText(text);
    }

    public void setViewBinder(CursorViewBinder vb) {
        viewBinder=vb;
    }

    @Override
	public void bindView(View view, Context context, Cursor c) {
        final CursorViewBinder binder = viewBinder;

        // Views missing from the row are skipped. A null column value binds as an empty string,
        // and a view that is neither a TextView nor an ImageView throws IllegalStateException.
        final int count = viewIds.length;
        final int[] from = columnIndices;
        final int[] to = viewIds;
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                boolean bound = false;
                if (binder != null) {
                    bound = binder.setViewValue(v, c, from[i]);
                }
                if (!bound) {
                    String text = c.getString(from[i]);
                    if (text == null) {
                        text = "";
                    }
                    if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        setViewImage((ImageView) v, text);
                    } else {
                        throw new IllegalStateException(v.getClass().getName() +
                        		" is not a  view that can be bounds by this SimpleCursorAdapter");
                    }
                }
            }
        }
    }

    @Override
	public CharSequence convertToString(Cursor cursor) {
        // The converter comes first, then stringColumn when it is 0 or more, then the superclass
        // result.
        return stringConverter != null
                ? stringConverter.convert(cursor) : stringColumn > -1
                                                             ? cursor.getString(stringColumn) : super.convertToString(cursor);
    }

    @Override
	public Cursor swapCursor(Cursor c) {
        // Indices are refreshed after the swap because the new cursor may place the columns at
        // different positions.
        final Cursor result = super.swapCursor(c);
        updateColumnIndices(fromColumns);
        return result;
    }

}
