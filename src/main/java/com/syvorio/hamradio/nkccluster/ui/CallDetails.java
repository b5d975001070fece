/*
 * Shows the details of one call sign in a CallDetailsFragment and can pass that station to the
 * system contacts editor. onCreate reads the call sign from the start intent and uses it both as
 * the fragment argument and in the action bar title, then installs a fresh fragment. The
 * add-to-contacts action later reads the text of the fragment's nameText, emailText, addressText,
 * callSignText and webText views, so it relies on the fragment having built them.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.syvorio.hamradio.nkccluster.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.CallDetailsFragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Details screen for one call sign given by the "com.syvorio.hamradio.nkccluster.callSign" extra.
 * It hosts a CallDetailsFragment and can hand the station to the contacts app.
 */
public class CallDetails extends AppCompatActivity {

    /**
     * Set in onCreate to the newly installed fragment; onOptionsItemSelected reads its text views
     * when adding a contact.
     */
    public CallDetailsFragment detailsFragment = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_details_holder);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setHomeButtonEnabled(true);

        final Intent i = getIntent();

        final String callSign = i.getStringExtra("com.syvorio.hamradio.nkccluster.callSign");

        final Bundle args = new Bundle();
        args.putString("com.syvorio.hamradio.nkccluster.callSign", callSign);

        // The call sign is upper-cased with Locale.US so the result does not depend on the device
        // language. For example "k1abc" becomes "K1ABC", after the call_details text and ": ".
        getSupportActionBar().setTitle(getString(R.string.call_details) + ": " + callSign.toUpperCase(Locale.US));

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment already registered under this tag, for example after recreation, is passed to
        // ft.detach. A fresh fragment then replaces it under the same tag with the current arguments.
        detailsFragment = (CallDetailsFragment) getSupportFragmentManager().findFragmentByTag("CallDetailsFragment");
        if ((detailsFragment != null) && !detailsFragment.isDetached())
        {
            ft.detach(detailsFragment);
        }

        // A new fragment is made on every create, so it always carries the call sign from the
        // current intent rather than arguments kept from an earlier instance.
        detailsFragment = new CallDetailsFragment();
        detailsFragment.setArguments(args);

        // replace puts the fragment in the main_call_details container and registers it under the
        // tag looked up above.
        ft.replace(R.id.main_call_details, detailsFragment, "CallDetailsFragment");
        // fade transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.call_details_menu, menu);
        final MenuItem addToContacts = menu.findItem(R.id.call_details_menu_add_to_contacts);
        if ((addToContacts != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB))
        {
            // disable this if we're not on Honeycomb or greater
            addToContacts.setEnabled(false);
            addToContacts.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Home in the action bar just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.call_details_menu_add_to_contacts:
                final ArrayList<ContentValues> data = new ArrayList<ContentValues>();

                // Name, email and postal address go in as plain insert extras, and each is added
                // only when non-empty.
                final Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
                i.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                final String displayName = detailsFragment.nameText.getText().toString();
                if (displayName.length() > 0) {
                    i.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
                }

                final String emailAddress = detailsFragment.emailText.getText().toString();
                if (emailAddress.length() > 0) {
                    i.putExtra(ContactsContract.Intents.Insert.EMAIL, emailAddress);
                }

                final String postalAddress = detailsFragment.addressText.getText().toString();
                if (postalAddress.length() > 0) {
                    i.putExtra(ContactsContract.Intents.Insert.POSTAL, postalAddress);
                }

                // The rows in the DATA list start with a structured name row, which is added even
                // when the name is empty. Next come the call sign as an other-name nickname and
                // the call sign again as a custom "Hamradio" IM entry labelled with the callsign
                // string.
                final ContentValues ccv = new ContentValues();
                ccv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                ccv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, detailsFragment.nameText.getText().toString());
                data.add(ccv);

                // stick the callsign into the nickname field
                final ContentValues ccv2 = new ContentValues();
                ccv2.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                ccv2.put(ContactsContract.CommonDataKinds.Nickname.DATA1, detailsFragment.callSignText.getText().toString());
                ccv2.put(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME);
                data.add(ccv2);

                final ContentValues ccv3 = new ContentValues();
                ccv3.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                ccv3.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
                ccv3.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "Hamradio");
                ccv3.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
                ccv3.put(ContactsContract.CommonDataKinds.Im.LABEL, getText(R.string.callsign).toString());
                ccv3.put(ContactsContract.CommonDataKinds.Im.DATA, detailsFragment.callSignText.getText().toString());
                data.add(ccv3);

                // The website row is added only when the web text is non-empty. The list therefore
                // holds three rows without a web address and four with one.
                final String webString = detailsFragment.webText.getText().toString();
                if (webString.length() > 0) {
                    final ContentValues ccv4 = new ContentValues();
                    ccv4.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    ccv4.put(ContactsContract.CommonDataKinds.Website.DATA, webString);
                    ccv4.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                    data.add(ccv4);
                }

                i.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                // Asks the contacts editor to finish after saving, so the user comes back to this
                // screen.
                i.putExtra("finishActivityOnSaveCompleted", true);

                startActivity(i);
                return true;
            // Items not handled here go to the base class.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
