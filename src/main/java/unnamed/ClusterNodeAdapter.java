/*
 * Builds each row of a list of cluster nodes. The first field shows the item when it is a String.
 * The centre field of the second row shows the user name joined to a short node name, taken from
 * preferences or from the activity's cluster host. The activity supplies the inflater, the
 * preferences and the host, and the two side fields of the second row are always hidden.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

public class ClusterNodeAdapter extends ArrayAdapter {

	final ClusterClientMainHD activity;
	private Object[] items;
	private int layoutId;

	public ClusterNodeAdapter(ClusterClientMainHD activity, Context context, int layoutResourceId, Object[] objects) {
		super(context, layoutResourceId, objects);
		this.activity = activity;
		layoutId = layoutResourceId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// Reuses a recycled row when the list passes one and inflates the stored layout only when
		// it does not.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layoutId, null);
		}
		else {
			rowView = convertView;
		}

		TextView row1 = (TextView)rowView.findViewById(R.id.row1);
		if (row1 != null && items[position] instanceof String) {
			row1.setText((String)items[position]);
		}

		String clusterNode = null;
		if (activity.prefs.contains("clusterNode")) {
			clusterNode = activity.prefs.getString("clusterNode", "").trim();
		}
		else {
			// Without a stored node name, the host up to its first dot is used, so "node1.cluster"
			// gives "node1"; a host with no dot is used whole.
			if (ClusterClientMainHD.getClusterHost(activity).contains(".")) {
				clusterNode = ClusterClientMainHD.getClusterHost(activity).substring(0, ClusterClientMainHD.getClusterHost(activity).indexOf("."));
			}
			else {
				clusterNode = ClusterClientMainHD.getClusterHost(activity);
			}
		}

		// The centre field is set only when a user name is stored, and then reads like "callsign @
		// node1".
		if (activity.prefs.contains("userName") && clusterNode != null) {
			TextView userNameView = (TextView)rowView.findViewById(R.id.row2centre);
			userNameView.setText(activity.prefs.getString("userName", "") + " @ " + clusterNode);
		}

		// the side fields of the second row are not used in the list so hide them
		((TextView)rowView.findViewById(R.id.row2left)).setVisibility(View.GONE);
		((TextView)rowView.findViewById(R.id.row2right)).setVisibility(View.GONE);

		return rowView;
	}
}
