package ch.renvilia.readerplusmanager;

import android.app.Application;

import com.dropbox.sync.android.DbxAccountManager;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports go out as JSON over HTTP PUT with basic auth and certificate validation left on.
 * DIALOG mode asks the user before sending and offers comment and email fields.
 */
@ReportsCrashes(
        formKey = "",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON,
        formUri = "https://crashreports.example/acra-readerplusmanager/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "REPORT_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "REPORT_PASSWORD_PLACEHOLDER",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text, // optional, displayed as soon as the crash occurs, before collecting data which can take a few seconds
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info, // optional. default is a warning sign
        resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text field input with this text resource as a label
        resDialogOkToast = R.string.crash_dialog_ok_toast, // optional. displays a Toast message when the user accepts to send a report.
        disableSSLCertValidation = false,
        resDialogEmailPrompt = R.string.crash_dialog_user_email_text
        )
public class ReaderPlusManagerApplication extends Application {
    private static final String APP_KEY = "DROPBOX_APP_KEY_PLACEHOLDER";
    private static final String APP_SECRET = "DROPBOX_APP_SECRET_PLACEHOLDER";

    private static final String TAG = "readerplusmanager";

    private DbxAccountManager mDbxAcctMgr;

    @Override
    public void onCreate() {
        // ACRA is initialised before anything else so that failures in the Dropbox setup below are
        // reported too.
        ACRA.init(this);

        // One account manager for the whole process; other classes reach it through the
        // application context and getDbxAccountManager.
        mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), APP_KEY, APP_SECRET);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public DbxAccountManager getDbxAccountManager() {
        return mDbxAcctMgr;
    }
}
