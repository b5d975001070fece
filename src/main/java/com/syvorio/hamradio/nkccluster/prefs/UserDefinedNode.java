/*
 * Form activity for entering a user-defined cluster node. On OK it checks the node, host and port
 * fields, saves them with the password to the NKCCluster.prefs store, and writes a USER_DEFINED
 * row into the provider's nodes table. It then returns the values as extras with RESULT_OK. Cancel
 * closes without saving. Each field is found by a view tag equal to its preference key, so the
 * layout tags must match those keys.
 */
package com.syvorio.hamradio.nkccluster.prefs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syvorio.hamradio.nkccluster.ClusterProvider;
import com.syvorio.hamradio.nkccluster.R;

/**
 * Class implements simple activity for setting
 * fields of user-defined cluster node.
 */
public class UserDefinedNode extends FragmentActivity implements View.OnClickListener {
 
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.dialog_new_node_cancel:
			finish();
			break;
		case R.id.dialog_new_node_ok:
			View root = findViewById(R.id.dialog_new_node_root);

			// Counts the fields that fail. A field whose view is not found is skipped and not
			// counted.
			int errorCount = 0;
			String fields[] = { "clusterNode", "clusterHost", "clusterPort" };			
			for(int i = 0; i < fields.length; i++) {
				String key = fields[i];
				EditText et = (EditText)root.findViewWithTag(key);
				if(et != null) {		
					// Any field shorter than two characters after trimming fails, so a one-letter
					// node name or a one-digit port is rejected.
					if(et.getText().toString().trim().length() < 2) {
						errorCount++;
						continue;
					}

					// Only the port is parsed. It must be an integer from 2 to 65535, so "70000"
					// and "abc" both fail.
					if(key.compareTo(fields[2]) == 0) {
						try {
							Integer value = Integer.valueOf(et.getText().toString().trim());
							if(value.intValue() < 2 || value.intValue() > 65535) {
								errorCount++;
								continue;
							}
						} catch (NumberFormatException e) {
							errorCount++;
							continue;					
						}
					}
				}
			}

			// Invalid input keeps the dialog open with what was typed; nothing is written.
			if(errorCount > 0) {
				break;
			}

			/**
			 * Result intent carries the entered fields
			 * back to the calling activity
			 */

			Intent data = new Intent();
			if(errorCount == 0) {
				SharedPreferences p = getSharedPreferences("NKCCluster.prefs", Activity.MODE_PRIVATE);
				SharedPreferences.Editor spe = p.edit();
				// userPassword is saved and returned but is not checked above.
				String savedFields[] = { "clusterNode", "clusterHost", "clusterPort", "userPassword" };

				for(int i = 0; i < savedFields.length; i++) {
					String key = savedFields[i];
					EditText et = (EditText)root.findViewWithTag(key);
					if(et != null) {
						String value = et.getText().toString().trim();
						spe.putString(key, value);
						// Each extra key is the package prefix plus the preference key, for
						// example com.syvorio.hamradio.nkccluster.clusterPort.
						data.putExtra("com.syvorio.hamradio.nkccluster." + key, value);
					}
				}

				// commit writes synchronously, so the values read back below are the ones just
				// stored.
				spe.commit();
			}

			// Values are read back from prefs, so a field without a view falls back to its earlier
			// saved value or to the default shown.
			SharedPreferences p = getSharedPreferences("NKCCluster.prefs", Activity.MODE_PRIVATE);			
			Uri uri = Uri.withAppendedPath(ClusterProvider.contentUri, "nodes");
			ContentValues c = new ContentValues();
			c.put("node", p.getString("clusterNode", "NO_NODE"));
			c.put("host", p.getString("clusterHost", "localhost"));
			c.put("port", p.getString("clusterPort", "23"));
			c.put("type", "USER_DEFINED");
			// A non-zero flags value lets the row pass the "flags != 0" filter of the node
			// selector's good-only query.
			c.put("flags", 1);
			// A row with the same node name is overwritten. A new row is inserted only when no row
			// matched.
			int rows = getContentResolver().update(uri, c, "node=?", new String[] { p.getString("clusterNode", "NO_NODE") });
			if(rows < 1) {
				getContentResolver().insert(uri, c);
			}		

			Toast.makeText(this, this.getString(R.string.cluster_node) + ": " +
					p.getString("clusterNode", "NO_NODE"), Toast.LENGTH_SHORT).show();

			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_new_node);

		EditText password = (EditText) findViewById(R.id.dialog_new_node_password);
		if(password != null) {
			password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		EditText port = (EditText) findViewById(R.id.dialog_new_node_port);
		if(port != null) {
			port.setKeyListener(DigitsKeyListener.getInstance());
		}

		Button ok = (Button) findViewById(R.id.dialog_new_node_ok);
		if(ok != null) {
			ok.setOnClickListener(this);
		}

		Button cancel = (Button) findViewById(R.id.dialog_new_node_cancel);
		if(cancel != null) {
			cancel.setOnClickListener(this);
		}
	}

}
