/*
 * Small shared helpers: default time windows for a new transponder-reader link, a check whether a
 * service class is running, and the Dropbox save and restore entry points, which start their task
 * only when isDropboxSyncWanted allows it.
 */
package ch.renvilia.readerplusmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.tasks.RestoreDatabaseFromDropboxAsyncTask;
import ch.renvilia.readerplusmanager.tasks.SaveDatabaseToDropboxAsyncTask;
import ch.renvilia.readerplusmanager.tasks.SimpleStringTaskCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the activity, the database and the preferences.
 */
public class StaticFunctions {

    /**
     * The four windows, index 0 to 3, of a transponder-reader link, each with TimeWindowView's
     * default: 00:00 to 23:59 on every weekday.
     */
    public static List<TimeWindow> getDefaultTimeWindows(int transponderReaderId) {
        List<TimeWindow> timeWindows = new ArrayList<TimeWindow>();
        for (int index = 0; index < 4; index++) {
            // Arguments are 0, the link ID, from 00:00, to 23:59, all seven days on, then the
            // window index.
            timeWindows.add(new TimeWindow(0, transponderReaderId, 0, 0, 23, 59, true, true, true, true, true, true, true, index));
        }
        return timeWindows;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the match is made on the fully
        // qualified class name.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only with a linked account, and then when forced (menu) or when Dropbox sync is on.
     */
    public static void saveDatabaseToDropbox(ReaderPlusManagerApplication application, boolean force, SimpleStringTaskCallback callback) {
        if (isDropboxSyncWanted(application, force)) {
            // The task runs asynchronously and reports through callback; when the check fails,
            // nothing runs and callback is never called.
            new SaveDatabaseToDropboxAsyncTask(application, force, callback).execute();
        }
    }

    public static void restoreDatabaseFromDropbox(ReaderPlusManagerApplication application, boolean force, SimpleStringTaskCallback callback) {
        if (isDropboxSyncWanted(application, force)) {
            new RestoreDatabaseFromDropboxAsyncTask(application, force, callback).execute();
        }
    }

    private static boolean isDropboxSyncWanted(ReaderPlusManagerApplication application, boolean force) {
        // Without a linked account nothing runs, even when forced; with one, force overrides the
        // sync preference.
        return application.getDbxAccountManager().hasLinkedAccount() && (force || PrefStore.getDropboxSyncEnabled(application));
    }
}
