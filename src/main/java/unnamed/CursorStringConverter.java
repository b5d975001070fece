/*
 * Turns the cursor's current row into the text returned by CursorBindingAdapter.convertToString.
 */
package unnamed;

import android.database.Cursor;

public interface CursorStringConverter {

    public abstract CharSequence convert(Cursor cursor);

}
