/*
 * Hosts a four-page pager (connected reader, readers, events, transponders) and connects those
 * pages, the reader database and a bound SerialPortService that reports back through this
 * activity's callback methods. onResume binds only to a service that is already running. User
 * actions that need the service call startAndBindService with a target state, and
 * onServiceConnected acts on that state once the binding arrives. Long service operations open a
 * non-cancelable progress dialog that the completion, abort and error callbacks close on the UI
 * thread. onPause clears the service callback and unbinds, and transponder adds and edits pass
 * through a dialog fragment whose integer "Mode" selects how its result is stored.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Toast;

import ch.renvilia.readerplusmanager.FragmentInterface;
import ch.renvilia.readerplusmanager.R;
import ch.renvilia.readerplusmanager.ReaderInfo;
import ch.renvilia.readerplusmanager.ReaderParameters;
import ch.renvilia.readerplusmanager.ReaderPlusManagerApplication;
import ch.renvilia.readerplusmanager.SerialPortService;
import ch.renvilia.readerplusmanager.SerialPortServiceCallback;
import ch.renvilia.readerplusmanager.SerialPortServiceState;
import ch.renvilia.readerplusmanager.StaticFunctions;
import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.data.Event;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.data.Transponder;
import ch.renvilia.readerplusmanager.data.TransponderReader;
import ch.renvilia.readerplusmanager.tasks.RestoreDatabaseFromDropboxAsyncTask;
import ch.renvilia.readerplusmanager.tasks.SaveDatabaseToDropboxAsyncTask;
import ch.renvilia.readerplusmanager.tasks.SimpleStringTaskCallback;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.acra.ACRA;

/**
 * The activity receives events from the pager fragments and dialogs and holds the references they
 * share. It also implements the service callback, the backup task callback and the
 * FragmentInterface getters.
 */
public class ReaderPlusManagerFragmentActivity extends FragmentActivity implements
        ConnectedReaderFragment.OnConnectedReaderFragmentEvent, ReaderFragment.OnReaderFragmentEvent, TransponderFragment.OnTransponderFragmentEvent,
        FragmentInterface, ReaderPlusManagerFragmentActivityListener, TransponderDialogFragmentListener, SerialPortServiceCallback, SimpleStringTaskCallback {

    /**
     * Bundle keys under which onSaveInstanceState stores the selected reader and the pager state
     * for onCreate to read back.
     */
    private static String STATE_SELECTED_READER = "STATE_SELECTED_READER";
    private static String STATE_PAGER = "STATE_PAGER";

    /**
     * Progress dialog for service operations. showProgressDialog replaces it each time, and the
     * service callbacks update or dismiss it after checking it for null.
     */
    private ProgressDialog progressDialog;
    /**
     * Spinner dialog for the backup tasks, created in taskStarted and dismissed in taskCompleted.
     */
    private ProgressDialog barProgressDialog;

    /**
     * Reader chosen in the readers list. The page title for pages other than 0 comes from it.
     */
    private Reader selectedReader;
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected. Many handlers check it
     * for null to choose between calling the service and binding first.
     */
    private SerialPortService serialPortService;
    /**
     * Replaced with a new handler after a successful restore, so getDatabaseHandler always returns
     * the current instance.
     */
    private DatabaseHandler db;

    private ViewPager mPager;
    private TitlePageIndicator mIndicator;

    /**
     * Gives access to the page fragments by index through their pager tags.
     */
    private ReaderPlusManagerPagerAdapter mReaderPlusManagerPagerAdapter;
    /**
     * The add or edit transponder dialog now open. readTransponder writes scanned ids into it, and
     * onPause dismisses it.
     */
    private TransponderDialogFragment transponderDialogFragment;

    /**
     * Holds the result of bindService, so it is true from the bind request until onPause or
     * onServiceDisconnected.
     */
    boolean serialPortServiceBound;
    /**
     * Target state for onServiceConnected to apply. startAndBindService sets it just before each
     * bind request.
     */
    private SerialPortServiceState serialPortServiceStartState;

    private ReaderPlusManagerApplication mApplication;

    /**
     * The binding arrives asynchronously after bindService, so all work that needs the service
     * instance goes through here.
     */
    private ServiceConnection serialPortServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast assumes the binder comes from SerialPortService, which is the only class
            // this activity binds to.
            SerialPortService.SerialPortServiceBinder binder = (SerialPortService.SerialPortServiceBinder) service;
            serialPortService = binder.getService();
            serialPortServiceBound = true;

            // The callback is registered before any start call below, so progress and completion
            // events from those calls reach this activity.
            serialPortService.setCallback(ReaderPlusManagerFragmentActivity.this);

            // For example, the test menu item with no service bound gives TEST_PROGRESS here, so
            // the test starts and the dialog opens. onResume gives DISCONNECTED, so only the UI is
            // brought in line.
            switch (serialPortServiceStartState)
            {
                // If a test is already running, a second test is not started, and
                // checkServiceState reopens its progress dialog.
                case TEST_PROGRESS:
                    if (serialPortService.getState() != SerialPortServiceState.TEST_PROGRESS) {
                        serialPortService.startTestProgressCallback();
                        showProgressDialog();
                    }
                    else
                        checkServiceState();
                    break;
                // The service connects only when it is neither testing nor already connected. In
                // any other case the UI simply shows the state the service already has.
                case CONNECTED:
                    if (serialPortService.getState() != SerialPortServiceState.TEST_PROGRESS && !serialPortService.isConnected())
                        serialPortService.connect();
                    else
                        checkServiceState();
                    break;
                // DISCONNECTED and any other start state only bring the UI in line with the
                // service.
                default:
                    checkServiceState();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Both fields are cleared, so the next action that needs the service binds again
            // through startAndBindService.
            serialPortServiceBound = false;
            serialPortService = null;
            readerDisconnected();
        }
    };

    /**
     * Builds the pager and restores the saved reader and page. The service is bound later, in
     * onResume, which runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);

        // Opens the database before anything can ask for it through getDatabaseHandler.
        db = new DatabaseHandler(this);
        mApplication = ((ReaderPlusManagerApplication)this.getApplication());

        // Called with false, whereas the menu item passes true. Its progress and result come back
        // through taskStarted and taskCompleted.
        StaticFunctions.restoreDatabaseFromDropbox(mApplication, false,this);

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        mReaderPlusManagerPagerAdapter = new ReaderPlusManagerPagerAdapter(getSupportFragmentManager(), this);
        mPager = (ViewPager)findViewById(R.id.main_viewpager);
        mPager.setAdapter(mReaderPlusManagerPagerAdapter);
        // A limit of 10 is larger than the 4 pages, so every page fragment stays alive once
        // created. The tag lookups in the adapter then keep finding them.
        mPager.setOffscreenPageLimit(10);
        // Only a recreated activity has a bundle. On a fresh start selectedReader stays null.
        if (savedInstanceState != null)
        {
            Reader readerFromBundle = (Reader)savedInstanceState.getSerializable(STATE_SELECTED_READER);
            setSelectedReader(readerFromBundle);
            // Restores the page that was showing before the activity was recreated.
            mPager.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_PAGER));
        }

        mIndicator = (TitlePageIndicator)findViewById(R.id.main_viewpager_title);
        mIndicator.setViewPager(mPager);

        // The listener is set on the indicator after setViewPager because the indicator receives
        // the pager's page changes and passes them on.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // Page 0 takes its title from the reader on the serial connection. The other pages use
            // the reader chosen in the list, and both fall back to the app name.
            public void onPageSelected(int position) {
                if (position == 0)
                {
                    if (serialPortService != null && serialPortService.getConnectedReader() != null)
                        setTitle(serialPortService.getConnectedReader().getName());
                    else
                        setTitle(R.string.app_name);
                }
                else
                {
                    if (selectedReader != null)
                        setTitle(selectedReader.getName());
                    else
                        setTitle(R.string.app_name);
                }
            }
        });
    }

    /**
     * The selected reader and the pager state are stored before super, under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(STATE_SELECTED_READER, selectedReader);
        savedInstanceState.putParcelable(STATE_PAGER, mPager.onSaveInstanceState());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls the database save helper with false when the activity is destroyed. Its progress
        // returns through taskStarted and taskCompleted.
        StaticFunctions.saveDatabaseToDropbox(mApplication, false, this);
    }

    /**
     * Detaches from the service. While paused, the activity has no callback registered and holds
     * no binding.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (serialPortService != null)
        {
            // With the callback cleared, service events that occur while the activity is paused no
            // longer reach this activity.
            serialPortService.setCallback(null);

            // A transponder read reports through the callback just cleared, so it is stopped here
            // and its dialog is closed.
            if (serialPortService.getState() == SerialPortServiceState.READ_TRANSPONDER)
            {
                serialPortService.stopReadTransponder();

                if (transponderDialogFragment != null)
                    transponderDialogFragment.dismiss();
            }
        }

        // unbindService is called only while bound or binding. The flag is reset afterwards so the next
        // onResume binds again.
        if (serialPortServiceConnection != null && serialPortServiceBound)
            unbindService(serialPortServiceConnection);

        serialPortServiceBound = false;
    }

    /**
     * Because startService is false, this binds only when the service is already running.
     * DISCONNECTED makes onServiceConnected just bring the UI in line.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startAndBindService(false, SerialPortServiceState.DISCONNECTED);
        // Closes any dialog left over from before the pause. If an operation is still running,
        // checkServiceState opens a new one once the binding arrives.
        dismissProgressDialog();
    }

    /**
     * Handles the long-press menus of both lists. The group id picks the list, and the item is
     * matched by comparing its title with the string resources.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getGroupId())
        {
            case 0: // ReaderFragment ListView
                Reader reader = mReaderPlusManagerPagerAdapter.getReaderFragment().getItemAtPosition(info.position);
                if (TextUtils.equals(item.getTitle(), getString(R.string.contextmenuitem_deletereader_title)))
                {
                    onReaderDeleted(reader);
                }
                else if (TextUtils.equals(item.getTitle(), getString(R.string.contextmenuitem_cleanupevents_title)))
                {
                    onReaderEventCleanup(reader);
                }
                break;
            case 1: // TransponderFragment ListView
                Transponder transponder = mReaderPlusManagerPagerAdapter.getTransponderFragment().getItemAtPosition(info.position);
                if (TextUtils.equals(item.getTitle(), getString(R.string.contextmenuitem_deletetransponder_title)))
                {
                    onTransponderDeleted(transponder);
                }
                else if (TextUtils.equals(item.getTitle(), getString(R.string.contextmenuitem_showevents_title)))
                {
                    // The events of the chosen transponder are loaded with 100 as the second
                    // argument. The pager then moves to page 2, the events page.
                    LoadEvents(db.getEventsByTransponderId(transponder.getTransponderID(), 100));
                    mPager.setCurrentItem(2);
                }

                break;
        }

        // The method returns true for every item, including one whose group or title matches no
        // branch.
        return true;
    }

    /**
     * This callback dismisses the dialog and then shows the message as a toast. The toast goes
     * through runOnUiThread, so the service can call this method from another thread.
     */
    @Override
    public void receiveMessage(final String message){

        dismissProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastMakeText(message);
            }
        });
    }

    @Override
    public void connected(int adapterDeviceID, final ReaderInfo readerInfo) {
        // For adapter 2 and reader serial S, the toast reads "Adapter 2 Reader S connected!".
        ToastMakeText("Adapter " + adapterDeviceID + " Reader " + readerInfo.getReaderSerial() + " connected!");
        readerConnected(readerInfo);
    }

    public void disconnected() {
        readerDisconnected();
    }

    /**
     * The dialog exists only after showProgressDialog has run, so updates that arrive before that
     * are dropped.
     */
    public void progressUpdate(final int progress)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Only the position and timestamp figures reach the connected reader page, and the dialog
     * closes afterwards.
     */
    @Override
    public void getEventsCompleted(final List<Event> events, final int lastImportedEventPosition, final long lastImportedEventTimestamp, final int lastEventPosition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().setImportedEventInfo(lastImportedEventPosition, lastImportedEventTimestamp, lastEventPosition);
            }
        });
        dismissProgressDialog();
    }

    /**
     * Records the number of transponders read from the device on the connected reader object, and
     * then closes the dialog.
     */
    @Override
    public void getTranspondersCompleted(List<Transponder> tranponderList) {
        setProgressDialogMessage(getString(R.string.dialog_pleasewait_savesettingstodatabase));
        serialPortService.getConnectedReader().setTransponderCount(tranponderList.size());
        dismissProgressDialog();
    }

    /**
     * Closes the dialog and shows the new transponder count on the connected reader page.
     */
    @Override
    public void setTranspondersCompleted(final List<Transponder> transponderList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
                mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().setTransponderCount(transponderList.size());
            }
        });
    }

    /**
     * Called for each scan while a dialog in mode 2 is open. Null ids are ignored.
     */
    @Override
    public void readTransponder(final String transponderId) {
        if (transponderId != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Transponder transponder = db.getTransponder(transponderId);
                    if (transponderDialogFragment.getTransponderId() != transponderId)
                        transponderDialogFragment.setTransponderId(transponderId);
                    // The name is filled in only when the database already knows the scanned
                    // transponder. An unknown id leaves the name field as it was.
                    if (transponder != null && transponderDialogFragment.getTransponderName() != transponder.getName())
                        transponderDialogFragment.setTransponderName(transponder.getName());
                }
            });
    }

    @Override
    public void aborted() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * The exception text is shown as a toast and the exception goes to ACRA, both on the UI thread
     * after the dialog is dismissed.
     */
    @Override
    public void exceptionOccured(final Exception exception)
    {
        dismissProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastMakeText(exception.toString());
                ACRA.getErrorReporter().handleException(exception);
            }
        });
    }

    @Override
    public void testProgressCompleted() {
        dismissProgressDialog();
    }

    /**
     * The dialog is checked for null on the UI thread, so a message that arrives before any dialog
     * exists is dropped.
     */
    @Override
    public void setProgressDialogMessage(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.setMessage(message);
            }
        });
    }

    /**
     * Both backup tasks report here. The task is identified by comparing its class string, in the
     * form "class " plus the full class name.
     */
    @Override
    public void taskStarted(String taskClass) {
        // A task class that matches neither branch gets a dialog without a title.
        barProgressDialog = new ProgressDialog(this);
        //set the title according the task class
        if(taskClass.equals(SaveDatabaseToDropboxAsyncTask.class.toString()))
            barProgressDialog.setTitle(R.string.dialog_saving_database_to_dropbox_text);
        else if(taskClass.equals(RestoreDatabaseFromDropboxAsyncTask.class.toString()))
            barProgressDialog.setTitle(R.string.dialog_restore_database_from_dropbox_text);
        //set a indeterminate progress style
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barProgressDialog.setIndeterminate(true);
        barProgressDialog.show();
    }

    @Override
    public void taskCompleted(String taskClass, String result) {
        // This relies on taskStarted having created barProgressDialog for the same task.
        barProgressDialog.dismiss();

        // An unrecognised result shows nothing. For a save, only RESULT_OK produces a toast;
        // RESULT_OK_NOTHING_TO_DO and RESULT_ERROR stay silent.
        if(taskClass.equals(SaveDatabaseToDropboxAsyncTask.class.toString()))
        {
            if (result.equals(SaveDatabaseToDropboxAsyncTask.RESULT_OK))
                Toast.makeText(this, R.string.toast_dropbox_save_complete, Toast.LENGTH_LONG).show();
        }
        else if(taskClass.equals(RestoreDatabaseFromDropboxAsyncTask.class.toString()))
        {
            // For a restore, RESULT_OK creates a new DatabaseHandler before all lists are reloaded,
            // and RESULT_FILE_NOT_FOUND shows a toast. RESULT_ERROR stays silent.
            switch (result) {
                // The switch compares the result strings with the constants each task class
                // defines.
                case RestoreDatabaseFromDropboxAsyncTask.RESULT_OK:
                    // A new handler takes the place of the old one before ReloadAll. The pages
                    // then load their data through the instance that getDatabaseHandler returns.
                    db = new DatabaseHandler(this);
                    ReloadAll();
                    Toast.makeText(this, R.string.toast_dropbox_restore_complete, Toast.LENGTH_LONG).show();
                    break;
                case RestoreDatabaseFromDropboxAsyncTask.RESULT_FILE_NOT_FOUND:
                    Toast.makeText(this, R.string.toast_dropbox_file_not_found, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }

    /**
     * Returns whether the item was handled. The donate item returns false even though its activity
     * is started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.btnPreferences:
                intent = new Intent(getBaseContext(), PreferencesActivity.class);
                startActivity(intent);
                break;
            case R.id.btnSaveDatabaseToDropbox:
                StaticFunctions.saveDatabaseToDropbox(mApplication, true,this);
                break;
            case R.id.btnRestoreDatabaseFromDropbox:
                StaticFunctions.restoreDatabaseFromDropbox(mApplication, true, this);
                break;
            case R.id.btnDonate:
                intent = new Intent(this, DonateActivity.class);
                startActivity(intent);
                eventHandled = false;
                break;
            // With no service bound, the test starts in onServiceConnected once the bind
            // completes. With a service, it starts right away.
            case R.id.btnStartTestProgress:
                if (serialPortService == null)
                    startAndBindService(true, SerialPortServiceState.TEST_PROGRESS);
                else
                {
                    serialPortService.startTestProgressCallback();
                    showProgressDialog();
                }
                break;
            default:
                eventHandled = false;
                break;
        }
        return eventHandled;
    }

    private void setProgressDialogProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * The dismissal runs on the UI thread and happens only while the dialog is showing, so calling
     * this with no dialog, or twice, has no effect.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows a toast and returns false when the service has no reader connected. The caller must
     * have checked that serialPortService is not null.
     */
    private boolean CheckConnectedReader() {
        if (!serialPortService.isConnected()) {
            ToastMakeText(getString(R.string.dialog_pleaseconnectreader));
            return false;
        }
        return true;
    }

    /**
     * Creates a new horizontal dialog each time, taking its first text and progress from the
     * service's current operation. This requires a bound service.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(serialPortService.getStateProgressText());
        // Back cannot cancel the dialog, so it stays open until a service callback or
        // dismissProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.setProgress(serialPortService.getCurrentProgress());

        progressDialog.show();
    }

    private void ToastMakeText(String message) {
        Toast toast = Toast.makeText(this, message,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shows the connected reader on page 0. When the service has no stored reader for this
     * connection, it first asks the user for a name and creates one.
     */
    private void readerConnected(final ReaderInfo readerInfo) {
        Reader reader = serialPortService.getConnectedReader();
        if (reader == null) {
            // The new reader is saved only after the user enters a name. Until then the service's
            // connected reader stays null.
            TextBoxDialogFragment newReaderDialogFragment = TextBoxDialogFragment.newInstance(this, getString(R.string.dialog_addreader_title), getString(R.string.label_readername_text), "", new TextBoxDialogFragment.OnTextSetListener() {
                @Override
                public void onTextSet(TextBoxDialogFragment textBoxDialog, String text) {
                    // Builds the reader from the device serial, the entered name, the device's
                    // last event position, 0 and the device's transponder count.
                    Reader reader = new Reader(readerInfo.getReaderSerial(), text, readerInfo.getReaderLastEventPosition(), 0, readerInfo.getReaderTransponderCount());
                    db.addReader(reader);
                    // Read the reader again because of the unique readerID that was created.
                    reader = db.getReader(readerInfo.getReaderSerial());
                    // Stores the re-read reader, which has its database id, on the service for
                    // later calls such as onSaveSettingsClicked.
                    serialPortService.setConnectedReader(reader);

                    mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().SetConnectedReader(reader, readerInfo);
                    LoadReaders();
                    setTitle(reader.getName());
                }
            });
            FragmentManager fm = getSupportFragmentManager();
            newReaderDialogFragment.show(fm, getString(R.string.dialog_addreader_title));
        } else {
            // Page 0 may not have been created yet. In that case onConnectedReaderFragmentCreated
            // shows the reader later.
            if (mReaderPlusManagerPagerAdapter.getConnectedReaderFragment() != null)
                mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().SetConnectedReader(reader, readerInfo);
            setTitle(reader.getName());
        }
    }

    /**
     * Called from ReaderFragment when reader is selected.
     */
    @Override
    public void onReaderSelected(Reader reader) {
        // The selection is stored first, so it is already set when the event and transponder lists
        // reload.
        setSelectedReader(reader);
        LoadEvents();
        LoadTransponders();
    }

    /**
     * Called from ConnectedReaderFragment when view is created.
     */
    @Override
    public void onConnectedReaderFragmentCreated() {
        // Covers the case where the service connected before page 0 existed, when readerConnected
        // had no fragment to update.
        if (serialPortService != null && serialPortService.getConnectedReader() != null && serialPortService.getReaderInfo() != null && mReaderPlusManagerPagerAdapter.getConnectedReaderFragment() != null)
        {
            mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().SetConnectedReader(serialPortService.getConnectedReader(), serialPortService.getReaderInfo());
        }
    }

    /**
     * Called from ConnectedReaderFragment when Connect/Disconnect button was clicked.
     */
    @Override
    public void onConnectDisconnectClicked() {

        // With no service, the service is started and bound with CONNECTED, and the connect
        // happens in onServiceConnected. Otherwise the click switches the connection on or off.
        if (serialPortService == null)
            startAndBindService(true, SerialPortServiceState.CONNECTED);
        else if (serialPortService.isConnected()) {
            serialPortService.disconnect();
        } else {
            serialPortService.connect();
        }
    }

    /**
     * Called from ConnectedReaderFragment when ImportEvents button was clicked.
     */
    @Override
    public void onImportEventsClicked() {
        if (CheckConnectedReader()) {
            // Requests the connected reader's events with the arguments 0 and 5000. The dialog
            // stays open until a completion, abort or error callback closes it.
            serialPortService.getEvents(0, 5000, serialPortService.getConnectedReader());
            showProgressDialog();
        }
    }

    /**
     * Called from ConnectedReaderFragment when UpdateEvents button was clicked.
     */
    @Override
    public void onUpdateEventsClicked() {
        // Like the import, but through updateEvents, which takes only the connected reader.
        if (CheckConnectedReader()) {
            serialPortService.updateEvents(serialPortService.getConnectedReader());
            showProgressDialog();
        }
    }

    /**
     * Called from ConnectedReaderFragment when LoadSettings button was clicked.
     */
    @Override
    public void onLoadSettingsClicked() {
        // The result comes back in getTranspondersCompleted, which stores the count and closes the
        // dialog.
        if (CheckConnectedReader()) {
            serialPortService.getTransponders(serialPortService.getConnectedReader());
            showProgressDialog();
        }
    }

    /**
     * Called from ConnectedReaderFragment when SaveSettings button was clicked.
     */
    @Override
    public void onSaveSettingsClicked() {
        if (CheckConnectedReader()) {
            // Collects the transponders whose link to the connected reader is active. The reader's
            // database id scopes both lookups.
            List<TransponderReader> listTransponderReaders = db.getActiveTransponderReaders(serialPortService.getConnectedReader().getID());
            List<Transponder> listTransponder = new ArrayList<Transponder>();
            // A null link list leaves the list empty, and that empty list is still sent to the
            // device.
            if (listTransponderReaders != null)
            for (TransponderReader transponderReader : listTransponderReaders) {
                Transponder transponder = db.getTransponder(transponderReader.getTransponderId(), serialPortService.getConnectedReader().getID());
                listTransponder.add(transponder);
            }

            // The write completes in setTranspondersCompleted, which closes the dialog and updates
            // the count on page 0.
            serialPortService.setTransponders(serialPortService.getConnectedReader(), listTransponder);
            showProgressDialog();
        }

    }

    /**
     * Load all reader lists (transponders, readers and events).
     */
    private void ReloadAll() {
        // Each reload goes through the pager fragments, so those pages must already exist.
        LoadTransponders();
        LoadReaders();
        LoadEvents();
    }

    /**
     * Like the other loaders, this assumes its page fragment has been created and is found by its
     * pager tag.
     */
    private void LoadTransponders() {
        mReaderPlusManagerPagerAdapter.getTransponderFragment().LoadTransponders();
    }

    private void LoadReaders() {
        mReaderPlusManagerPagerAdapter.getReaderFragment().LoadReaders();
    }

    private void LoadEvents() {
        mReaderPlusManagerPagerAdapter.getEventFragment().LoadEvents();
    }

    /**
     * Load events cursor into EventFragment.
     */
    @Override
    public void LoadEvents(Cursor cursor) {
        // Passes an already built cursor, such as the per-transponder query from the long-press
        // menu, to the events page.
        mReaderPlusManagerPagerAdapter.getEventFragment().LoadEvents(cursor);
    }

    /**
     * Pushes the service's reader and its latest reader info to page 0 again.
     */
    private void RefreshReaderInfo() {
        mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().SetConnectedReader(serialPortService.getConnectedReader(), serialPortService.getReaderInfo());
    }

    /**
     * Called from TransponderFragment when a transponder is selected.
     */
    @Override
    public void onTransponderSelected(Transponder transponder) {
        // Mode 1 opens the dialog for editing. The same bundle comes back in
        // TransponderDialogFragmentResult, which reads Mode and Transponder from it.
        Bundle args = new Bundle();
        args.putInt("Mode", 1);
        args.putSerializable("Transponder", transponder);

        transponderDialogFragment = TransponderDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        transponderDialogFragment.show(fm, getString(R.string.title_edittransponder_text));
    }

    /**
     * Removes the transponder's data for all readers in the database, then deletes the transponder
     * and reloads its list.
     */
    @Override
    public void onTransponderDeleted(Transponder transponder) {
        // Each reader's windows and link of this transponder are removed before the transponder itself.
        for (Reader reader : db.getReaders()) {
            db.deleteTimeWindows(reader.getID(), transponder.getID());
            db.deleteTransponderReader(reader.getID(), transponder.getID());
        }
        db.deleteTransponder(transponder.getID());
        LoadTransponders();
    }

    /**
     * Called from TransponderFragment when AddTransponder button was clicked (false)
     * or when AddTransponder menu item was clicked (true).
     */
    @Override
    public void onAddTransponderClicked(boolean readConnectedTransponder) {
        // Mode 0 is a manual add, and mode 2 is an add in which the connected reader supplies the
        // id through readTransponder.
        Bundle args = new Bundle();

        // A scanned add needs a connected reader. Without one a toast appears and no dialog opens.
        if (readConnectedTransponder) {
            if (!CheckConnectedReader())
                return;
            args.putInt("Mode", 2);
            // The read started here is stopped when the mode 2 result is saved, or in onPause.
            serialPortService.startReadTransponder();
        } else
            args.putInt("Mode", 0);

        transponderDialogFragment = TransponderDialogFragment.newInstance(args);
        FragmentManager fm = getSupportFragmentManager();
        transponderDialogFragment.show(fm, getString(R.string.button_addtransponder_text));
    }

    /**
     * Returns the current handler, which may be a new instance after a restore.
     */
    @Override
    public DatabaseHandler getDatabaseHandler() {
        return db;
    }

    @Override
    public boolean isSerialPortHandlerConnected() {
        return serialPortService.isConnected();
    }

    @Override
    public Reader getSelectedReader() {
        return selectedReader;
    }

    /**
     * Public setter used by onReaderSelected and onCreate. It only stores the value and reloads
     * nothing.
     */
    public void setSelectedReader(Reader reader) {
        this.selectedReader = reader;
    }

    /**
     * Asks for confirmation first. Only OK deletes anything, and Cancel or Back leaves the data
     * unchanged.
     */
    @Override
    public void onReaderDeleted(final Reader reader) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.dialog_deletereader_title);
        myAlertDialog.setMessage(String.format(getString(R.string.dialog_deletereader_text), reader.getName()));
        myAlertDialog.setCancelable(true);
        myAlertDialog.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The reader's time windows, transponder links and events are removed before the
                // reader itself.
                db.deleteTimeWindows(reader.getID());
                db.deleteTransponderReader(reader.getID());
                db.deleteEvents(reader.getID());
                db.deleteReader(reader.getID());
                LoadReaders();
            }
        });
        myAlertDialog.setNegativeButton(R.string.button_cancel_text, null);
        myAlertDialog.show();
    }

    @Override
    public void onReaderEventCleanup(final Reader reader) {
        // Events before the start of the picked day are deleted, and the toast reports the number
        // of rows returned.
        DatePickerDialog.OnDateSetListener mDateSetListener =
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // The cut is the start of the picked day, so that day's events stay.
                        // vacuum then reclaims the space left by the deleted rows.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // The picker's monthOfYear counts from 0, like Calendar months, so it is
                        // passed on without change.
                        int rowsAffected = db.deleteEvents(reader.getID(), calendar);
                        db.vacuum();
                        // The count of deleted rows fills the placeholder in the toast text.
                        final String toast = String.format(getString(R.string.toast_event_cleanup), rowsAffected);
                        Toast.makeText(ReaderPlusManagerFragmentActivity.this, toast, Toast.LENGTH_LONG).show();
                    }
                };
        // The picker opens on the date exactly one year before today.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(this, R.string.dialog_selecteventcleanupdate_title, R.string.dialog_selecteventcleanupdate_text, true, calendar, mDateSetListener);
        FragmentManager fm = getSupportFragmentManager();
        datePickerDialogFragment.show(fm, getString(R.string.dialog_selecteventcleanupdate_title));
    }

    /**
     * Called from ConnectedReaderFragment when Refresh button was clicked.
     */
    @Override
    public void onRefreshClicked() {
        // Does nothing when no reader is connected.
        if (serialPortService != null && serialPortService.isConnected())
            RefreshReaderInfo();
    }

    /**
     * Called from ConnectedReaderFragment when Parameter button was clicked.
     */
    @Override
    public void onParameterClicked() {
        // Reading the parameters can throw. The error goes to ACRA and is shown as a toast, and
        // the parameter dialog does not open.
        if (serialPortService != null && serialPortService.isConnected()) {
            try {
                ReaderParameters readerParameters = serialPortService.getReaderParameters();
                ReaderParameterDialogFragment readerParameterDialogFragment = ReaderParameterDialogFragment.newInstance(readerParameters);
                FragmentManager fm = getSupportFragmentManager();
                readerParameterDialogFragment.show(fm, getString(R.string.dialog_readerparameter_title));
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
                ToastMakeText(e.getMessage());
            }
        }
    }

    /**
     * Called from ConnectedReaderFragment when Set Clock button was clicked.
     */
    @Override
    public void onSetClockClicked() {
        // After confirmation, the reader clock is set to the phone's current time and page 0 is
        // refreshed. Any failure is reported and shown.
        if (serialPortService != null && serialPortService.isConnected()) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(R.string.dialog_setreaderclock_title);
            myAlertDialog.setMessage(R.string.dialog_setreaderclock_text);
            myAlertDialog.setCancelable(true);
            myAlertDialog.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        serialPortService.setReaderClock(calendar);
                        RefreshReaderInfo();
                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleException(e);
                        ToastMakeText(e.getMessage());
                    }
                }
            });
            myAlertDialog.setNegativeButton(R.string.button_cancel_text, null);
            myAlertDialog.show();
        }
    }

    /**
     * Called from TransponderDialogFragment when save button was clicked.
     */
    @Override
    public void TransponderDialogFragmentResult(Bundle args, String transponderId, String transponderName, TimeWindow timeWindow1, TimeWindow timeWindow2, TimeWindow timeWindow3, TimeWindow timeWindow4) {
        // The mode set when the dialog was opened selects what is stored. Any other mode stores
        // nothing, and the list still reloads.
        switch (args.getInt("Mode")) {
            case 0: //AddMode
                db.addTransponder(transponderId,
                        transponderName,
                        timeWindow1,
                        timeWindow2,
                        timeWindow3,
                        timeWindow4);
                break;
            case 1: //EditMode
                // The edit uses the Transponder object from the bundle, and only its name comes
                // from the dialog. The four windows are updated separately.
                Transponder transponder = (Transponder) args.getSerializable("Transponder");
                transponder.setName(transponderName);
                db.updateTransponder(transponder);
                db.updateTimeWindow(timeWindow1);
                db.updateTimeWindow(timeWindow2);
                db.updateTimeWindow(timeWindow3);
                db.updateTimeWindow(timeWindow4);
                break;
            // Stores the transponder like mode 0 and also stops the read started in
            // onAddTransponderClicked.
            case 2: //ReadMode
                db.addTransponder(transponderId,
                        transponderName,
                        timeWindow1,
                        timeWindow2,
                        timeWindow3,
                        timeWindow4);
                serialPortService.stopReadTransponder();
                break;
        }
        // The transponder list reloads after every result.
        LoadTransponders();
    }


    /**
     * Opens a text box filled with the connected reader's serial, so a service with a connected
     * reader is required.
     */
    @Override
    public void onSetSerialClicked() {
        TextBoxDialogFragment newReaderDialogFragment = TextBoxDialogFragment.newInstance(this, getString(R.string.dialog_setreaderserial_title), getString(R.string.label_readerserial_text), serialPortService.getConnectedReader().getSerial(), new TextBoxDialogFragment.OnTextSetListener() {
            @Override
            public void onTextSet(TextBoxDialogFragment textBoxDialog, String text) {
                try {
                    // After the new serial is written, the reader is disconnected. Any failure is
                    // reported to ACRA and shown.
                    serialPortService.setReaderSerial(text);
                    serialPortService.disconnect();
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                    ToastMakeText(e.toString());
                }
            }
        });
        newReaderDialogFragment.setCancelable(true);
        FragmentManager fm = getSupportFragmentManager();
        newReaderDialogFragment.show(fm, getString(R.string.dialog_setreaderserial_title));
    }

    @Override
    public SerialPortService getSerialPortService()
    {
        return serialPortService;
    }

    /**
     * startService true starts the service if needed, and false binds only to a service that is
     * already running. For example, onResume passes false, so with no running service nothing
     * happens.
     */
    private void startAndBindService(boolean startService, SerialPortServiceState startState) {
        boolean serviceIsRunning = StaticFunctions.isMyServiceRunning(this, SerialPortService.class);

        // The service is started before the bind, so it keeps running after the activity unbinds
        // in onPause.
        if (!serviceIsRunning && startService) {
            startService(new Intent(this, SerialPortService.class));
            serviceIsRunning = true;
        }

        if (serviceIsRunning) {
            // A new bind is requested unless the activity is already bound and the service
            // instance is set. An existing binding only refreshes the UI.
            if (!serialPortServiceBound || serialPortService == null) {
                serialPortServiceStartState = startState;
                Intent intent = new Intent(this, SerialPortService.class);
                // A bind still on its way counts as bound, so onPause unbinds it as well. Until it
                // arrives, a new request binds again and so updates the start state.
                serialPortServiceBound = this.bindService(intent, serialPortServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                checkServiceState();
            }
        }
    }

    /**
     * Brings the UI in line with the service. The connection state is applied first, and then a
     * progress dialog opens again if a long operation is running.
     */
    private void checkServiceState()
    {
        if (serialPortService != null && serialPortService.getState() == SerialPortServiceState.DISCONNECTED)
            readerDisconnected();
        else if (serialPortService != null && serialPortService.getReaderInfo() != null) {
           readerConnected(serialPortService.getReaderInfo());
        }

        if (serialPortService != null) {
            // Only the five operation states that report progress open the dialog. Any other state
            // opens none.
            switch (serialPortService.getState()) {
                case GET_EVENTS:
                    showProgressDialog();
                    break;
                case UPDATE_EVENTS:
                    showProgressDialog();
                    break;
                case GET_TRANSPONDERS:
                    showProgressDialog();
                    break;
                case SET_TRANSPONDERS:
                    showProgressDialog();
                    break;
                case TEST_PROGRESS:
                    showProgressDialog();
                    break;
            }
        }
    }

    /**
     * Clears page 0 and resets the title. The null checks cover calls made before the adapter or
     * the page fragment exists.
     */
    private void readerDisconnected() {
        if (mReaderPlusManagerPagerAdapter != null && mReaderPlusManagerPagerAdapter.getConnectedReaderFragment() != null)
            mReaderPlusManagerPagerAdapter.getConnectedReaderFragment().SetConnectedReader(null, null);
        setTitle(R.string.app_name);
    }

    /**
     * The pager has four pages, in the order of the titles array. getItem creates a fragment only
     * for a page that has no fragment yet, and the getters find the existing ones by tag.
     */
    private static class ReaderPlusManagerPagerAdapter extends FragmentPagerAdapter {

        /**
         * The length of this array sets the page count, and its order sets the index of each page.
         */
        private String[] fragmentTitles;
        /**
         * Kept so the getters can look up the fragments that the pager has already added.
         */
        FragmentManager fm;

        public ReaderPlusManagerPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.fm = fm;

            this.fragmentTitles = new String[] {
                    context.getString(R.string.title_connectedreader_text),
                    context.getString(R.string.title_readers_text),
                    context.getString(R.string.title_events_text),
                    context.getString(R.string.title_transponders_text)
            };
        }

        /**
         * Returns null for any index outside 0 to 3, which getCount rules out.
         */
        @Override
        public Fragment getItem(int index) {
            Fragment frag = null;

            switch (index) {
                case 0:
                    frag = new ConnectedReaderFragment();
                    break;
                case 1:
                    frag = new ReaderFragment();
                    break;
                case 2:
                    frag = new EventFragment();
                    break;
                case 3:
                    frag = new TransponderFragment();
                    break;
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int index){
            return fragmentTitles[index];
        }

        @Override
        public int getCount() {
            return fragmentTitles.length;
        }

        /**
         * Rebuilds the tag that FragmentPagerAdapter gives each page fragment, made of the pager's
         * view id and the page index.
         */
        public String getFragmentTag(int index){
            // Tag under which FragmentPagerAdapter registers the fragment of the given page
            return "android:switcher:" + R.id.main_viewpager + ":" + index;
        }

        /**
         * Returns null while the page has not been created. The callers either check for null or
         * assume the page exists.
         */
        public ConnectedReaderFragment getConnectedReaderFragment() {
            return (ConnectedReaderFragment)fm.findFragmentByTag(getFragmentTag(0));
        }

        public ReaderFragment getReaderFragment() {
            return (ReaderFragment)fm.findFragmentByTag(getFragmentTag(1));
        }

        public EventFragment getEventFragment() {
            return (EventFragment)fm.findFragmentByTag(getFragmentTag(2));
        }

        public TransponderFragment getTransponderFragment() {
            return (TransponderFragment)fm.findFragmentByTag(getFragmentTag(3));
        }
    }
}
