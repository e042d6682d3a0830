/*
 * Tests link an account through the application's Dropbox account manager and read the file a save
 * writes under the app's files directory. Saves and restores finish in the background, so each
 * test waits through AppHost until a toast or the task callback reports the end. Menu items go
 * straight to onOptionsItemSelected, and a further activity is built whenever a test needs what
 * the app does when it starts. Overwriting the saved file lets a test act as if another device had
 * saved it.
 */
package ch.renvilia.readerplusmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.tasks.SaveDatabaseToDropboxAsyncTask;
import ch.renvilia.readerplusmanager.tasks.SimpleStringTaskCallback;
import ch.renvilia.readerplusmanager.ui.PreferencesActivity;
import ch.renvilia.readerplusmanager.ui.ReaderPlusManagerFragmentActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Preferences, and saving and restoring the database through the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    private AppHost host;
    private ReaderPlusManagerApplication app;
    /**
     * Where a save lands; its bytes are compared with the database file or overwritten to act as
     * another device's save.
     */
    private File saved;

    @Before
    public void setUp() {
        host = new AppHost();
        app = (ReaderPlusManagerApplication) host.app;
        saved = new File(new File(app.getFilesDir(), "dropbox"), "ReaderPlusManager.db");
    }

    private void menu(int id) throws Exception {
        // Skips the options menu and hands the item to the activity's handler; idle then runs what
        // it posted.
        host.activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.idle();
    }

    private void waitForToast(String text) throws Exception {
        // Polls the latest toast, since saves and restores end on a background thread.
        host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String runSave(boolean force) throws Exception {
        // A one-element array lets the anonymous callback hand its status out; waitUntil polls it
        // until taskCompleted sets it.
        final String[] result = new String[1];
        // Unforced saves may be skipped when nothing changed, as
        // aSaveWithNothingChangedIsSkippedUnlessForced shows.
        StaticFunctions.saveDatabaseToDropbox(app, force, new SimpleStringTaskCallback() {
            public void taskStarted(String taskName) {
            }

            public void taskCompleted(String taskName, String resultStatus) {
                result[0] = resultStatus;
            }
        });
        host.waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void preferencesShowEverySettingAndLinkOrUnlinkDropbox() {
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.btnPreferences));
        // The menu item only starts the preferences activity; the test builds it from the recorded
        // intent.
        ActivityController<PreferencesActivity> controller =
                Robolectric.buildActivity(PreferencesActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        PreferenceActivity preferences = controller.get();
        for (String key : new String[] { PrefStore.PREF_SERIALPORT_DEVICETYPE, PrefStore.PREF_SERIALPORT_RECEIVE_TIMEOUT,
                PrefStore.PREF_SERIALPORT_TOTAL_RECEIVE_TIMEOUT, PrefStore.PREF_DROPBOX_SYNC_ENABLED, PrefStore.PREF_DEBUG_ENABLED }) {
            assertNotNull(key, preferences.findPreference(key));
        }
        Preference dropbox = preferences.findPreference("dropbox_account");
        assertEquals("Not linked. Tap to link Dropbox.", dropbox.getSummary());
        // Clicks go by list position, and the account entry is the second to last on the screen.
        int position = preferences.getPreferenceScreen().getPreferenceCount() - 2;

        preferences.getListView().performItemClick(null, position, 0);
        // Linking shows in the summary only after a pause and resume, while unlinking below
        // updates it at once.
        assertTrue(app.getDbxAccountManager().hasLinkedAccount());
        controller.pause().resume();
        assertEquals("Linked to Dropbox. Tap to unlink.", dropbox.getSummary());

        preferences.getListView().performItemClick(null, position, 0);
        assertFalse(app.getDbxAccountManager().hasLinkedAccount());
        assertEquals("Not linked. Tap to link Dropbox.", dropbox.getSummary());
    }

    @Test
    public void saveFromTheMenuPutsTheDatabaseInDropbox() throws Exception {
        app.getDbxAccountManager().startLink(host.activity, 0);
        menu(R.id.btnSaveDatabaseToDropbox);
        waitForToast("Database saved to Dropbox.");
        // The saved file must equal the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("ReaderPlusManager").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void restoreFromTheMenuBringsBackTheSavedState() throws Exception {
        app.getDbxAccountManager().startLink(host.activity, 0);
        // RP-1 is saved and RP-2 added afterwards, so restoring the saved state must drop RP-2 and
        // leave one row in the reader list.
        host.db.addReader(new Reader("RP-1", "Front door", 0, 0, 0));
        menu(R.id.btnSaveDatabaseToDropbox);
        waitForToast("Database saved to Dropbox.");
        host.db.addReader(new Reader("RP-2", "Back door", 0, 0, 0));

        menu(R.id.btnRestoreDatabaseFromDropbox);
        waitForToast("Database restored from Dropbox.");
        assertNull(host.db.getReader("RP-2"));
        assertNotNull(host.db.getReader("RP-1"));
        assertEquals(1, ((android.widget.ListView) host.activity.findViewById(R.id.readers_listview)).getCount());
    }

    @Test
    public void aStartWithSyncOnRestoresOnlyAFileThatAnotherDeviceSaved() throws Exception {
        app.getDbxAccountManager().startLink(host.activity, 0);
        PrefStore.setDropboxSyncEnabled(app, true);
        host.db.addReader(new Reader("RP-1", "Front door", 0, 0, 0));
        runSave(true);
        // The first save's bytes are kept to be written back later as if another device had saved
        // them.
        byte[] otherDevice = Files.readAllBytes(saved.toPath());
        host.db.addReader(new Reader("RP-2", "Back door", 0, 0, 0));
        runSave(true);
        host.db.addReader(new Reader("RP-3", "Garage", 0, 0, 0));

        // With the file this device saved last, the start leaves the local RP-3 in place.
        start();
        assertNotNull(host.db.getReader("RP-3"));

        // The older bytes make the next start restore them: RP-2 is gone and the new activity
        // lists one reader.
        Files.write(saved.toPath(), otherDevice);
        ReaderPlusManagerFragmentActivity activity = start();
        assertNull(host.db.getReader("RP-2"));
        assertEquals(1, ((android.widget.ListView) activity.findViewById(R.id.readers_listview)).getCount());
    }

    private ReaderPlusManagerFragmentActivity start() throws Exception {
        // Counting toasts first makes the wait end on a toast shown by this start; the activity is
        // returned so its views can be checked.
        int toasts = ShadowToast.shownToastCount();
        ReaderPlusManagerFragmentActivity activity = Robolectric.buildActivity(ReaderPlusManagerFragmentActivity.class).setup().get();
        host.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Database restored from Dropbox.", ShadowToast.getTextOfLatestToast());
        return activity;
    }

    @Test
    public void restoreWithoutASavedFileSaysSo() throws Exception {
        app.getDbxAccountManager().startLink(host.activity, 0);
        menu(R.id.btnRestoreDatabaseFromDropbox);
        waitForToast("No database found on Dropbox.");
    }

    @Test
    public void aSaveWithNothingChangedIsSkippedUnlessForced() throws Exception {
        app.getDbxAccountManager().startLink(host.activity, 0);
        PrefStore.setDropboxSyncEnabled(app, true);
        // The first unforced save runs, a second with nothing changed is skipped, and force makes
        // it run again.
        assertEquals(SaveDatabaseToDropboxAsyncTask.RESULT_OK, runSave(false));
        assertEquals(SaveDatabaseToDropboxAsyncTask.RESULT_OK_NOTHING_TO_DO, runSave(false));
        assertEquals(SaveDatabaseToDropboxAsyncTask.RESULT_OK, runSave(true));
    }

    @Test
    public void nothingRunsWhileNoAccountIsLinked() throws Exception {
        // Even with sync on, without a linked account neither menu item opens a dialog or writes
        // the file.
        PrefStore.setDropboxSyncEnabled(app, true);
        menu(R.id.btnSaveDatabaseToDropbox);
        menu(R.id.btnRestoreDatabaseFromDropbox);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(saved.exists());
    }
}
