/*
 * Restores the local database from a Dropbox file in the root of the linked account, named after
 * the database file plus .db, off the UI thread. onPreExecute reports the start to the callback.
 * doInBackground commits, waits for the first sync and copies the remote bytes over the local
 * database file. onPostExecute passes one of the three result strings to the callback.
 */
package ch.renvilia.readerplusmanager.tasks;

import android.os.AsyncTask;

import ch.renvilia.readerplusmanager.ReaderPlusManagerApplication;
import ch.renvilia.readerplusmanager.data.DatabaseHandler;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.ACRA;

public class RestoreDatabaseFromDropboxAsyncTask extends AsyncTask<String, String, String>{

	public static final String RESULT_OK = "OK";
	public static final String RESULT_ERROR = "ERROR";
	public static final String RESULT_FILE_NOT_FOUND = "FILE_NOT_FOUND";
	
	private SimpleStringTaskCallback callback;
	private ReaderPlusManagerApplication application;
	private Boolean forceRestore;
	
	public RestoreDatabaseFromDropboxAsyncTask(ReaderPlusManagerApplication app, Boolean force, SimpleStringTaskCallback statusCallback){
		application = app;
		forceRestore = force;
		callback = statusCallback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if(callback != null){
			// taskName is getClass().toString(), e.g. "class
			// ch.renvilia.readerplusmanager.tasks.RestoreDatabaseFromDropboxAsyncTask".
			callback.taskStarted(this.getClass().toString());
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result;
		
		FileOutputStream os = null;
		FileInputStream is = null;
		DbxFileSystem dbxFs = null;
		DbxFile dbxFile = null;
		try {
		    DbxAccountManager mDbxAcctMgr = application.getDbxAccountManager();
		    
		    DatabaseHandler db = new DatabaseHandler(application);		    
			db.Commit();
			
			File dbFile = application.getDatabasePath(DatabaseHandler.DATABASE_NAME);
			// The database file's name gets .db appended, so a file named events maps to
			// /events.db.
			String dropboxFilename = dbFile.getName() + ".db";
			   
			DbxPath path = new DbxPath(DbxPath.ROOT, dropboxFilename);
			
		    DbxFileStatus status;
			dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			dbxFs.awaitFirstSync();
			
			if(dbxFs.exists(path)){
				dbxFile = dbxFs.open(path);
				
				status = dbxFile.getSyncStatus();
				
				// The copy runs when the open version is not the latest or a restore is forced.
				// Both sides of the non-short-circuit | are evaluated, and a null forceRestore
				// throws on unboxing and ends as RESULT_ERROR.
				if(!status.isLatest | forceRestore){
					dbxFile.update();
					
					// 1. create a new file output stream using the path to your database
					os = new FileOutputStream(dbFile);
					
					// 2. create an input stream using the file from DropBox
					is = dbxFile.getReadStream();
					
					// 3. copy the content of the dropbox input stream to the new file output stream
					byte[] buff = new byte[1024];
					int read = 0;
					
					// read returns -1 at end of stream; a 2500-byte file is copied as 1024, 1024
					// and 452 bytes.
					while((read = is.read(buff)) != -1){
						os.write(buff,0,read);
					}
					
					// 4. close the output stream; the Dropbox file is closed below
					os.close();
					
				    // The copied and unchanged branches both return RESULT_OK, so the caller
				    // cannot tell them apart.
				    result = RESULT_OK;
				}else{
					// database local version is the same as on dropbox
					result = RESULT_OK;
				}				
			}else{
				// database on dropbox does not exist, 
				result = RESULT_FILE_NOT_FOUND;
			}
		} catch (Exception e) {
			// Any exception from the steps above yields RESULT_ERROR after a stack trace and an
			// ACRA report.
			result = RESULT_ERROR;
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
			
		} finally {
			// os is also closed on the success path, where a second close has no effect; close
			// errors are ignored so cleanup continues.
			if(os != null){
				try {
					os.close();
				} catch (IOException e) { }
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) { }
			}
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
		
		if (callback != null) {
			callback.taskCompleted(this.getClass().toString(), result);
		}
	}

}
