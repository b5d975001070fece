/*
 * Sets up process-wide services when the application attaches its base context. ACRA crash
 * reporting takes its report fields, JSON format, HTTP POST sender, report dialog and toasts from
 * the class annotations, and adds the application's own log file at runtime. After that the
 * default EventBus is installed, which the node selector fragments register with. ACRA is
 * initialised first, so its crash handler is already in place while the rest of startup runs.
 */
package com.syvorio.hamradio.nkccluster;

import android.app.Application;
import android.content.Context;

import com.syvorio.hamradio.nkccluster.reporter.NKCCrashReportDialog;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.annotation.AcraToast;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.BuildConfig;

/**
 * Application object: sets up ACRA crash reporting
 * and the default EventBus
 * 
 */
@AcraCore(
		buildConfigClass = BuildConfig.class,		
		reportContent = {				
				ReportField.APPLICATION_LOG,
				ReportField.APP_VERSION_CODE,
				ReportField.ANDROID_VERSION,
				ReportField.BRAND,
				ReportField.BUILD,
				ReportField.BUILD_CONFIG,
				ReportField.CUSTOM_DATA,
				ReportField.DEVICE_FEATURES,
				ReportField.DISPLAY,
				ReportField.ENVIRONMENT,
				ReportField.FILE_PATH,
				ReportField.INITIAL_CONFIGURATION,
				ReportField.CRASH_CONFIGURATION,
				ReportField.INSTALLATION_ID,
				ReportField.LOGCAT,
				ReportField.PACKAGE_NAME,
				ReportField.PHONE_MODEL,
				ReportField.PRODUCT,				
				ReportField.REPORT_ID,
				ReportField.APP_VERSION_NAME,
				ReportField.AVAILABLE_MEM_SIZE,
				ReportField.TOTAL_MEM_SIZE,		
				ReportField.USER_APP_START_DATE,
				ReportField.USER_CRASH_DATE,
				ReportField.USER_EMAIL,
				ReportField.SHARED_PREFERENCES,
				ReportField.STACK_TRACE,
				
		},		
		reportFormat = StringFormat.JSON,
		resReportSendSuccessToast = R.string.crash_dialog_ok_toast
		)
@AcraHttpSender(
		httpMethod = HttpSender.Method.POST,
		uri = "https://reports.example/crash-reports/acra.php",	
		basicAuthLogin = "reporter",
		basicAuthPassword = "YOUR_REPORTER_PASSWORD"
		)
@AcraDialog(
		reportDialogClass = NKCCrashReportDialog.class,
        resText = R.string.crash_dialog_text,
        resCommentPrompt = R.string.crash_dialog_comment_prompt,
        resEmailPrompt = R.string.crash_user_email_label
		)
@AcraToast(resText = R.string.crash_toast_text)
public class NKCClusterApplication extends Application {


	// Public static variables/objects
	public static final Logger logger = LoggerFactory.getLogger(NKCClusterApplication.class);

   /**
	* How many lines of application's log should be included in ACRA crash report
	*/
   public static final Integer logFileLines = 500;	

    
    
	
	// This runs before onCreate, so crash reporting is active for the rest of the application's
	// startup.
	@Override
	public void attachBaseContext(Context base) {
		// The base context must be attached first, because getFilesDir below depends on it.
		super.attachBaseContext(base);					
		logger.debug("***************** application start *****************");
		
		// The builder starts from this class's Acra annotations, and the log-file settings below
		// are added on top of them.
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
		// The path is the app's files directory followed by logback/log.txt, joined by plain
		// string concatenation.
		builder.setApplicationLogFile(getFilesDir().getPath().concat("/").concat("logback/log.txt"));
		// Only the last logFileLines lines of that file, 500, go into a report.
		builder.setApplicationLogFileLines(NKCClusterApplication.logFileLines);
		ACRA.init(this,builder);

		// installDefaultEventBus throws EventBusException if a default bus already exists. The
		// error is logged and the existing bus is kept.
		try {
			// Events with no subscriber are dropped silently, with no log line and no
			// NoSubscriberEvent.
			EventBus.builder()
			.logNoSubscriberMessages(false)
			.sendNoSubscriberEvent(false)
			.installDefaultEventBus();
		} catch (EventBusException e) {
			logger.error("caught EventBus exception",e);
		}
	}
}
