/*
 * Runs as a foreground Android service that owns one serial-port connection to a reader and stands
 * between a SerialPortHandler and a single client callback. Clients bind to get the instance, call
 * connect, then start read or write operations; each operation sets state first so the
 * notification and dialog text match it. Handler results arrive through the listener built in
 * initSerialPortHandler, which saves events and transponders to the database, updates the
 * connected reader, resets state and then forwards to the callback. onStartCommand must run first,
 * because it builds the notification that progressUpdate and resetState update.
 */
package ch.renvilia.readerplusmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.data.Event;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.data.Transponder;
import ch.renvilia.readerplusmanager.data.TransponderReader;
import ch.renvilia.readerplusmanager.ui.ReaderPlusManagerFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SerialPortService extends Service
{	
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The same id goes to startForeground and every notify call, so each update replaces the
	 * foreground notification instead of adding another.
	 */
	private int notificationId = 1;
	public static final String STOP_SERVICE_ACTION = "ch.renvilia.readerplusmanager.SerialPortService.STOP";
	
	private final IBinder mBinder = new SerialPortServiceBinder();
	
	/**
	 * Single client receiver; setCallback replaces it, and every forward checks for null so the
	 * service also works with no client.
	 */
	private SerialPortServiceCallback callback;	
	private SerialPortHandler serialPortHandler;
	private NotificationManager notificationManager;
	
	/**
	 * resetState moves this back to CONNECTED or DISCONNECTED after each operation.
	 */
	private SerialPortServiceState state = SerialPortServiceState.DISCONNECTED;
	
	private Reader connectedReader;
	private ReaderInfo connectedReaderInfo;	
	
	/**
	 * Last percentage shown, 0 to 100; progressUpdate compares against it to skip repeats.
	 */
	private int currentProgress;
	
	private DatabaseHandler db;
			
	@Override 
	public IBinder onBind(Intent intent)
	{			
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// With START_STICKY the system may restart the service with a null intent, so the intent
		// and its action are checked before comparing.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(STOP_SERVICE_ACTION))
			stopService();
		else
		{
			initService();
			
			// Makes this a foreground service shown by the ongoing notification.
			startForeground(notificationId, notificationBuilder.build());
		}
		
		return START_STICKY;
	}	
	
	public class SerialPortServiceBinder extends Binder 
	{
		public SerialPortService getService() 
		{ 
			return SerialPortService.this; 
		}
	}
	
	public void onDestroy()
	{
		// Releases the connection and database whenever the service is destroyed; after
		// stopService the handler is already null, so the disconnect is skipped.
		if (serialPortHandler != null && serialPortHandler.isConnected())
			serialPortHandler.disconnect();
		
		serialPortHandler = null;
		
		if (db != null)
			db.close();
	}
	
	public void initService()
	{
		// A repeated start keeps the handler it has, so none is left unclosed.
		if (db == null)
			db = new DatabaseHandler(getBaseContext());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(getBaseContext(), ReaderPlusManagerFragmentActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
		
		notificationBuilder = new NotificationCompat.Builder(this)
			.setContentTitle(getString(R.string.title_serialportservice_text))
			.setSmallIcon(R.drawable.icon)
			.setOngoing(true)
			.setContentIntent(contentIntent);
	}
	
	public void stopService()
	{
		if (serialPortHandler != null && serialPortHandler.isConnected())
			serialPortHandler.disconnect();
		
		serialPortHandler = null;
		
		if (db != null)
			db.close();
		
		// true removes the notification along with foreground status; stopSelf then ends the
		// service.
		stopForeground(true);
		stopSelf();
	}
	
	public int getCurrentProgress()
	{
		return currentProgress;
	}
	
	public void setCallback(SerialPortServiceCallback caller) 
	{
		callback = caller;
	}
	
	public SerialPortServiceState getState()
	{
		return state;
	}
	
	public String getStateProgressText()
	{
		String strProgressText = null;
		
		// DISCONNECTED, CONNECTED and READ_TRANSPONDER have no case, so the text stays null for
		// them.
		switch (state)
		{
		case GET_EVENTS:
			strProgressText = getString(R.string.dialog_pleasewait_loadingevents);
			break;
		
		case UPDATE_EVENTS:
			strProgressText = getString(R.string.dialog_pleasewait_updatingevents);
			break;
			
		case SAVE_EVENTS:
			strProgressText = getString(R.string.dialog_pleasewait_saving_events_to_database);
			break;
			
		case GET_TRANSPONDERS:
			strProgressText = getString(R.string.dialog_pleasewait_loadingsettings);
	        break;
	            
		case SET_TRANSPONDERS:
			strProgressText = getString(R.string.dialog_pleasewait_savesettings);
			break;
			
		case SAVE_TRANSPONDERS:
			strProgressText = getString(R.string.dialog_pleasewait_savesettingstodatabase);
			break;
			
		case TEST_PROGRESS:
			strProgressText = getString(R.string.dialog_pleasewait_test_progress);
			break;
		}
	
		return strProgressText;
	}
	
	public void resetState()
	{
		currentProgress = 0;
		
		// The state falls back according to the live handler, not to the state held before the
		// operation.
		if (serialPortHandler != null && serialPortHandler.isConnected())
			state = SerialPortServiceState.CONNECTED;
		else
			state = SerialPortServiceState.DISCONNECTED;
		
		// A max of 0 hides the progress bar, and the null text clears the operation label.
		notificationBuilder.setProgress(0, 0, false);
		notificationBuilder.setContentText(null);
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
	
	public void startTestProgressCallback()	
	{
		state = SerialPortServiceState.TEST_PROGRESS;
		
		if (serialPortHandler == null)
			initSerialPortHandler();
			
		// The handler call runs on a new thread so the caller is not held; completion comes back
		// through testProgressCompleted.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				serialPortHandler.startTestProgressCallback();
			}
		}).start();
	}
	
	public void progressUpdate(int progress)
	{
		// Equal values are dropped, so 33, 33, 66 rebuilds the notification and calls the client
		// twice, not three times.
		if (currentProgress != progress)
		{
			currentProgress = progress;
			notificationBuilder.setProgress(100, progress, false);
			notificationBuilder.setContentText(getStateProgressText());
			
			notificationManager.notify(notificationId, notificationBuilder.build()); 
			
			if (callback != null)
				callback.progressUpdate(progress);
		}
	}
	
	public boolean isConnected()
	{
		return (serialPortHandler != null) ? serialPortHandler.isConnected() : false;
	}
	
	public void connect()
	{
		// Each connect creates a new handler with a fresh listener, replacing any earlier one; the
		// outcome arrives through that listener.
		initSerialPortHandler();
		serialPortHandler.connect();					
	}
	
	public void disconnect()
	{
		// Needs a handler from connect; the stopService call afterwards also ends the service
		// itself.
		state = SerialPortServiceState.DISCONNECTED;
		serialPortHandler.disconnect();
		serialPortHandler = null;	
		
		stopService();
	}
	
	public void getEvents(int indexStart, int maxEvents, Reader reader)
	{
		// State is set before delegating so getStateProgressText gives this operation's text while
		// the handler reports progress.
		state = SerialPortServiceState.GET_EVENTS;
		serialPortHandler.getEvents(indexStart, maxEvents, reader);
	}
	
	public void updateEvents(Reader reader)
	{
		state = SerialPortServiceState.UPDATE_EVENTS;
		serialPortHandler.updateEvents(reader);
	}
	
	public void getTransponders(Reader reader)
	{
		state = SerialPortServiceState.GET_TRANSPONDERS;
		serialPortHandler.getTransponders(reader);
	}
	
	public void setTransponders(Reader reader, List<Transponder> transponders)
	{
		state = SerialPortServiceState.SET_TRANSPONDERS;
		serialPortHandler.setTransponders(reader, transponders);
	}
	
	public ReaderParameters getReaderParameters() throws Exception
	{		
		return serialPortHandler.getReaderParameters();
	}			
	
	public void setReaderParameters(ReaderParameters readerParameters) throws Exception
	{
		serialPortHandler.setReaderParameters(readerParameters);
	}
	
	public void startReadTransponder()
	{
		// READ_TRANSPONDER has no progress text; it lasts until stopReadTransponder resets the
		// state.
		state = SerialPortServiceState.READ_TRANSPONDER;
		serialPortHandler.startReadTransponder();
	}	
	
	public void stopReadTransponder()
	{
		serialPortHandler.stopReadTransponder();
		resetState();
	}
	
	public ReaderInfo getReaderInfo()
	{
		// Set by the listener on connect; disconnected does not clear it, so it keeps the last
		// reader's info.
		return connectedReaderInfo;
	}	
	
	public void setReaderClock(Calendar currentClock) throws Exception
	{
		serialPortHandler.setReaderClock(currentClock);		
	}
	
	public void setReaderSerial(String readerSerial) throws Exception
	{
		serialPortHandler.setReaderSerial(readerSerial);
	}
	
	public Reader getConnectedReader()
	{
		return connectedReader;
	}
	
	public void setConnectedReader(Reader connectedReader)
	{
		this.connectedReader = connectedReader;
	}
	
	/**
	 * Mirrors the reader's transponder list into the database for connectedReader and returns the
	 * stored transponders carrying the reader's time windows.
	 */
	private List<Transponder> UpdateTranspondersAndTimeWindows(List<Transponder> transponders)
	{
		Transponder currentTransponder;
		TransponderReader transponderReader;
		List<Transponder> listTransponders = new ArrayList<Transponder>();
		int intTransponderCounter = 0;
		
		// Every link of this reader is marked inactive first; the loop reactivates only listed
		// transponders, so ones the reader no longer holds end up inactive.
		db.setTransponderReadersInactive(connectedReader.getID());
		
		for (Transponder transponder : transponders)
		{										
			// Creates the row when the ID is unknown, so the returned object always has the
			// database ID used for the link below.
			currentTransponder = db.getOrAddTransponder(transponder.getTransponderID());
			currentTransponder.setTimeWindows(transponder.getTimeWindows());
			
			listTransponders.add(currentTransponder);
			
			transponderReader = db.getOrAddTransponderReader(currentTransponder.getID(), connectedReader.getID());
			transponderReader.setActive(1);			
			db.updateTransponderReader(transponderReader);
			
			for (TimeWindow timeWindow : currentTransponder.getTimeWindows())
			{
				timeWindow.setTransponderReaderId(transponderReader.getID());				
				// A window already stored is kept by addTimeWindow; it takes the reader's values under its id.
				timeWindow.setId(db.addTimeWindow(timeWindow).getId());
				db.updateTimeWindow(timeWindow);
			}
			
			intTransponderCounter++;
									
			// Progress is only reported with a client present; 3 transponders give 33, 66 and 100.
			if (callback != null)			
				progressUpdate(intTransponderCounter * 100 / transponders.size());
		}		
		
		// Also reaches 100 for an empty list, where the loop never runs and no division by the
		// size happens.
		if (callback != null)
			progressUpdate(100);
		
		return listTransponders;
	}
	
	private void initSerialPortHandler()
	{	
		serialPortHandler = new SerialPortHandler(this);
		serialPortHandler.setHandlerListener(new SerialPortListener()
		{
			@Override
			public void connected(int adapterDeviceID, ReaderInfo readerInfo)
			{
				state = SerialPortServiceState.CONNECTED;				
				connectedReaderInfo = readerInfo;												
				
				// When no stored reader has this serial, connectedReader keeps whatever it held
				// before.
				Reader reader = db.getReader(readerInfo.getReaderSerial());
				
				if (reader != null)
					connectedReader = reader;
												
				if (callback != null)
					callback.connected(adapterDeviceID, readerInfo);
			}
			
			@Override
			public void disconnected() 
			{
				state = SerialPortServiceState.DISCONNECTED;
				connectedReader = null;
				
				if (callback != null)
					callback.disconnected();
			}
			
			@Override
			public void progressUpdate(int progress)
			{			
				SerialPortService.this.progressUpdate(progress);
			}

			@Override
			public void getEventsCompleted(List<Event> events, int lastImportedEventPosition, long lastImportedEventTimestamp, int lastEventPosition)
			{
				// The new state changes the progress text, which is pushed to the client's dialog
				// before saving begins.
				state = SerialPortServiceState.SAVE_EVENTS;	
				
				if (callback != null)				
					callback.setProgressDialogMessage(getStateProgressText());															

				for (int iEvent = 0; iEvent < events.size(); iEvent++) 
				{
					Event e = events.get(iEvent);
					
					db.addEvent(e);										
					
					// Percent before the current event is counted: 4 events give 0, 25, 50, 75, so
					// 100 is never sent and resetState then clears the bar.
					int intProgress = (iEvent * 100 / events.size());
					
					progressUpdate(intProgress);					
				}										

				// The imported position and timestamp go onto the reader and are persisted by
				// updateReader.
				connectedReaderInfo.setReaderLastEventPosition(lastImportedEventPosition);
				
				connectedReader.setLastImportedEventPosition(lastImportedEventPosition);
				connectedReader.setLastImportedEventTimestamp(lastImportedEventTimestamp);
				db.updateReader(connectedReader);
								
				// Reset comes before the callback so the client already sees CONNECTED or
				// DISCONNECTED when notified.
				resetState();
								
				if (callback != null)
					callback.getEventsCompleted(events, lastImportedEventPosition, lastImportedEventTimestamp, lastEventPosition);
			}
			
			@Override
			public void getTranspondersCompleted(List<Transponder> transponders) 
			{
				state = SerialPortServiceState.SAVE_TRANSPONDERS;															
				
				if (callback != null)				
					callback.setProgressDialogMessage(getStateProgressText());
				
				// The returned database-backed list is not used; the client receives the list
				// exactly as the reader reported it.
				UpdateTranspondersAndTimeWindows(transponders);
				
				db.updateReader(connectedReader);	
				
				connectedReaderInfo.setReaderTransponderCount(transponders.size());
				
				resetState();
								
				if (callback != null)
					callback.getTranspondersCompleted(transponders);
			}

			@Override
			public void receiveMessage(String textMessage) 
			{								
				if (callback != null)
					callback.receiveMessage(textMessage);
			}

			@Override
			public void setTranspondersCompleted(List<Transponder> transponders)
			{
				connectedReaderInfo.setReaderTransponderCount(transponders.size());
				
				resetState();
								
				if (callback != null)
					callback.setTranspondersCompleted(transponders);
			}
			
			@Override
			public void readTransponder(String transponderId)
			{				
				if (callback != null)
					callback.readTransponder(transponderId);
			}
			
			@Override
			public void aborted()
			{
				// Aborts, errors and test completion all return the service to its idle state
				// before the client is told.
				resetState();
				
				if (callback != null)
					callback.aborted();
			}
			
			@Override
			public void exceptionOccured(Exception ex)
			{
				resetState();

				if (callback != null)
					callback.exceptionOccured(ex);
			}
			
			@Override
			public void testProgressCompleted()
			{
				resetState();
				
				if (callback != null)
					callback.testProgressCompleted();
			}
		});
	}		
}
