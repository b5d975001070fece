/*
 * Shows a crash report prompt as an AlertDialog built in code from the ACRA dialog settings. It
 * has optional comment and email fields and lets the user send, cancel or preview the pending
 * report. init creates the shared container, the preferences factory and dialogConfig, then calls
 * buildAndShowDialog, which relies on all three through buildCustomView and its label and prompt
 * helpers. The three buttons and Back all go to onClick. Send and Cancel end the activity there.
 * Preview opens CrashPreviewWebBrowser, and onActivityResult then sends or cancels with the
 * comment and email returned from that screen.
 */
package com.syvorio.hamradio.nkccluster.reporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.ui.CrashPreviewWebBrowser;

import java.io.File;
import java.io.Serializable;

import org.acra.ACRA;
import org.acra.config.ConfigUtils;
import org.acra.config.DialogConfiguration;
import org.acra.dialog.BaseCrashReportDialog;
import org.acra.prefs.SharedPreferencesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NKCCrashReportDialog extends BaseCrashReportDialog implements
    DialogInterface.OnClickListener {
  public static final Logger logger = LoggerFactory.getLogger(NKCCrashReportDialog.class);

  /**
   * Null when dialogConfig has no comment prompt; onClick then uses an empty comment and
   * onSaveInstanceState saves nothing for it.
   */
  public EditText commentInput;

  /**
   * Null when dialogConfig has no email prompt; onClick then falls back to the email stored in the
   * ACRA preferences.
   */
  public EditText emailInput;

  /**
   * Vertical column that holds every view added through addViewToDialog. It is created in init and
   * placed inside the ScrollView by buildCustomView, so it must exist before buildAndShowDialog
   * runs.
   */
  public LinearLayout container;

  /**
   * Gives the ACRA shared preferences. The user's email address is read from them to prefill the
   * email field and written to them when a report is sent or previewed.
   */
  public SharedPreferencesFactory preferencesFactory;

  public DialogConfiguration dialogConfig;

  public AlertDialog dialog;

  public final void addViewToDialog(@NonNull  View view) {
    container.addView(view);
  }

  public void buildAndShowDialog( @Nullable final Bundle savedInstanceState )
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder( this );

    // Title and icon are set only when configured; a resource id of 0 means no icon.
    final String dialogTitle = this.dialogConfig.title() ;
    if (dialogTitle != null)
    {
        builder.setTitle(dialogTitle);
    }

    final int iconId = this.dialogConfig.resIcon() ;
    if ( iconId != 0 )
    {
        builder.setIcon( iconId );
    }

    // All three buttons share this activity as listener, so onClick tells them apart only by its
    // which argument.
    builder
            .setView( buildCustomView( savedInstanceState ) )
            .setPositiveButton( this.dialogConfig.positiveButtonText(),this )
            .setNegativeButton( this.dialogConfig.negativeButtonText(), this )
            // custom button 'preview report'
            .setNeutralButton(getText(R.string.crash_preview_data), this);

    this.dialog = builder.create() ;
    // A tap outside the dialog does not close it, and Back cancels the reports as Cancel does.
    this.dialog.setCanceledOnTouchOutside( false ) ;
    this.dialog.setOnCancelListener( d -> onClick( d, Dialog.BUTTON_NEGATIVE ) ) ;
    this.dialog.show();
  }

  public View buildCustomView( final Bundle savedInstanceState )
  {
    // The ScrollView keeps long explanation text and both fields reachable on small screens. It
    // holds only the container, since a ScrollView may have a single direct child.
    final ScrollView scrollView = new ScrollView( this ) ;

    // Set some padding for the dialog
    scrollView.setPadding(10, 10, 10, 10);

    scrollView.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    // Initiate the user interaction elements
    scrollView.setFocusable(true);
    scrollView.setFocusableInTouchMode(true);

    // Set the layout to the ScrollView
    scrollView.addView(this.container);

    // Create the comment box and all other UI components
    addViewToDialog(getMainView());
    // Each label gets a top padding of 10 pixels to space it from the view above. Its input is
    // created only when the label exists, so a missing prompt text removes both label and field.
    final View commentPromptView = getCommentLabel();
    if (commentPromptView != null)
    {
        commentPromptView.setPadding(
                commentPromptView.getPaddingLeft(),
                10,
                commentPromptView.getPaddingRight(),
                commentPromptView.getPaddingBottom());
        addViewToDialog(commentPromptView);
        // After recreation the text typed earlier comes back from the "comment" key written by
        // onSaveInstanceState.
        this.commentInput =
                getCommentPrompt( savedInstanceState != null ? savedInstanceState.getString( "comment" ) : null ) ;
        addViewToDialog(this.commentInput);
    }

    final View emailPromptView = getEmailLabel();
    if (emailPromptView != null)
    {
        emailPromptView.setPadding( emailPromptView.getPaddingLeft(), 10, emailPromptView.getPaddingRight(), emailPromptView.getPaddingBottom() ) ;
        addViewToDialog(emailPromptView);
        // Restored text comes from the "email" key; without it getEmailPrompt prefills from the
        // preferences instead.
        this.emailInput = getEmailPrompt( savedInstanceState != null ? savedInstanceState.getString( "email" ) : null ) ;
        addViewToDialog(this.emailInput);
    }
    return scrollView;
  }

  public View getCommentLabel()
  {
    final String commentPrompt = this.dialogConfig.commentPrompt();
    if ( commentPrompt != null )
    {
      final TextView commentPromptView = new TextView( this ) ;
        commentPromptView.setText(commentPrompt);

      return commentPromptView ;
    }
    else
    {
        return null ;
    }
  }

  /**
   * Builds the two-line comment box, filled with restored text when there is any.
   */
  public EditText getCommentPrompt( final CharSequence savedCommentText )
  {
    final EditText editText = new EditText( this ) ;
    // Set the number of lines to 2 to ensure that the text fits inside the edittext. Users can enter whatever they want.
    editText.setLines(2);
    if ( savedCommentText != null )
    {
        editText.setText( savedCommentText ) ;
    }
    return editText ;
  }

  public View getEmailLabel()
  {
    final String emailPrompt = this.dialogConfig.emailPrompt() ;
    if ( emailPrompt != null )
    {
      final TextView emailPromptView = new TextView( this ) ;
      emailPromptView.setText( emailPrompt ) ;
      return emailPromptView ;
    }
    else
    {
      return null ;
    }
  }

  /**
   * Builds a single-line field with an email keyboard. Restored text takes priority; otherwise it
   * shows the address last saved under ACRA.PREF_USER_EMAIL_ADDRESS, or stays empty when none was
   * saved.
   */
  public EditText getEmailPrompt( final CharSequence savedEmailText )
  {
    final EditText editText = new EditText( this ) ;
      editText.setSingleLine();
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      if (savedEmailText != null) {
        editText.setText(savedEmailText);
      } else {
          editText.setText(this.preferencesFactory.create().getString( ACRA.PREF_USER_EMAIL_ADDRESS, "")) ;
      }
      return editText ;
  }

  /**
   * Returns a TextView even when dialogConfig has no text, in which case the view is empty.
   */
  public View getMainView()
  {
    final TextView mainText = new TextView( this ) ;
    final String text = this.dialogConfig.text();
    if (text != null) {
        mainText.setText(text);
    }

    return mainText ;
  }

  /**
   * Called by the base class with the activity's saved state. The order matters: container,
   * preferencesFactory and dialogConfig are all read while the dialog is built. The theme from
   * resTheme, when non-zero, is set before buildAndShowDialog so the dialog is created under it.
   */
  @Override
  public void init(final Bundle savedInstanceState)
  {
      this.container = new LinearLayout(this);
      this.container.setOrientation(LinearLayout.VERTICAL);
      this.container.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) ) ;

      this.preferencesFactory = new SharedPreferencesFactory( getApplicationContext(), getConfig() ) ;

      dialogConfig = ConfigUtils.getPluginConfiguration( getConfig(), DialogConfiguration.class );

       final int themeId = this.dialogConfig.resTheme();
       if (themeId != 0) {
           setTheme(themeId);
       }

       buildAndShowDialog( savedInstanceState ) ;
  }

  /**
   * Positive and neutral first gather the comment and email. An email typed in the field is stored
   * in the preferences so the next report prefills it. Negative, which Back also reaches through
   * the cancel listener, cancels the pending reports.
   */
  @Override
  public void onClick( final DialogInterface dialogInterface, final int which )
  {
      if (which == Dialog.BUTTON_POSITIVE || which == Dialog.BUTTON_NEUTRAL)
      {
          // A missing comment field gives an empty comment rather than null.
          final String comment = commentInput != null ? commentInput.getText().toString() : "";
          final SharedPreferences prefs = this.preferencesFactory.create();
          final String email;
          if (emailInput != null)
          {
              email = emailInput.getText().toString();
              // Remember the entered email in the preferences
              prefs.edit().putString(ACRA.PREF_USER_EMAIL_ADDRESS, email).apply();
          }
          else
          {
              // Without an email field the stored address, or an empty string, is used, so
              // sendCrash and showPreview never get a null email.
              email = prefs.getString(ACRA.PREF_USER_EMAIL_ADDRESS, "");
          }

          if (which == Dialog.BUTTON_POSITIVE)
          {
              sendCrash(comment, email);
          } else
          {
              // preview crash
              showPreview(comment, email);
          }
      }
      else
      {
          cancelReports();
      }

      // if button is Neutral, then we want to keep the dialog alive so we can
      // open the preview in a separate activity. onActivityResult will get called with the
      // results of having previewed the report or not.

      // BUTTON_NEUTRAL == -3 -- 'preview' reports
      // BUTTON_POSITIVE == -1 -- 'report' reports
      // BUTTON_NEGATIVE == -2 -- 'cancel' reports

      if (which != Dialog.BUTTON_NEUTRAL)
      {
          finish();
      }
  }

  // open crash data browser
  public void showPreview(String comment, String email)
  {
      // The report file comes from the "REPORT_FILE" extra of the intent that started this dialog;
      // only a File value opens the preview.
      logger.debug("need to show preview");
      // open web browser with the data of the report file handed to this dialog
      final Intent intent = getIntent();
      final Serializable file = intent.getSerializableExtra("REPORT_FILE");
      if (file instanceof File)
      {
          File reportFile = (File) file;
          logger.debug("file path=" + reportFile.getAbsolutePath());
          // bring up web browser with contents of file
          Intent webBrowser = new Intent();
          webBrowser = webBrowser.setClass(this, CrashPreviewWebBrowser.class);
          webBrowser.putExtra("com.syvorio.hamradio.nkccluster.url", "file:///" + reportFile.getAbsolutePath());
          // add extra comment and email
          webBrowser.putExtra("comment", comment);
          // The comment and email travel in this intent because the preview screen returns that
          // same intent on send, and onActivityResult reads them back from it.
          webBrowser.putExtra("email", email);
          // request code 1 identifies the preview in onActivityResult
          startActivityForResult(webBrowser, 1);
      }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      logger.debug("onActivityResult");
      // Only request code 1, the preview, is handled; other results are ignored.
      if (requestCode == 1)
      {
          if (resultCode == Activity.RESULT_OK)
          {
              // send report
              logger.debug("sending crash report");
              // data is the intent the preview returned with RESULT_OK, carrying the comment and
              // email set by showPreview. Any other result code cancels the reports instead,
              // including the RESULT_CANCELED that Up returns.
              sendCrash(data.getStringExtra("comment"), data.getStringExtra("email"));
          }
          else
          {
              // cancel report
              logger.debug("cancelling report");
              cancelReports();
          }
          // A decision has been made either way, so the activity that stayed open for the preview
          // ends here.
          finish();
      }
  }

  /**
   * Saves the typed comment and email under the "comment" and "email" keys that buildCustomView
   * reads back, so input survives recreation. Fields absent from the dialog are skipped.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
      super.onSaveInstanceState(savedInstanceState);

      if ((this.commentInput != null) && (this.commentInput.getText() != null))
      {
        savedInstanceState.putString("comment", this.commentInput.getText().toString());
      }

      if ((this.emailInput != null) && (this.emailInput.getText() != null))
      {
        savedInstanceState.putString("email", this.emailInput.getText().toString());
      }
  }

}
