/*
 * Renders one announcement row per list position, filling the spotter, message and date/time views
 * from the cursor. Rows are inflated with the owning fragment's inflater and read through the
 * fragment's adapter, so the fragment must be attached and its adapter assigned before the list
 * asks for views.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.R;

public class AnnouncementAdapter extends CursorBindingAdapter {
    final AnnouncementsFragment fragment;

    public AnnouncementAdapter(
            AnnouncementsFragment fragment,
            Context context, int layout, Cursor c,
            String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.fragment = fragment;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        
        if (row == null) {
            row = fragment.inflater.inflate(R.layout.announcement, parent, false);
        }

        // Columns are looked up by name, so the cursor must include spotter, message and
        // date_time, which the fragment's loader projection supplies.
        Cursor c = (Cursor)fragment.adapter.getItem(pos);
        ((TextView)row.findViewById(R.id.announcement_spotter))
            .setText(c.getString(c.getColumnIndex("spotter")));
        ((TextView)row.findViewById(R.id.announcement_message))
            .setText(c.getString(c.getColumnIndex("message")));
        ((TextView)row.findViewById(R.id.announcement_date))
            .setText(c.getString(c.getColumnIndex("date_time")));

        return row;
    }
}
