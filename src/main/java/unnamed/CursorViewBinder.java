package unnamed;

import android.database.Cursor;
import android.view.View;

public interface CursorViewBinder {

    /**
     * Return true if the view was bound. False lets the adapter apply its default binding.
     */
    public boolean setViewValue(View valueView, Cursor cursor, int columnIndex);

}
