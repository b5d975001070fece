/*
 * Builds every dialog the app shows from one int argument, a string resource id stored under
 * "title" by the factory methods and read back in onCreateDialog, whose switch picks message,
 * title, icon and buttons for that id. Each button gets a small listener object holding a
 * reference to this fragment, and some of those listeners write through the static prefs field.
 * onCreateDialog fills prefs before building any dialog, so a listener that writes prefs depends
 * on a dialog having been created first. Ids without a case of their own become a plain warning
 * with that id's text, or with the "text" argument when the id is 0.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;

import com.syvorio.hamradio.nkccluster.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/******
 * 
 * A DialogFragment that builds the app's alert, notice and progress dialogs, chosen by a
 * string resource id.
 * 
 *************/

public class AlertDialogFragment extends DialogFragment
	{
	/**
	 * Read by EulaAcceptListener and RelnotesOkListener, which both call edit() on it; it stays
	 * null until the first onCreateDialog call assigns it.
	 */
	public static SharedPreferences	prefs=null;

	/************
	 * 
	 * Creates the dialog that belongs to the given string resource id.
	 * 
	 *************/

	public static AlertDialogFragment newInstanceForTitle(int title_id)
		{
		AlertDialogFragment	f=new AlertDialogFragment();
		Bundle				b;

		b=new Bundle();
		// Keeping the id in the arguments bundle rather than in a field lets it survive the
		// fragment being recreated, because onCreateDialog reads it back through getArguments().
		b.putInt("title",title_id);
		f.setArguments(b);
		return	(f);
		}

	/************
	 * 
	 * Just shows the given text, and Okay.
	 * 
	 *************/

	public static AlertDialogFragment newInstanceForText(String text)
		{
		AlertDialogFragment	f=new AlertDialogFragment();
		Bundle				b;

		b=new Bundle();
		// A title of 0 falls to the default branch, which then takes its message from "text"
		// instead of from a resource.
		b.putInt("title",0);
		b.putString("text",text);
		f.setArguments(b);
		return	(f);
		}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
				 {
			    final  Dialog dialog;
				final  int    title_id;
			
				title_id=getArguments().getInt("title");
				// Assigned again on each dialog creation, so the static field refers to the
				// preferences opened by the most recent call.
				prefs=getActivity().getSharedPreferences("NKCCluster.prefs",Context.MODE_PRIVATE);
				switch(title_id)

						/***********
						 *
						 * Any id without its own case gets a warning dialog with its text. 
						 *
						 *****/

						{
						case 	R.string.eula_title:
							{
							AlertDialog.Builder					bdr;

							// Uses the platform Theme_Dialog wrapper instead of the activity's
							// theme, the same wrapper the release notes case uses with the same
							// small white text spans.
							bdr=new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),android.R.style.Theme_Dialog));
							// Accept stores the acceptance time in prefs, and Decline kills the
							// process.
							bdr.setTitle(title_id)
								.setCancelable(false)
								.setPositiveButton(R.string.accept,new EulaAcceptListener(this))
								.setNegativeButton(R.string.decline,new EulaDeclineListener(this));
							
							try	{
								SpannableStringBuilder	ssb;
								BufferedReader			reader;
								String					line;
								
								ssb=new SpannableStringBuilder();
								// The asset's file name is itself a string resource. readLine
								// drops line endings, so each line gets "\n" added back.
								reader=new BufferedReader(
										new InputStreamReader(getActivity().getAssets().open(
												getText(R.string.eula_file_name).toString())));
								while((line=reader.readLine()) != null)
									ssb.append(line+"\n");
								reader.close();
								// Both spans run from 0 to the full length, so they are set only
								// after every line has been appended. If reading throws,
								// setMessage is never reached and the dialog shows only its title
								// and buttons.
								ssb.setSpan(new TextAppearanceSpan(getActivity(),android.R.style.TextAppearance_Small),0,ssb
								.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.setSpan(new ForegroundColorSpan(Color.WHITE),0,ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								bdr.setMessage(ssb);
								}
							catch(Exception e)
								{
								}
							dialog=bdr.create();
							break;
							}
						// Both ids share one dialog whose only way out is OK, which ends the
						// process. The fragment's own flag is the one DialogFragment applies to
						// the dialog, so Back is refused there.
						case 	R.string.app_expired:
						case 	R.string.no_license:
							{
							AlertDialog.Builder	bdr;

							setCancelable(false);
							bdr=new AlertDialog.Builder(getActivity());
							bdr.setMessage(title_id)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new ExitAppOnClickListener(this));
							dialog=bdr.create();
							((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
							break;
							}
						case R.string.enter_setup_dialog:
							{
							AlertDialog.Builder	bdr;

							bdr=new AlertDialog.Builder(getActivity());
							// OK opens the setup wizard for a result, and Cancel dismisses the
							// dialog and removes this fragment.
							bdr.setMessage(title_id)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new StartSetupWizardListener(this))
								.setNegativeButton(R.string.cancel,new EnterSetupCancelListener(this));
							dialog=bdr.create();
							((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
							break;
							}
						case R.string.cancel_confirmation:
							{
							AlertDialog.Builder	bdr;

							bdr=new AlertDialog.Builder(getActivity());
							// OK goes to CancelConfirmationOkListener, and Cancel dismisses the
							// dialog and removes this fragment.
							bdr.setMessage(title_id)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new CancelConfirmationOkListener(this))
								.setNegativeButton(R.string.cancel,new CancelConfirmationListener(this));
							dialog=bdr.create();
							((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
							break;
							}
						case 	R.string.no_log_app_summ:
							{
							AlertDialog.Builder					bdr;

							bdr=new AlertDialog.Builder(getActivity());
							// In this case the id passed in becomes the title, and the body is the
							// fixed no_log_app text.
							bdr.setMessage(R.string.no_log_app)
								.setTitle(title_id)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new NoLogAppOkListener(this))
								.setNegativeButton(R.string.cancel,new NoLogAppCancelListener(this));
							dialog=bdr.create();
							((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
							break;
							}
						case	R.string.no_google_play:
							{
							AlertDialog.Builder			bdr;

							bdr=new AlertDialog.Builder(getActivity());
							// OK opens the donation link in a viewer, and Cancel dismisses the
							// dialog and removes the fragment.
							bdr.setMessage(title_id)
								.setTitle(R.string.inapp_billing_unavailable)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new DonationListener(this))
								.setNegativeButton(R.string.cancel,new NoGooglePlayCancelListener(this));
							dialog=bdr.create();
							((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
							break;
							}
						case R.string.legal:
							{
							AlertDialog.Builder			bdr;
							SpannableStringBuilder	ssb;

							bdr=new AlertDialog.Builder(getActivity());
							// The body is the open source license text that Google Play services
							// returns, shown in small type.
							ssb=new SpannableStringBuilder(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity()));
							ssb.setSpan(new TextAppearanceSpan(getActivity(),android.R.style.TextAppearance_Small),0,ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							bdr.setMessage(ssb)
								.setTitle(R.string.legal)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new LegalOkListener(this));
							dialog=bdr.create();
							((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_info);
							break;
							}
						case	R.string.relnotes:
							{
							String								version;
							AlertDialog.Builder					bdr;
							BufferedReader						reader;
							PackageInfo							pi;
							String								line;
							SpannableStringBuilder	ssb;
							
							pi=null;
							try	{
								pi=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
								}
							catch	(PackageManager.NameNotFoundException e)
								{
								}
							// The installed versionName goes to the OK listener, which saves it as
							// lastRelnotesShown.
							version=pi.versionName;
							bdr=new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),android.R.style.Theme_Dialog));
							bdr.setTitle(title_id)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,new RelnotesOkListener(this,version));
							try	{
								ssb=new SpannableStringBuilder();
								// The release notes come from a raw resource and are read and
								// styled the same way as the EULA text.
								reader=new BufferedReader(new InputStreamReader(
										getActivity().getResources().openRawResource(R.raw.relnotes)));
								while((line=reader.readLine()) != null)
									ssb.append(line+"\n");
								reader.close();

								ssb.setSpan(new TextAppearanceSpan(getActivity(),android.R.style.TextAppearance_Small),0,ssb
								.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.setSpan(new ForegroundColorSpan(Color.WHITE),0,ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								bdr.setMessage(ssb);
								}
							catch	(IOException e)
								{
								}
							dialog=bdr.create();
							break;
							}
						case	R.string.populating_countries_list:
						case	R.string.populating_node_list:
							{
							// Both list-populating ids share one horizontal progress bar whose
							// message is the id's own text.
							dialog=new ProgressDialog(getActivity());
							((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							((ProgressDialog)dialog).setMessage(getText(title_id));
							((ProgressDialog)dialog).setCancelable(false);
							break;
							}
						default:
							{
							CharSequence	msg;
							
							// Example: newInstanceForText("x") stores title 0, so msg is "x". A
							// nonzero id with no case gives that resource's text instead.
							if	(title_id != 0)
								msg=getActivity().getText(title_id);
							else
								msg=getArguments().getString("text");
							// A null message, as when the "text" argument was never set, makes
							// onCreateDialog return null.
							if	(msg == null)
								dialog=null;
							else
								{
								AlertDialog.Builder	bdr;

								bdr=new AlertDialog.Builder(getActivity());
								bdr.setMessage(msg)
									.setTitle(R.string.warning)
									.setCancelable(false)
									.setPositiveButton(R.string.ok,null)
									.setIcon(android.R.drawable.ic_menu_info_details);
								dialog=bdr.create();
								}
							break;
							}
						}
	        return(dialog);
	    }
	}
