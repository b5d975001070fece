/*
 * One page of the configurator wizard: it inflates the layout whose resource id arrives in the
 * "layout" argument, then hooks the page's widgets to the hosting ConfiguratorWizard. On start the
 * wizard fills the page's views from its values. On resume the node selector button, the GPS
 * locator button and the call-book spinner get the wizard as their listener, and the spinner is
 * preselected. Each widget is skipped when absent, so a page layout may hold any subset of them,
 * but the host activity must be a ConfiguratorWizard or the casts fail.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.prefs.ConfiguratorWizard;

public class ConfiguratorPageFragment extends SherlockFragment {
	private ImageButton nodeSelectorButton=null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The creator of the fragment must set this argument; a value of zero or less yields no
		// view, so getView() is then null for this page.
		int layout = getArguments().getInt("layout");
		
		if (layout>0)
			return inflater.inflate(layout, container, false);
		else
			return null;
	}

	@Override
	public void onResume() {
		Spinner siteSelector;
		ArrayAdapter<CharSequence> adapter;
		int position;
		ImageButton gpsLocatorButton;

		super.onResume();

		View fragView = getView();

		// Lookups go through the activity rather than this fragment's view, so they find widgets
		// anywhere in the wizard's current layout.
		nodeSelectorButton = (ImageButton) getActivity().findViewById(R.id.configurator_node_selector);
		if (nodeSelectorButton!=null)
			nodeSelectorButton.setOnClickListener((ConfiguratorWizard) getActivity());

		gpsLocatorButton = (ImageButton) getActivity().findViewById(R.id.configurator_gpslocator_launcher);
		if (gpsLocatorButton!=null)
			gpsLocatorButton.setOnClickListener((ConfiguratorWizard) getActivity());

		siteSelector = (Spinner) getActivity().findViewById(R.id.callbook_selector_spinner);
		if (siteSelector!=null) {

			// The spinner entries come from R.array.callbooks, and the saved callBookSite is
			// matched against them by text.
			adapter=ArrayAdapter.createFromResource(
					this.getActivity(), R.array.callbooks,
					android.R.layout.simple_spinner_item
				);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			siteSelector.setAdapter(adapter);

			siteSelector.setOnItemSelectedListener((ConfiguratorWizard) getActivity());

			// values entered in the wizard take precedence over the stored preferences
			position=(
					ConfiguratorWizard.getValues((ConfiguratorWizard)getActivity()).containsKey("callBookSite")?
							adapter.getPosition(
								ConfiguratorWizard.getValues((ConfiguratorWizard)getActivity()).getString("callBookSite"))
								:
							adapter.getPosition(ConfiguratorWizard.getPreferences((ConfiguratorWizard)getActivity()).getString("callBookSite", ""))
					);
			// getPosition gives -1 when the site is not among the entries, e.g. the empty default,
			// and the spinner then keeps its current selection.
			if ((position>=0)&&(position<adapter.getCount())) {
				siteSelector.setSelection(position);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs before onResume, so the wizard writes values into the views before the
		// listeners above are attached.
		ConfiguratorWizard context = (ConfiguratorWizard) getActivity();
		context.populateViewValue(this.getView());
	}
}
