/*
 * Lets the user type a callsign and returns it to the calling activity, from the search control or
 * from the key listener through finishWithCallsign; any other clicked view ends with
 * RESULT_CANCELED.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.R;

import unnamed.CallsignSearchKeyListener;

/**
 * Returns the typed callsign as extra "com.syvorio.hamradio.nkccluster.call" with RESULT_OK.
 */
public class CallsignSearch extends Activity implements View.OnClickListener {
    public void finishWithCallsign (String callsign) {
	// A null callsign leaves the activity open; an empty string is still returned.
	if (callsign != null) {
	    Intent i = new Intent();
	    i.putExtra("com.syvorio.hamradio.nkccluster.call", callsign);
	    setResult(Activity.RESULT_OK, i);
	    finish();
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.callsign_search_search:
	    TextView callsignTextView = (TextView) findViewById(R.id.callsign_search_call);
	    finishWithCallsign(callsignTextView.getText().toString());
	    break;
	default:
	    setResult(Activity.RESULT_CANCELED, null);
	    finish();
	}
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.callsign_search);
	findViewById(R.id.callsign_search_search).setOnClickListener(this);
	findViewById(R.id.callsign_search_call).setOnKeyListener(new CallsignSearchKeyListener(this));
    }
}
