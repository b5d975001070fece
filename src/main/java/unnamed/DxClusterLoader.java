/*
 * Refreshes the "nodes" table of cluster servers in the background while a progress dialog shows.
 * A ranged request fetches the last 128 bytes of the remote list to read its version line, and the
 * full list is downloaded only when that version differs from the stored one. The table is rebuilt
 * when no version is stored, the version changed or an upgrade was detected. The rebuild uses the
 * download or, failing that, the bundled list, with a second bundled list appended. onPostExecute
 * sets the flag that StartupPoller polls.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;

import com.syvorio.hamradio.nkccluster.ClusterClient;
import com.syvorio.hamradio.nkccluster.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class DxClusterLoader extends AsyncTask<Void, Integer, Void> {
	final ClusterClient client;
	private BufferedReader reader = null;
	private SQLiteDatabase database = null;
	private AlertDialogFragment progressFragment = null;
	/**
	 * Total size for progress: either the download's content length or the summed line lengths of
	 * the bundled file.
	 */
	long totalBytes;
	private DxClusterLoader(ClusterClient ctx) {
		super();
		client=ctx;
	}

	// Second argument is ignored
	public DxClusterLoader(ClusterClient ctx, DxClusterLoader unused) {
		this(ctx);
	}

	@Override
	protected void onPreExecute() {
		progressFragment = client.showDialogFragment(R.string.populating_node_list);
	}


    @Override
	protected Void doInBackground(Void... params) {
    	// Update at least when no version is stored yet
		boolean doUpdate = !ClusterClient.getPrefs(client).contains("dxclusterInfoVersion");
        try {
        	URL url = new URL(client.getText(R.string.dxclusters_list_url).toString());
        	URLConnection conn = url.openConnection();
        	// Request only the last 128 bytes to read the version line
        	conn.setRequestProperty("range", "bytes=-128");
        	conn.setReadTimeout(2000);
        	conn.connect();
        	// Only a reply of exactly 128 bytes is parsed. A server that ignores the range reports
        	// the full length, so no version is read and no full download starts.
        	if (conn.getContentLength()==128) {
        		BufferedReader r = new BufferedReader (new InputStreamReader(conn.getInputStream()), 128);
        		String versionString = null;
                while(true) {
                	String line = r.readLine();
                	if (line==null) {
                		break;
                	}
                	String[] v = line.split(",");
                	if (line.startsWith("\"VERSION\"")) {
                		versionString = v[1].replaceAll("\"","");
                	}
                }
                r.close();
                // An equal version leaves reader null, so a forced update then rebuilds from the
                // bundled file.
                if (versionString!=null && versionString.compareTo(ClusterClient.getPrefs(client).getString("dxclusterInfoVersion", ""))!=0) {
                	doUpdate = true;
    	    		conn = url.openConnection();
    	    		conn.setReadTimeout(10000);
    	        	conn.connect();
    	    		reader = new BufferedReader (new InputStreamReader(conn.getInputStream()));
    	    		totalBytes = conn.getContentLength();
                }
        	}
        } catch (Exception ex) {
        	// Any network failure, including one while opening the full download, makes the
        	// rebuild fall back to the bundled list.
        	reader = null;
        }
        if (doUpdate || ClusterClient.upgradeDetected) {
	    	database = ClusterClient.getDatabase(client).getWritableDatabase();
	    	database.beginTransaction();
	    	try {
	    		// Rows of type USER_DEFINED survive the rebuild; all other rows are replaced
	    		// inside one transaction.
	    		database.execSQL("DELETE FROM nodes WHERE type != 'USER_DEFINED'");
	    		String[] fields;
	    		ContentValues node;
	    		long current = 0;
	    		String versionString = null;
	    		Resources r = client.getResources();
	    		// The bundled list is read twice: first to sum line lengths for progress, then
	    		// again for parsing.
	    		if (reader == null ) {
	    			totalBytes = 0;
	    			reader = new BufferedReader (new InputStreamReader(r.openRawResource(R.raw.dxclusters)));
	    			while(true) {
	    				String s = reader.readLine();
	    				if (s==null) {
	    					break;
	    				}
	    				totalBytes += s.length();
	    			}
	    			reader.close();
	    			reader = new BufferedReader (new InputStreamReader(r.openRawResource(R.raw.dxclusters)));
	    		}
	   			while(true) {
	   				String data = reader.readLine();
	   				if (data == null) {
	   					break;
	   				}
	   				if (totalBytes > 0) {
	   					current += data.length();
	   					// For example, 2500 of 10000 characters gives 100*2500/10000 = 25. The
	   					// long arithmetic keeps the product from overflowing.
	   					publishProgress(new Integer[] { (int) (100 * current / totalBytes) });
	   				}
	   				// Each line is split on commas into node, host, port and type, with quotes
	   				// stripped. A line starting with "VERSION" supplies the version instead of a
	   				// row.
	   				fields = data.split(",");
	   				if (data.startsWith("\"VERSION\"")) {
	   					versionString = fields[1].replaceAll("\"","");
	   				}
	   				else {
	   					node = new ContentValues();
	   					node.put("node", fields[0].replaceAll("\"", ""));
	   					node.put("host", fields[1].replaceAll("\"", ""));
	   					node.put("port", fields[2].replaceAll("\"", ""));
	   					node.put("type", fields[3].replaceAll("\"", ""));
	   					database.insert("nodes", null, node);
	   				}
	    		}
	    		reader.close();

    			// The second bundled list is always appended after the main one, and every one of
    			// its lines is stored as a node.
    			reader = new BufferedReader (new InputStreamReader(r.openRawResource(R.raw.dxclusters_cb)));
	   			while(true) {
	   				String data = reader.readLine();
	   				if (data == null) {
	   					break;
	   				}
   					fields = data.split(",");
   					node = new ContentValues();
   					node.put("node", fields[0].replaceAll("\"", ""));
   					node.put("host", fields[1].replaceAll("\"", ""));
   					node.put("port", fields[2].replaceAll("\"", ""));
   					node.put("type", fields[3].replaceAll("\"", ""));
   					database.insert("nodes", null, node);
	    		}
	    		database.setTransactionSuccessful();
	    		// The version is saved only when the parsed list had a version line; otherwise the
	    		// stored version stays as it was.
	    		if (versionString!=null) {
	    			SharedPreferences.Editor e = ClusterClient.getPrefs(client).edit();
	    			e.putString("dxclusterInfoVersion", versionString);
	    			e.commit();
	    		}
	        } catch (Exception ex) {
				// If anything goes wrong, just quit
	        } finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
	    		// Without setTransactionSuccessful, endTransaction rolls back, so any exception
	    		// above leaves the previous node rows in place.
	    		database.endTransaction();
	    		database.close();
	    	}
        }
    	return null;
    }

    @Override
	protected void onProgressUpdate(Integer... progress) {
		if (progressFragment!=null) {
			ProgressDialog pd = (ProgressDialog) progressFragment.getDialog();
			if (pd!=null) {
				pd.setProgress(progress[0]);
			}
		}
	}

    /**
     * Sets the bar to 100 and removes the dialog. It then sets the flag that lets StartupPoller
     * start loading the country list.
     */
    protected void onPostExecute(Void v) {
    	try {
    		if (progressFragment!=null) {
    			ProgressDialog pd = (ProgressDialog) progressFragment.getDialog();
    			if (pd!=null)
    				pd.setProgress(100);
    			FragmentTransaction ft = client.getSupportFragmentManager().beginTransaction();
    	        ft.remove(progressFragment);
    			ft.commit();
    		}
    	} catch (Exception ex) {
    	}
    	ClusterClient.skipDxInfoUpdate = true;
    }

}
