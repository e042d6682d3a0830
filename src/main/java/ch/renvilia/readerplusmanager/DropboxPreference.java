/*
 * A settings entry that shows whether a Dropbox account is linked and toggles it through the
 * account manager held by the application object. A click unlinks when an account is linked and
 * refreshes the summary right away; otherwise it starts linking from the activity given to
 * setActivity, so that must be set before any click. Within this class, the summary changes only
 * in checkDropbox, so the host has to call it again once linking finishes.
 */
package ch.renvilia.readerplusmanager;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class DropboxPreference extends Preference {
    private Context mContext;
    private ReaderPlusManagerApplication mApplication;
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public DropboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The cast requires the app's application class to be ReaderPlusManagerApplication,
        // because the Dropbox account manager is reached only through it.
        mApplication = (ReaderPlusManagerApplication) mContext.getApplicationContext();
        checkDropbox();
    }

    @Override
    protected void onClick() {
        if (mApplication.getDbxAccountManager().hasLinkedAccount()) {
            // unlink
            mApplication.getDbxAccountManager().unlink();
            checkDropbox();
        } else {
            // link
            mApplication.getDbxAccountManager().startLink(activity, 0);
        }
    }

    public void checkDropbox() {
        if (mApplication.getDbxAccountManager().hasLinkedAccount()) {
            setSummary(R.string.preferences_summary_dropboxconnected);
        } else {
            setSummary(R.string.preferences_summary_dropboxnotconnected);
        }
    }
}
