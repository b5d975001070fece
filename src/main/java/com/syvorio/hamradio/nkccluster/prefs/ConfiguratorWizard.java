/*
 * Runs a four-page settings wizard: showStep swaps each page in as a single tagged fragment, and
 * the forward and back buttons move currentStep. populateViewValue registers each view whose tag
 * is a string in viewsByTag and fills it, first from the values bundle and otherwise from the
 * stored preferences. Moving forward copies the registered views' texts into values and checks the
 * locator; on the last page it writes values into the private preferences file and finishes.
 * onSaveInstanceState saves the step and texts, onCreate reloads that bundle into values, and
 * onStart redraws the current page.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.resolver.MaidenheadLocator;
import com.syvorio.hamradio.nkccluster.tools.GPSLocator;

import java.util.HashMap;
import java.util.Iterator;

import unnamed.AlertDialogFragment;
import unnamed.ConfiguratorPageFragment;
import unnamed.LocatorErrorDialogFragment;

/**
 * Step-by-step wizard that collects the basic settings and stores them in the
 * shared preferences.
 */

public class ConfiguratorWizard extends SherlockFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Set in onCreate; each button may stay null if the layout lacks its id, so a listener is
	 * attached only when the button is present.
	 */
	private ImageButton forwardButton = null;
	private ImageButton backButton = null;
	private Button cancelButton = null;
	/**
	 * Shows progress as a one-based page number over the page count.
	 */
	private TextView progressView = null;

	/**
	 * Maps each string tag, which doubles as a preference key, to its TextView on the pages
	 * populated so far; the map is raw-typed, so reads are cast back to TextView.
	 */
	private HashMap viewsByTag = new HashMap();

	/**
	 * Working copy of the answers, keyed like the preferences; it takes priority over stored
	 * preferences when views are filled, and onClick passes it to savePreferences.
	 */
	private Bundle values = new Bundle();

	/**
	 * Opened in onCreate on the NKCCluster.prefs file in private mode, the same file
	 * FilterPreferences and NodeSelectorCompat open.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Static; onCreate sets it to the first step, or to the saved one when restoring.
	 */
	public static int currentStep = 0;

	/**
	 * Page layouts in display order; the array index is the step number, and the last index is the
	 * page where forward saves and finishes.
	 */
	private static final int[] STEP_LAYOUTS = { R.layout.configurator_user_info,
			R.layout.configurator_node_selector,
			R.layout.configurator_callbook_selector,
			R.layout.configurator_done };

	/**
	 * Static accessors that hand the instance's private state to other classes when given the
	 * activity.
	 */
	public static Bundle getValues(ConfiguratorWizard configuratorWizard) {
		return configuratorWizard.values;
	}

	public static SharedPreferences getPreferences(
			ConfiguratorWizard configuratorWizard) {
		return configuratorWizard.preferences;
	}

	public static HashMap getViews(ConfiguratorWizard configuratorWizard) {
		return configuratorWizard.viewsByTag;
	}

	/*
	 * Display configuration step
	 */

	public void showStep(int step) {
		// Rejects negative steps and steps above the layout count.
		if (step > STEP_LAYOUTS.length || step < 0) {
			return;
		}

		// E.g. step 2 with four layouts reads 3 / 4.
		progressView.setText((step + 1) + " / " + STEP_LAYOUTS.length);
		// Back is hidden only on the first page; forward stays visible on every page, including
		// the last, where it saves.
		if (step == 0) {
			forwardButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
		} else {
			forwardButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// The previous page fragment is removed in the same transaction, so only the new page
		// remains under this tag after commit.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"ConfiguratorFragment");
		if (prev != null) {
			ft.remove(prev);
		}

		Fragment newFragment = new ConfiguratorPageFragment();
		Bundle args = new Bundle();
		// The page fragment receives only the layout resource id through its arguments.
		args.putInt("layout", STEP_LAYOUTS[step]);
		newFragment.setArguments(args);

		ft.add(R.id.configurator_content, newFragment, "ConfiguratorFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/*
	 * Set startup values and variables for the wizard
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configurator_holder);

		forwardButton = (ImageButton) findViewById(R.id.configurator_forward);
		if (forwardButton != null) {
			forwardButton.setOnClickListener(this);
		}
		backButton = (ImageButton) findViewById(R.id.configurator_back);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		cancelButton = (Button) findViewById(R.id.configurator_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		progressView = (TextView) findViewById(R.id.configurator_txt_progress);
		preferences = getSharedPreferences("NKCCluster.prefs",
				MODE_PRIVATE);

		// currentStep is static, so it is reset here so that a step left by an earlier instance is
		// not reused; a restored state then overrides it.
		currentStep = 0;
		if (savedInstanceState != null) {
			currentStep = savedInstanceState.getInt("currentStep", 0);
			// The whole saved bundle, including currentStep and every saved view text, becomes the
			// working values, so restored texts take priority over stored preferences when pages
			// refill.
			values.putAll(savedInstanceState);
		}

	}

	/*
	 * Initialize the values of the views for the current page = current
	 * fragment, so do a recursive search to get all the views with tags =
	 * preference keys
	 */

	public void populateViewValue(View v) {
		// Depth-first walk: for a leaf view the ViewGroup cast throws and the loop is skipped, and
		// finally then handles the view itself, so a group is handled after its children.
		try {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View toplevelChild = vg.getChildAt(i);
				populateViewValue(toplevelChild);
			}
		} catch (ClassCastException e) {
			// Not a ViewGroup: the view itself is handled in finally
		} finally {
			Object keyTag = v.getTag();
			// Only string-tagged views are taken; a tagged view that is not a TextView makes the
			// cast throw before put, so it is neither registered nor filled.
			if (keyTag != null && keyTag instanceof String) {
				try {
					viewsByTag.put((String) keyTag, (TextView) v);
					// Text comes from values when the key is present there, otherwise from the
					// stored preference with an empty default.
					if (values != null && values.containsKey((String) keyTag)) {
						((TextView) v).setText(values.getString((String) keyTag));
					} else {
						((TextView) v).setText(preferences.getString(
								(String) keyTag, ""));
					}
				} catch (ClassCastException e) {
				}
			}
		}
	}

	/*
	 * Receives the QTH locator from the GPS locator
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 7 matches the GPS launcher button; any other code, including the node
		// selector's 2, is ignored.
		switch (requestCode) {
		case 7:
			// The view is found only if its page has been populated; otherwise the result is
			// dropped.
			EditText qthView = (EditText) viewsByTag.get("userQTHLoc");
			if (qthView != null) {
				// A cancelled result or a missing extra falls back to the stored locator.
				if (resultCode == Activity.RESULT_OK) {
					String qthLocator = data
							.getStringExtra("com.syvorio.hamradio.nkccluster.QTH");
					if (qthLocator != null) {
						qthView.setText(qthLocator);
					} else {
						qthView.setText(preferences.getString("userQTHLoc", ""));
					}
				} else {
					qthView.setText(preferences.getString("userQTHLoc", ""));
				}
			}
		}
	}

	/*
	 * Save the preferences when the wizard completes
	 */

	public void savePreferences(Bundle values) {
		// A null or empty bundle writes nothing. Only String entries are copied, so the int
		// currentStep that a restored state puts into values is not stored.
		if (values != null && !values.isEmpty()) {
			SharedPreferences.Editor e = preferences.edit();
			Iterator<String> i = values.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				if (values.get(key) != null && values.get(key) instanceof String) {
					e.putString(key, values.getString(key));
				}
			}

			// callBookIsXML is set to true only for the HamQTH site with both credential keys
			// present, and cleared for any other chosen site.
			if (values.containsKey("callBookSite")
					&& values.getString("callBookSite") != null
					&& values.getString("callBookSite").compareTo(
							getText(R.string.cb_hamqth_name).toString()) == 0
					&& values.containsKey("callBookUsername")
					&& values.containsKey("callBookPassword")) {
				e.putBoolean("callBookIsXML", true);
			} else if (values.containsKey("callBookSite")) {
				e.putBoolean("callBookIsXML", false);
			}

			// One commit writes all keys, including the callBookIsXML flag, together.
			e.commit();
		}
	}

	/*
	 * Handle callbook site selection
	 */

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The credential fields are looked up across the whole activity, so they are found only
		// while the callbook page is shown.
		EditText usernameView = (EditText) findViewById(R.id.callbook_username);
		EditText passwordView = (EditText) findViewById(R.id.callbook_password);

		// Any site other than HamQTH clears and hides both credential fields; HamQTH shows them,
		// filled from values when values has a username, otherwise from stored preferences.
		if (((String) parent.getItemAtPosition(pos)).compareTo(getText(
				R.string.cb_hamqth_name).toString()) != 0
				&& usernameView != null && passwordView != null) {
			usernameView.setText("");
			usernameView.setVisibility(View.GONE);
			passwordView.setText("");
			passwordView.setVisibility(View.GONE);
		} else {
			usernameView.setVisibility(View.VISIBLE);
			passwordView.setVisibility(View.VISIBLE);
			if (values != null
					&& values.containsKey("callBookUsername")) {
				usernameView.setText(values.getString("callBookUsername"));
				passwordView.setText(values.getString("callBookPassword"));
			} else {
				usernameView.setText(preferences.getString(
						"callBookUsername", ""));
				passwordView.setText(preferences.getString(
						"callBookPassword", ""));
			}
		}

		// The site is recorded in values on every selection, since only TextViews get into
		// viewsByTag and this choice reaches values only here.
		values.putString("callBookSite",
				(String) parent.getItemAtPosition(pos));

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The step is saved next to the view texts; onCreate reads it back and copies the rest
		// into values.
		outState.putInt("currentStep", currentStep);
		Iterator<String> i = viewsByTag.keySet().iterator();
		while (i.hasNext()) {
			String tag = i.next();
			// Each registered view's current text is saved under its tag, so input not yet
			// confirmed with forward survives recreation.
			outState.putString(tag, ((TextView) viewsByTag.get(tag)).getText()
					.toString());
		}
		// callBookSite is saved separately because it exists only in values, not in viewsByTag.
		outState.putString("callBookSite", values.getString("callBookSite"));
	}

	@Override
	public void onStart() {
		super.onStart();

		// The page is rebuilt on every start, including the return from GPSLocator or the node
		// selector.
		showStep(currentStep);
	}

	/*
	 * Handle button clicks
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.configurator_forward:
			// Forward copies the texts, then advances: with four layouts, step 1 goes to step 2,
			// and step 3, the last index, saves and finishes.
			Iterator<String> it = viewsByTag.keySet().iterator();
			while (it.hasNext()) {
				String tag = it.next();
				// The locator is checked by constructing a MaidenheadLocator, which throws
				// IllegalArgumentException when invalid. An empty locator is not copied into
				// values; an invalid one shows the error and keeps the wizard on its page.
				if (tag.compareTo("userQTHLoc") == 0) {
					String locator = ((TextView) viewsByTag.get(tag))
							.getText().toString();
					try {
						if (locator.length() > 0) {
							new MaidenheadLocator(locator);
							values.putString(tag,
									((TextView) viewsByTag.get(tag))
											.getText().toString());
						}
					} catch (IllegalArgumentException e) {
						LocatorErrorDialogFragment.newInstance(
								R.string.invalid_locator).show(
								getSupportFragmentManager(), "dialog");
						return;
					}
				} else {
					values.putString(tag,
							((TextView) viewsByTag.get(tag)).getText()
									.toString());
				}
			}
			if (currentStep < STEP_LAYOUTS.length - 1) {
				showStep(++currentStep);
			} else if (currentStep == STEP_LAYOUTS.length - 1) {
				savePreferences(values);
				finish();
			}
			break;
		case R.id.configurator_back:
			// Back stops at the first page and copies nothing, so texts of the page being left
			// reach values only through onSaveInstanceState.
			if (currentStep > 0) {
				showStep(--currentStep);
			}
			break;
		case R.id.configurator_cancel:
			// Any dialog already under the same tag is removed, and the transaction goes on the
			// back stack before the confirmation dialog is shown with it.
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			AlertDialogFragment
					.newInstanceForTitle(R.string.cancel_confirmation).show(ft,
							"dialog");
			break;
		case R.id.configurator_node_selector:
			// The result for request code 2 is not handled in onActivityResult.
			startActivityForResult(new Intent()
					.setClass(this, NodeSelectorCompat.class), 2);
			break;
		case R.id.configurator_gpslocator_launcher:
			// onStart rebuilds the page on return, so the typed texts are kept in values; the
			// locator then comes from the stored preference, where GPSLocator saves its fix.
			Iterator<String> typed = viewsByTag.keySet().iterator();
			while (typed.hasNext()) {
				String tag = typed.next();
				values.putString(tag, ((TextView) viewsByTag.get(tag)).getText()
						.toString());
			}
			values.remove("userQTHLoc");
			startActivityForResult(new Intent().setClass(this, GPSLocator.class),
					7);
			break;
		default:
			break;
		}

	}
}
