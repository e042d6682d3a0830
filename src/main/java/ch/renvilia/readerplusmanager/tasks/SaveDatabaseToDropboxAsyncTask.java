package ch.renvilia.readerplusmanager.tasks;

import android.os.AsyncTask;

import ch.renvilia.readerplusmanager.PrefStore;
import ch.renvilia.readerplusmanager.ReaderPlusManagerApplication;
import ch.renvilia.readerplusmanager.data.DatabaseHandler;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;

import org.acra.ACRA;

/**
 * Uploads the local database file as ReaderPlusManager.db to the Dropbox root when it changed
 * since the last recorded upload, or when forced.
 */
public class SaveDatabaseToDropboxAsyncTask extends AsyncTask<String, String, String>{
	
	public static final String RESULT_OK = "OK";
	public static final String RESULT_OK_NOTHING_TO_DO = "OK_NOTHING_TO_DO";
	public static final String RESULT_ERROR = "ERROR";
	
	// Members to access current context
	private SimpleStringTaskCallback callback;
	private ReaderPlusManagerApplication application;
	private Boolean forceSave;
	
	// Constructor, pass in current application and callback
	public SaveDatabaseToDropboxAsyncTask(ReaderPlusManagerApplication app, Boolean force, SimpleStringTaskCallback statusCallback){
		application = app;
		forceSave = force;
		callback = statusCallback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if(callback != null){
			callback.taskStarted(this.getClass().toString());
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result;
		DbxFileSystem dbxFs = null;
		DbxFile dbxFile = null;
		
		try {
		    DbxAccountManager mDbxAcctMgr = application.getDbxAccountManager();
		     
		    // local database and last modification compared to last local modification
		    DatabaseHandler db = new DatabaseHandler(application);
		    
			// make sure all changes are committed
			db.Commit();
			
			File dbFile = application.getDatabasePath(DatabaseHandler.DATABASE_NAME);
			String dropboxFilename = dbFile.getName() + ".db";
			
			// get saved local database lastmodified and compare to current last modified
			long localDbLastModifiedConfig = PrefStore.getDatabaseLocalLastModified(application);
			// A stored 0 means no upload has been recorded yet, which forces one.
			Boolean isnulllocaldb = (localDbLastModifiedConfig == 0);
			
			// With a stored 1000, a file time of 1000 and force false, the upload is skipped,
			// while a file time of 2000 uploads. A null forceSave fails on unboxing and ends as
			// RESULT_ERROR.
			if((dbFile.lastModified() != localDbLastModifiedConfig) | isnulllocaldb | forceSave){
				// local database file has changed since the last save, write it to DropBox
				DbxPath path = new DbxPath(DbxPath.ROOT, dropboxFilename);
				
				dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
				
								
				// Opens the remote file or creates it, so the first upload works when no remote
				// copy exists.
				if(dbxFs.exists(path)){
					dbxFile = dbxFs.open(path);
				}else{
					dbxFile = dbxFs.create(path);
				}
								
				dbxFile.writeFromExistingFile(dbFile, false);
				
				dbxFile.close();
				dbxFs.shutDown();
				
				// store last modified time of what we have saved to DropBox
				PrefStore.setDatabaseLocalLastModified(application, dbFile.lastModified());
				
				// Reached only after the write and close succeed. A thrown exception leaves the
				// stored time unchanged, so the next run retries the upload.
				result = RESULT_OK;
			}else{
				// database has not been modified
				result = RESULT_OK_NOTHING_TO_DO;
			}
		    
		} catch (Exception e) {
			// Every failure is reported through ACRA and returned as RESULT_ERROR.
			result = RESULT_ERROR;
			
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
			
			// what was opened before the failure is closed here
			if(dbxFile != null){
				dbxFile.close();
			}
			if(dbxFs != null){
				dbxFs.shutDown();
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if (callback != null)
		{
			callback.taskCompleted(this.getClass().toString(), result);
		}
	}
}
