/*
 * Collects a frequency, a station and a comment, and returns a DX cluster command to the calling
 * activity. OK joins the three fields into a "DX ..." string that is placed in the result intent
 * with RESULT_OK. Any other click returns RESULT_CANCELED. The field texts are saved and restored
 * across activity recreation.
 */
package com.syvorio.hamradio.nkccluster.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.syvorio.hamradio.nkccluster.R;

public class SubmitDX extends SherlockActivity implements View.OnClickListener
{
	private TextView frequencyField = null;
	private TextView stationField = null;
	private TextView commentField = null;

	@Override
	public void onClick(View v)
	{
		// Only the OK and cancel buttons are registered in onCreate, so the default branch handles
		// cancel.
		switch (v.getId())
		{
			case R.id.dx_ok:
				Intent i = new Intent();
				// The fields are joined with single spaces. For example, "14025.0", "S" and "CQ"
				// give "DX 14025.0 S CQ"; an empty field leaves two spaces in a row.
				i.putExtra("com.syvorio.hamradio.nkccluster.clusterCmd", "DX " + frequencyField.getText().toString() + " " + stationField.getText().toString() + " " + commentField.getText().toString());
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			default:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dx);
		frequencyField = (TextView)findViewById(R.id.dx_freq);
		stationField = (TextView)findViewById(R.id.dx_stn);
		commentField = (TextView)findViewById(R.id.dx_comm);
		findViewById(R.id.dx_ok).setOnClickListener(this);
		findViewById(R.id.dx_cancel).setOnClickListener(this);
		// Restores the field texts that onSaveInstanceState stored under the same keys.
		if (savedInstanceState != null)
		{
			frequencyField.setText(savedInstanceState.getCharSequence("dxFreqView"));
			stationField.setText(savedInstanceState.getCharSequence("dxStnView"));
			commentField.setText(savedInstanceState.getCharSequence("dxCommView"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outSt)
	{
		super.onSaveInstanceState(outSt);
		outSt.putCharSequence("dxStnView", stationField.getText());
		outSt.putCharSequence("dxFreqView", frequencyField.getText());
		outSt.putCharSequence("dxCommView", commentField.getText());
	}
}
