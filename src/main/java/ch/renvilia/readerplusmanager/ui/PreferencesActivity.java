package ch.renvilia.readerplusmanager.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ch.renvilia.readerplusmanager.DropboxPreference;
import ch.renvilia.readerplusmanager.R;

/**
 * Shows the settings that PrefStore reads, and the Dropbox link entry.
 */
public class PreferencesActivity extends PreferenceActivity {
    private DropboxPreference dropboxPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // startLink needs an activity to return to.
        dropboxPreference = (DropboxPreference) findPreference("dropbox_account");
        dropboxPreference.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from linking, the summary shows the new link state.
        dropboxPreference.checkDropbox();
    }
}
