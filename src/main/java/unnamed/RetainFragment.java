/*
 * Headless fragment, found or added under the tag "RetainFragment", that holds one arbitrary
 * object across activity recreation because onCreate marks it retained.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainFragment extends Fragment {
    private Object retained;

    public static RetainFragment getOrCreate(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag("RetainFragment");

        if(fragment == null) {
            // Add the fragment
            fragment = new RetainFragment();
            // The new instance is returned at once, while commit only schedules the add for later.
            fm.beginTransaction().add(fragment, "RetainFragment").commit();
        }
        return fragment;
    }

    public Object getRetained() {
        return retained;
    }

    public void setRetained(Object retained) {
        this.retained = retained;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the Fragment even if Activity is recreated
        setRetainInstance(true);
    }
}
