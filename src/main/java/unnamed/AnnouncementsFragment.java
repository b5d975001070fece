/*
 * Shows cluster announcements, highest id first, in a single-choice list backed by a cursor
 * loader. onAttach obtains the inflater the row adapter uses, and onActivityCreated builds the
 * adapter with no cursor and starts loader 4. Each finished load swaps the new cursor into the
 * adapter and reveals the list. onResume restarts the loader so the list is queried again on every
 * return, and onLoaderReset detaches the cursor.
 */
package unnamed;

import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

public class AnnouncementsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Created in onActivityCreated; the row adapter reads its cursor rows back through this field.
     */
    AnnouncementAdapter adapter = null;
    /**
     * Set in onAttach, so it is ready before any row is inflated.
     */
    LayoutInflater inflater = null;

    /**
     * Reuses a fragment already registered under the tag "AnnouncementsFragment", otherwise makes
     * a new one; a new instance is not added to fm here.
     */
    public static AnnouncementsFragment findOrCreate(FragmentManager fm) {
        AnnouncementsFragment fragment = (AnnouncementsFragment)fm.findFragmentByTag("AnnouncementsFragment");
        if (fragment == null) {
            fragment = new AnnouncementsFragment();
        }
        return fragment;
    }    

    /**
     * Only loader id 4 is handled and any other id is ignored. The list appears with animation
     * when the fragment is resumed and without it otherwise.
     */
    public void deliverCursor(Loader loader, Cursor cursor) {
        switch (loader.getId()) {
        case 4:
            adapter.swapCursor(cursor);
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            break;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new AnnouncementAdapter(this, getActivity(), R.layout.announcement, null,
                new String[] { "date_time", "spotter", "message" },
                new int[] { R.id.announcement_date, R.id.announcement_spotter, R.id.announcement_message }, 0);
        setListAdapter(adapter);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        getLoaderManager().initLoader(4, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
    
        switch (id) {
        case 4:
            // "_id" is requested besides the shown columns, and sorting by "_id desc" puts the row
            // with the highest id first.
            String[] FROM = { "_id", "date_time", "spotter", "message" };
            loader = new CursorLoader(getActivity(), 
                    Uri.withAppendedPath(ClusterProvider.contentUri, "announcements"),
                    FROM, null, null, "_id desc");
            break;
        }
        // Returns null for any id other than 4.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        deliverCursor(loader, (Cursor)cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the adapter from the cursor being reset.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader drops the previous load and queries again, so rows added while the
        // fragment was not resumed appear on return.
        getLoaderManager().restartLoader(4, null, this);
    }

}
