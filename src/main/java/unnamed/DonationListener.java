/*
 * When OK is pressed on the no Google Play dialog, opens the donation URL, read from a string
 * resource, with whatever activity handles ACTION_VIEW for it.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.syvorio.hamradio.nkccluster.R;

class DonationListener implements OnClickListener
		{
		final AlertDialogFragment fragment;

		DonationListener(AlertDialogFragment dialogFragment)
			{
			this.fragment=dialogFragment;
			}

		@Override
		public void onClick(DialogInterface dialog,int which)
			{
			fragment.startActivity(new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(
					fragment.getText(R.string.donation_url).toString())));
			}
		}
