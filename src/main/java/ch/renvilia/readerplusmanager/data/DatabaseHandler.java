/*
 * Keeps, in one SQLite database, the events imported from readers, the readers, the transponders,
 * the links between a transponder and a reader, and up to four weekly time windows per link. Most
 * methods open the database through the helper, run one query or change and close it again; the
 * two event methods that return a cursor leave it open for the caller. Links hold a transponder
 * row id and a reader id, and window rows hold a link id, so rows are built in that order:
 * transponder, then link, then windows. The add methods first look up an existing row by its
 * natural key and return that row instead of inserting a second one.
 */
package ch.renvilia.readerplusmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.renvilia.readerplusmanager.StaticFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Android calls onCreate the first time the database is opened and onUpgrade when the stored
 * version is lower than DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteOpenHelper{
	
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 5;
 
	// Database Name
	public static final String DATABASE_NAME = "ReaderPlusManager";
 
	// tables names
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_TRANSPONDERS = "transponders";
    private static final String TABLE_READERS= "readers";
    private static final String TABLE_TRANSPONDERREADER = "transponderreader";
    private static final String TABLE_TIMEWINDOWS = "timewindows";
    
    // Events Table Columns names
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TRANSPONDER = "transponder";
    private static final String KEY_EVENT1 = "event1";
    private static final String KEY_EVENT2 = "event2";
    /**
     * Name of the unique index that onCreate builds on the timestamp and readerid columns of the
     * events table.
     */
    private static final String KEY_INDEX_TRANSPONDER_READERID = "index_transponder_readerid";
    
    
    // Transponders Table Columns names
    private static final String KEY_TRANSPONDERID = "transponderid";
    
    // commun Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_NAME = "name";
    /**
     * Shared by the events and transponderreader tables; in both it holds the readers table's id.
     */
    private static final String KEY_READERID = "readerid";
    
    // Reader Columns names
    private static final String KEY_LASTIMPORTEDEVENTPOSITION = "lastimportedeventposition";
    /**
     * Stored and read back as a long, like event timestamps, even though the column is declared
     * DATE.
     */
    private static final String KEY_LASTIMPORTEDEVENTTIMESTAMP = "lastimportedeventtimestamp";
    private static final String KEY_TRANSPONDERCOUNT = "transpondercount";
    
    // TransponderReader Columns names
    private static final String KEY_TRANSPONDERREADERID = "transponderreaderid";
    /**
     * 1 marks a link as active. getActiveTransponderReaders matches only 1, and
     * setTransponderReadersInactive writes 0.
     */
    private static final String KEY_ACTIVE = "active";
    
    // TimeWindows Columns names
    private static final String KEY_FROMHOUR = "fromhour";
    private static final String KEY_FROMMINUTE = "fromminute";
    private static final String KEY_TOHOUR = "tohour";
    private static final String KEY_TOMINUTE = "tominute";
    /**
     * The seven day columns hold integers, and getTimeWindow turns any value above 0 into true.
     */
    private static final String KEY_MONDAY = "monday";
    private static final String KEY_TUESDAY = "tuesday";
    private static final String KEY_WEDNESDAY = "wednesday";
    private static final String KEY_THURSDAY = "thursday";
    private static final String KEY_FRIDAY = "friday";
    private static final String KEY_SATURDAY = "saturday";
    private static final String KEY_SUNDAY = "sunday";
    /**
     * Position of a window within its link, 0 to 3, as set by addTransponder. Together with the
     * link id it identifies a window in addTimeWindow and getTimeWindow.
     */
    private static final String KEY_TIMEWINDOWINDEX = "timewindowindex";
    
	public DatabaseHandler(Context context) {
		// Only records the name and version; the file is opened or created on the first
		// getWritableDatabase or getReadableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
		{
		// Timestamps are milliseconds since the epoch. SQLite gives a DATE column numeric
		// affinity, so these longs stay integers and the range filters in getEvents compare them
		// as numbers.
		String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + "(" 
				+ KEY_ID + " INTEGER PRIMARY KEY," 
				+ KEY_TIMESTAMP + " DATE," 
				+ KEY_TRANSPONDER + " TEXT," 
				+ KEY_EVENT1 + " INTEGER," 
				+ KEY_EVENT2 + " INTEGER," 
				+ KEY_READERID + " INTEGER" + ")";
		db.execSQL(CREATE_EVENTS_TABLE);
		
		// Because of this index, two events from the same reader with the same millisecond clash.
		// addEvent inserts with CONFLICT_IGNORE, so importing the same events again adds no rows.
		String CREATE_INDEX_TRANSPONDER_READERID="CREATE UNIQUE INDEX " + KEY_INDEX_TRANSPONDER_READERID + " ON " + TABLE_EVENTS + " (" + KEY_TIMESTAMP + "," + KEY_READERID +")";
		db.execSQL(CREATE_INDEX_TRANSPONDER_READERID);
		
		String CREATE_TRANSPONDERS_TABLE = "CREATE TABLE " + TABLE_TRANSPONDERS + "(" 
				+ KEY_ID + " INTEGER PRIMARY KEY," 
				+ KEY_TRANSPONDERID + " TEXT,"
				+ KEY_NAME + " TEXT" + ")";
		db.execSQL(CREATE_TRANSPONDERS_TABLE);
		
		String CREATE_READERS_TABLE = "CREATE TABLE " + TABLE_READERS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," 
				+ KEY_SERIAL + " TEXT," 
				+ KEY_NAME + " TEXT," 
				+ KEY_LASTIMPORTEDEVENTPOSITION + " INTEGER,"
				+ KEY_LASTIMPORTEDEVENTTIMESTAMP + " DATE," 
				+ KEY_TRANSPONDERCOUNT + " INTEGER" + ")";
		db.execSQL(CREATE_READERS_TABLE);
		
		// Transponder to reader mapping table
		String CREATE_TRANSPONDERREADER_TABLE = "CREATE TABLE " + TABLE_TRANSPONDERREADER + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," 
				+ KEY_TRANSPONDERID + " TEXT," 
				+ KEY_READERID + " INTEGER," 
				+ KEY_ACTIVE + " INTEGER" + ")";
		// In this table transponderid holds the transponders table's integer id, not its text tag.
		// The column is declared TEXT, so SQLite stores those integers as text.
		db.execSQL(CREATE_TRANSPONDERREADER_TABLE);
		
		// Each window row points at a transponderreader row through transponderreaderid, not at a
		// transponder or reader directly.
		String CREATE_TIMEWINDOWS_TABLE = "CREATE TABLE " + TABLE_TIMEWINDOWS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," 
				+ KEY_TRANSPONDERREADERID + " INTEGER," 
				+ KEY_FROMHOUR + " INTEGER," 
				+ KEY_FROMMINUTE + " INTEGER," 
				+ KEY_TOHOUR + " INTEGER," 
				+ KEY_TOMINUTE + " INTEGER,"
				+ KEY_MONDAY + " INTEGER,"
				+ KEY_TUESDAY + " INTEGER,"
				+ KEY_WEDNESDAY + " INTEGER,"
				+ KEY_THURSDAY + " INTEGER,"
				+ KEY_FRIDAY + " INTEGER,"
				+ KEY_SATURDAY + " INTEGER,"
				+ KEY_SUNDAY + " INTEGER,"
				+ KEY_TIMEWINDOWINDEX + " INTEGER"+ ")";
		db.execSQL(CREATE_TIMEWINDOWS_TABLE);
		}
	
	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from 4 to 5 changes anything. Any other pair of versions leaves the schema
		// as it is.
		if (oldVersion == 4 && newVersion == 5) {
			// Both ALTER statements append a column without a default, so rows that already exist
			// get NULL in the new column.
			String UpdateTimeWindowsTable = "ALTER TABLE " + TABLE_TIMEWINDOWS + " ADD " 
				+ KEY_TIMEWINDOWINDEX + " INTEGER";
			db.execSQL(UpdateTimeWindowsTable);
			
			String UpdateTransponderReaderTable = "ALTER TABLE " + TABLE_TRANSPONDERREADER + " ADD " 
				+ KEY_ACTIVE + " INTEGER";
			db.execSQL(UpdateTransponderReaderTable);
		}
	}
	
	public void Commit()
	{
	SQLiteDatabase db = this.getWritableDatabase();
	// A FULL checkpoint copies the write-ahead log back into the main database file, so that file
	// alone holds all committed data. The statement runs when the cursor is first moved.
	Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL);", null);
	cursor.moveToFirst();
	cursor.close();
	db.close();
	}
	
	// Adding new event
	public void addEvent(Event event) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// A row with the same timestamp and reader as a stored one is dropped without error
		// because of the unique index and CONFLICT_IGNORE.
		ContentValues values = new ContentValues();
		values.put(KEY_TIMESTAMP, event.getTimestamp());
		values.put(KEY_TRANSPONDER, event.getTransponder());
		// Event types are stored as enum ordinals, and getEventFromCursor indexes values() with
		// them. Reordering or inserting constants in Event1 or Event2 changes the meaning of rows
		// already stored.
		values.put(KEY_EVENT1, event.getEvent1().ordinal());
		values.put(KEY_EVENT2, event.getEvent2().ordinal());
		values.put(KEY_READERID, event.getReaderID());
		// Inserting Row
		db.insertWithOnConflict(TABLE_EVENTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
	}
	
	 /**
	  * Returns null when no event has this id.
	  */
	 public Event getEvent(int id) {
	 		SQLiteDatabase db = this.getReadableDatabase();
	 		Cursor cursor = db.query(TABLE_EVENTS, new String[] { 
					KEY_ID, KEY_TIMESTAMP, KEY_TRANSPONDER, KEY_EVENT1, KEY_EVENT2, KEY_READERID}, 
					KEY_ID + "=?",	new String[] { String.valueOf(id) }, null, null, null, null);
	         
	 		Event event =null;
	 		if (cursor != null && cursor.moveToFirst()){
	 			event = getEventFromCursor(cursor);
	 			cursor.close();
	 			db.close();
	 	        
	 		}
	 		else if (cursor != null)
	 			cursor.close();
	        
	        return event;
	 	}
	 
	 /**
	  * The two filters match the unique index, so at most one row can be found; returns null if
	  * there is none.
	  */
	 public Event getEvent(long timestamp, int readerID) {
	 		SQLiteDatabase db = this.getReadableDatabase();
	 		Cursor cursor = db.query(TABLE_EVENTS, new String[] { 
					KEY_ID, KEY_TIMESTAMP, KEY_TRANSPONDER, KEY_EVENT1, KEY_EVENT2, KEY_READERID}, 
					KEY_TIMESTAMP + "=? AND " + KEY_READERID + "=?",	new String[] { String.valueOf(timestamp), String.valueOf(readerID) }, null, null, null, null);
	         
	 		Event event =null;
	 		if (cursor != null && cursor.moveToFirst()){
	 			event = getEventFromCursor(cursor);
	 			cursor.close();
	 			db.close();
	 	        
	 		}
	 		else if (cursor != null)
	 			cursor.close();
	        
	        return event;
	 	}
	 
	 /**
	  * Column indexes follow the projection order id, timestamp, transponder, event1, event2,
	  * readerid. A stored ordinal outside the enum's range makes values() throw
	  * ArrayIndexOutOfBoundsException.
	  */
	 private Event getEventFromCursor(Cursor cursor)
	 {
		 return new Event(
					Integer.parseInt(cursor.getString(0)),
					cursor.getLong(1), 
					cursor.getString(2),
					Event1.values()[cursor.getInt(3)],
					Event2.values()[cursor.getInt(4)],
					cursor.getInt(5));
	 }
	
	// Getting all events of a day
	public List<Event> getEvents(int year, int monthOfYear, int dayOfMonth){
		// Calendar uses the default time zone, so the day's bounds are local midnights.
		// monthOfYear is zero-based, as in Calendar, so 0 is January.
		Calendar c = Calendar.getInstance();	
		c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		// set(year, month, day, h, m, s) leaves the milliseconds of the current time in place, so
		// they are cleared to start exactly at midnight.
		c.set(Calendar.MILLISECOND, 0);
        long timestampFrom = c.getTimeInMillis();
        
        // Adding one calendar day instead of 86,400,000 ms keeps the end at the next local
        // midnight even on a day of 23 or 25 hours at a daylight-saving change.
        c.add(Calendar.DATE, 1);
        long timestampTo = c.getTimeInMillis();
		
        // The range is half-open, from inclusive and to exclusive, so an event exactly at the next
        // midnight belongs to the next day.
        String selectQuery = "SELECT  * FROM " + TABLE_EVENTS + " WHERE " + KEY_TIMESTAMP + " >= " + timestampFrom + " AND " + KEY_TIMESTAMP + " < " + timestampTo + " ORDER BY " + KEY_TIMESTAMP;

 		SQLiteDatabase db = this.getWritableDatabase();
 		Cursor cursor = db.rawQuery(selectQuery, null);
 		// SELECT * returns the table columns in creation order, which is the order
 		// getEventsFromCursor reads them.
 		List<Event> eventList = getEventsFromCursor(cursor);
 		cursor.close();
 		db.close();
 		return eventList;
 	}
	
   // Getting all events of a day for a reader ( cursor implementation )
   public Cursor getEvents(int year, int monthOfYear, int dayOfMonth, Reader reader) {
		Calendar c = Calendar.getInstance();	
		c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
        long timestampFrom = c.getTimeInMillis();
        
        c.add(Calendar.DATE, 1);
        long timestampTo = c.getTimeInMillis();
		
        // rowid is aliased as _id, the column name Android's CursorAdapter requires; since id is
        // the INTEGER PRIMARY KEY, rowid equals id. All table columns follow, so their indexes in
        // this cursor are shifted by one.
        String selectQuery = "SELECT rowid _id,* FROM " + TABLE_EVENTS + " WHERE " + KEY_TIMESTAMP + " >= " + timestampFrom + " AND " + KEY_TIMESTAMP + " < " + timestampTo + " AND " + KEY_READERID + " = " + reader.getID() + " ORDER BY " + KEY_TIMESTAMP;

 		SQLiteDatabase db = this.getWritableDatabase();
 		Cursor cursor = db.rawQuery(selectQuery, null);
 
 		// The database stays open while the cursor is in use; the caller closes the cursor.
 		return cursor;
 	}
   
   /**
    * Results are ordered newest first, at most limit of them. As with the reader variant, the
    * caller must close the returned cursor.
    */
   public Cursor getEventsByTransponderId(String transponderid, int limit){		
         // Both values are bound as parameters. With limit 20, the 20 events with the latest
         // timestamps are returned.
         String selectQuery = "SELECT rowid _id,* FROM " + TABLE_EVENTS + " WHERE " + KEY_TRANSPONDER + " =? ORDER BY " + KEY_TIMESTAMP + " DESC LIMIT ?";

  		SQLiteDatabase db = this.getWritableDatabase();
  		Cursor cursor = db.rawQuery(selectQuery, new String[] {transponderid, String.valueOf(limit)});
  
  		return cursor;
  	}
	
	/**
	 * An empty cursor yields an empty list, not null. Columns are read by position 0 to 5, as in
	 * getEventFromCursor.
	 */
	private List<Event> getEventsFromCursor(Cursor cursor)
	{
		List<Event> eventList = new ArrayList<Event>();
 		// looping through all rows and adding to list
 		if (cursor.moveToFirst()) {
 			do {
 				Event event = new Event(
 						Integer.parseInt(cursor.getString(0)),
 						cursor.getLong(1), 
 						cursor.getString(2),
 						Event1.values()[cursor.getInt(3)],
 						Event2.values()[cursor.getInt(4)],
 						cursor.getInt(5));
 				// Adding event to list
 				eventList.add(event);
 			} while (cursor.moveToNext());
 		}
 		return eventList;
	}
	
	// Deleting events
	public int deleteEvents(int readerID) {
		// Removes every event of the reader and returns how many rows went.
		SQLiteDatabase db = this.getReadableDatabase();
		int rows = db.delete(TABLE_EVENTS, KEY_READERID + "=?",	new String[] { String.valueOf(readerID) });
		db.close();
		return rows;
	}
	
	/**
	 * Removes only the reader's events strictly before the calendar's instant; an event at exactly
	 * that millisecond is kept.
	 */
	public int deleteEvents(int readerID, Calendar calendar) {
		SQLiteDatabase db = this.getReadableDatabase();
		long timestamp = calendar.getTimeInMillis();
		int rows = db.delete(TABLE_EVENTS, KEY_READERID + " =? AND " + KEY_TIMESTAMP + " <?",	new String[] { String.valueOf(readerID), String.valueOf(timestamp) });
		db.close();
		return rows;
	}

	/**
	 * The lookup is by the text tag. If a transponder with that tag exists it is returned as
	 * stored, and the name passed in is not written. Otherwise the row is inserted and read back
	 * so the result carries the id SQLite generated.
	 */
	public Transponder addTransponder(Transponder transponder)
	{
		Transponder existingTransponder = this.getTransponder(transponder.getTransponderID());
		if (existingTransponder == null)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_TRANSPONDERID, transponder.getTransponderID());
			values.put(KEY_NAME, transponder.getName());
			// Inserting Row
			db.insert(TABLE_TRANSPONDERS, null, values);
			db.close();
			existingTransponder = this.getTransponder(transponder.getTransponderID()); // get new transponder with generated id
		}
		
		return existingTransponder;
	}
	
	/**
	 * Creates or finds the transponder, then for each reader creates or finds its link and stores
	 * the four windows at indexes 0 to 3. The same four TimeWindow objects are reused for every
	 * reader, with the link id set anew each pass. With no readers only the transponder row is
	 * created. A window whose link and index already exist keeps its stored values.
	 */
	public void addTransponder(String transponderId, String name, TimeWindow timeWindow1, TimeWindow timeWindow2, TimeWindow timeWindow3, TimeWindow timeWindow4)
	{
		Transponder transponder = new Transponder(transponderId, name);
		transponder = addTransponder(transponder);
		for (Reader reader : getReaders() )
		{
			TransponderReader transponderReader = new TransponderReader();
			transponderReader.setReaderId(reader.getID());
			transponderReader.setTransponderId(transponder.getID());
			transponderReader = addTransponderReader(transponderReader);
			
			timeWindow1.setTransponderReaderId(transponderReader.getID());
			timeWindow1.setIndex(0);
			timeWindow2.setTransponderReaderId(transponderReader.getID());
			timeWindow2.setIndex(1);
			timeWindow3.setTransponderReaderId(transponderReader.getID());
			timeWindow3.setIndex(2);
			timeWindow4.setTransponderReaderId(transponderReader.getID());
			timeWindow4.setIndex(3);
			
			addTimeWindow(timeWindow1);
			addTimeWindow(timeWindow2);
			addTimeWindow(timeWindow3);
			addTimeWindow(timeWindow4);
		}
	}
	
	 /**
	  * Looks up by row id, then loads the windows of this transponder for the given reader.
	  * getOrAddTimeWindows creates the link and default windows when none exist, so this read can
	  * write rows. Returns null when the id is unknown.
	  */
	 public Transponder getTransponder(int id, int readerId) {
	 		SQLiteDatabase db = this.getReadableDatabase();
	 		Cursor cursor = db.query(TABLE_TRANSPONDERS, new String[] { 
					KEY_ID, KEY_TRANSPONDERID, KEY_NAME}, 
					KEY_ID + "=?",	new String[] { String.valueOf(id) }, null, null, null, null);
	         
	 		Transponder transponder = null;
	 		if (cursor == null)
	 		{
	 			transponder = null;
	 		}
	 		else if (!cursor.moveToFirst()){
	 		  transponder = null;
	 		  cursor.close();
	 		}
	 		else
	 	    {
		        transponder = new Transponder(
		        Integer.parseInt(cursor.getString(0)),
				cursor.getString(1),
				cursor.getString(2));
		        List<TimeWindow> timewindows = getOrAddTimeWindows(readerId, id);
		        transponder.setTimeWindows(timewindows);
		        cursor.close();
		        db.close();
	 	    }
	        
	        return transponder;
	 	}
	 
	 /**
	  * A missing transponder is created with an empty name and read back, so the result has a
	  * generated id.
	  */
	 public Transponder getOrAddTransponder(String transponderid)
	 {
		Transponder transponder = this.getTransponder(transponderid);
		if (transponder == null)
			{
			transponder = new Transponder(transponderid, "");
			this.addTransponder(transponder);
			transponder = this.getTransponder(transponderid);
			}
		return transponder;
	 }
	 
	 /**
	  * Matches the text tag; if several rows share it, the first row returned is used. Returns
	  * null when none match.
	  */
	 public Transponder getTransponder(String transponderid) {
	 		SQLiteDatabase db = this.getReadableDatabase();
	 		Cursor cursor = db.query(TABLE_TRANSPONDERS, new String[] { 
					KEY_ID, KEY_TRANSPONDERID, KEY_NAME}, 
					KEY_TRANSPONDERID + "=?",	new String[] { transponderid }, null, null, null, null);
	         
	 		Transponder transponder = null;
	 		if (cursor != null && cursor.moveToFirst()){
		        transponder = new Transponder(
		        Integer.parseInt(cursor.getString(0)),
				cursor.getString(1),
				cursor.getString(2));
		        cursor.close();
		        db.close();
	 	    }
	 	    else if (cursor != null)
	 	    	cursor.close();
	        
	        return transponder;
	 	}
	
	// Getting all transponders
	public List<Transponder> getTransponders(Reader reader){
		List<Transponder> transponderList = new ArrayList<Transponder>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Select All Query
		
		Cursor cursor = db.query(TABLE_TRANSPONDERS, new String[] {KEY_ID, KEY_TRANSPONDERID, KEY_NAME}
        ,null, null, null, null, null, null);

		
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Transponder transponder = new Transponder(
						Integer.parseInt(cursor.getString(0)),
						cursor.getString(1), 
						cursor.getString(2));
				if (reader != null)
					{
						transponder.setTimeWindows(getOrAddTimeWindows(reader.getID(), transponder.getID()));
					}
				// Adding transponder to list
				transponderList.add(transponder);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return transponderList;
	}
	
	/**
	 * Deletes only the transponders row; links and windows that refer to its id are not touched
	 * here.
	 */
	public void deleteTransponder(int transponderid) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(TABLE_TRANSPONDERS, KEY_ID + "=?",	new String[] { String.valueOf(transponderid) });
		db.close();
	}
 
	/**
	 * Updates by row id and returns the number of rows changed, 0 when the id is unknown.
	 */
	public int updateTransponder(Transponder transponder) {
		SQLiteDatabase db = this.getReadableDatabase();
 
        ContentValues args = new ContentValues();
        args.put(KEY_TRANSPONDERID, transponder.getTransponderID());
        args.put(KEY_NAME, transponder.getName());
        
        int rows = db.update(TABLE_TRANSPONDERS, args, KEY_ID + "=?", new String[]{String.valueOf(transponder.getID())});
        db.close();
        return rows;
	}
	
	/**
	 * A reader whose serial is already stored is left as it is. No value is returned, so
	 * getReader(serial) is needed to learn the generated id.
	 */
	public void addReader(Reader reader)
	{
		Reader existingReader = this.getReader(reader.getSerial());
		if (existingReader == null)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_SERIAL, reader.getSerial());
			values.put(KEY_NAME, reader.getName());
			values.put(KEY_LASTIMPORTEDEVENTPOSITION, reader.getLastImportedEventPosition());
			values.put(KEY_LASTIMPORTEDEVENTTIMESTAMP, reader.getLastImportedEventTimestamp());
			values.put(KEY_TRANSPONDERCOUNT, reader.getTransponderCount());
			
			// Inserting Row
			db.insert(TABLE_READERS, null, values);
			db.close();
		}
	}
	
	/**
	 * Finds the row by id and overwrites all stored columns, serial included.
	 */
	public void updateReader(Reader reader)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_SERIAL, reader.getSerial());
		values.put(KEY_NAME, reader.getName());
		values.put(KEY_LASTIMPORTEDEVENTPOSITION, reader.getLastImportedEventPosition());
		values.put(KEY_LASTIMPORTEDEVENTTIMESTAMP, reader.getLastImportedEventTimestamp());
		values.put(KEY_TRANSPONDERCOUNT, reader.getTransponderCount());
		// Updating Row
		db.update(TABLE_READERS, values, KEY_ID + "=?", new String[] {String.valueOf(reader.getID())});
		db.close();
	}
	
	/**
	 * Columns are read in projection order; the last-imported timestamp is read as a long. Returns
	 * null when the serial is unknown.
	 */
	public Reader getReader(String serial) {
		 	SQLiteDatabase db = this.getReadableDatabase();
		 	Cursor cursor = db.query(TABLE_READERS, new String[] { 
					KEY_ID, KEY_SERIAL, KEY_NAME, KEY_LASTIMPORTEDEVENTPOSITION,KEY_LASTIMPORTEDEVENTTIMESTAMP, KEY_TRANSPONDERCOUNT}, 
					KEY_SERIAL + "=?",	new String[] {serial}, null, null, null, null);
		         
		 	Reader reader = null;
		 	if (cursor != null && cursor.moveToFirst())
		 	{
		        reader = new Reader(
		        	Integer.parseInt(cursor.getString(0)),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getInt(3),
					cursor.getLong(4),
					cursor.getInt(5));
		        cursor.close();
		        db.close();
		 	}
		 	else if (cursor != null)
		 		cursor.close();
		 	
		 	return reader;
		 }
	
	// Getting all readers
	public List<Reader> getReaders(){
		// Returns an empty list when there are no readers.
		List<Reader> readerList = new ArrayList<Reader>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Select All Query
		
		Cursor cursor = db.query(TABLE_READERS, new String[] {KEY_ID, KEY_SERIAL, KEY_NAME, KEY_LASTIMPORTEDEVENTPOSITION,KEY_LASTIMPORTEDEVENTTIMESTAMP, KEY_TRANSPONDERCOUNT}
        ,null, null, null, null, null, null);
		
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Reader reader = new Reader(
						Integer.parseInt(cursor.getString(0)),
						cursor.getString(1), 
						cursor.getString(2),
						cursor.getInt(3),
						cursor.getLong(4),
						cursor.getInt(5));
				// Adding reader to list
				readerList.add(reader);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return readerList;
	}
	
	 /**
	  * Same mapping as getReader(String), by row id.
	  */
	 public Reader getReader(int id) {
		 	SQLiteDatabase db = this.getReadableDatabase();
		 	Cursor cursor = db.query(TABLE_READERS, new String[] { 
					KEY_ID, KEY_SERIAL, KEY_NAME, KEY_LASTIMPORTEDEVENTPOSITION,KEY_LASTIMPORTEDEVENTTIMESTAMP, KEY_TRANSPONDERCOUNT}, 
					KEY_ID + "=?",	new String[] {String.valueOf(id)}, null, null, null, null);
		         
		 	Reader reader = null;
		 	if (cursor != null && cursor.moveToFirst())
		 	{
		        reader = new Reader(
		        	Integer.parseInt(cursor.getString(0)),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getInt(3),
					cursor.getLong(4),
					cursor.getInt(5));
		        cursor.close();
		        db.close();
		 	}
		 	else if (cursor != null)
		 		cursor.close();
		 	
		 	return reader;
	 	}
	
	/**
	 * Deletes only the readers row. Its events, links and windows are removed through
	 * deleteEvents, deleteTimeWindows and deleteTransponderReader.
	 */
	public void deleteReader(int readerid) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(TABLE_READERS, KEY_ID + "=?",	new String[] { String.valueOf(readerid) });
		db.close();
	}
	
	/**
	 * The key is the pair of transponder row id and reader id. If none is stored, the row is
	 * inserted and read back so the result has its generated id.
	 */
	public TransponderReader addTransponderReader(TransponderReader transponderReader)
	{
		TransponderReader existingTransponderReader = this.getTransponderReader(transponderReader.getTransponderId(),transponderReader.getReaderId());
		if (existingTransponderReader == null)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_TRANSPONDERID, transponderReader.getTransponderId());
			values.put(KEY_READERID, transponderReader.getReaderId());
			values.put(KEY_ACTIVE, transponderReader.getActive());
			
			// Inserting Row
			db.insert(TABLE_TRANSPONDERREADER, null, values);
			db.close();
			existingTransponderReader = getTransponderReader(transponderReader.getTransponderId(),transponderReader.getReaderId());
		}
		return existingTransponderReader;
	}
	
	/**
	 * Finds the row by id and overwrites transponder, reader and active.
	 */
	public void updateTransponderReader(TransponderReader transponderReader)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_TRANSPONDERID, transponderReader.getTransponderId());
		values.put(KEY_READERID, transponderReader.getReaderId());
		values.put(KEY_ACTIVE, transponderReader.getActive());
		// Updating Row
		db.update(TABLE_TRANSPONDERREADER, values, KEY_ID + "=?", new String[] {String.valueOf(transponderReader.getID())});
		db.close();
	}
	
	/**
	 * Columns map to id, transponder id, reader id and active. Returns null when the pair has no
	 * link.
	 */
	public TransponderReader getTransponderReader(int transponderId, int readerId) {
		 	SQLiteDatabase db = this.getReadableDatabase();
		 	Cursor cursor = db.query(TABLE_TRANSPONDERREADER, new String[] { 
					KEY_ID, KEY_TRANSPONDERID, KEY_READERID, KEY_ACTIVE}, 
					KEY_TRANSPONDERID + "=? AND " + KEY_READERID + "=?",	new String[] {String.valueOf(transponderId), String.valueOf(readerId)}, 
					null, null, null, null);
		         
		 	TransponderReader transponderReader = null;
		 	if (cursor == null) 
		 	{
		 		transponderReader = null;
		 	}
		 	else if (!cursor.moveToFirst())
		 	{
		 		transponderReader = null;
		 		cursor.close();
		 	}		 		
		 	else
		 	{
		        transponderReader = new TransponderReader(
		        	Integer.parseInt(cursor.getString(0)),
					cursor.getInt(1),
					cursor.getInt(2),
					cursor.getInt(3));
		        cursor.close();
		        db.close();
		 	}
		 	return transponderReader;
	}
	
	/**
	 * Returns null, not an empty list, when the reader has no active link. Links from before
	 * version 5 hold NULL in active and are not matched.
	 */
	public List<TransponderReader> getActiveTransponderReaders(int readerId) {
		List<TransponderReader> listTransponderReader = new ArrayList<TransponderReader>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_TRANSPONDERREADER, new String[] { 
				KEY_ID, KEY_TRANSPONDERID, KEY_READERID, KEY_ACTIVE}, 
				KEY_READERID + " =? AND " + KEY_ACTIVE + " = 1",	new String[] {String.valueOf(readerId)}, 
				null, null, null, null);
		
	 	if (cursor == null) 
	 	{
	 		listTransponderReader = null;
	 		db.close();
	 	}
	 	else if (!cursor.moveToFirst())
	 	{
	 		listTransponderReader = null;
	 		cursor.close();
	 		db.close();
	 	}		 		
	 	else
	 	{
	 		do {
	 			TransponderReader transponderReader = new TransponderReader(
			    	Integer.parseInt(cursor.getString(0)),
					cursor.getInt(1),
					cursor.getInt(2),
					cursor.getInt(3));
	 			listTransponderReader.add(transponderReader);
	 		} while (cursor.moveToNext());
	 		cursor.close();
	 		db.close();
	 	}
	        
        return listTransponderReader;
	 }
	
	/**
	 * Creates the link from the two ids when missing and reads it back, so the result has its
	 * generated id.
	 */
	public TransponderReader getOrAddTransponderReader(int transponderid, int readerid)
	 {
		TransponderReader transponderReader = this.getTransponderReader(transponderid, readerid);
		if (transponderReader == null)
			{
			transponderReader = new TransponderReader(transponderid, readerid);
			this.addTransponderReader(transponderReader);
			transponderReader = this.getTransponderReader(transponderid, readerid);
			}
		return transponderReader;
	 }
	
	 /**
	  * deleteTimeWindows finds windows through these link rows, so it has to run before this call,
	  * or the reader's windows can no longer be found.
	  */
	 public void deleteTransponderReader(int readerId)
	 {
		 SQLiteDatabase db = this.getReadableDatabase();
		 db.delete(TABLE_TRANSPONDERREADER, KEY_READERID + "=?",	new String[] { String.valueOf(readerId) });
		 db.close();
	 }
	 
	 /**
	  * The same ordering applies: delete the pair's windows with deleteTimeWindows before the link
	  * itself.
	  */
	 public void deleteTransponderReader(int readerId, int transponderId)
	 {
		 SQLiteDatabase db = this.getReadableDatabase();
		 db.delete(TABLE_TRANSPONDERREADER, KEY_READERID + "=? AND " + KEY_TRANSPONDERID + "=?",	new String[] {String.valueOf(readerId), String.valueOf(transponderId)});
		 db.close();
	 }
	 
	 /**
	  * Sets active to 0 on every link of the reader; rows are kept.
	  */
	 public void setTransponderReadersInactive(int readerId)
	 {
		 SQLiteDatabase db = this.getReadableDatabase();
		 String update = "UPDATE " + TABLE_TRANSPONDERREADER + " SET " + KEY_ACTIVE + " = 0 WHERE " + KEY_READERID + " = " + readerId;
		 db.execSQL(update);
		 db.close();
	 }
	
	
	 /**
	  * Windows are keyed by link id and index. If one exists it is returned and the values passed
	  * in are not stored; updateTimeWindow changes an existing window. On insert the generated id
	  * is written back into the argument, and a failed insert gives -1.
	  */
	 public TimeWindow addTimeWindow(TimeWindow timeWindow)
		{
			TimeWindow existingTimeWindow = this.getTimeWindow(timeWindow.getTransponderReaderId(), timeWindow.getIndex());
			if (existingTimeWindow == null)
			{
				SQLiteDatabase db = this.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(KEY_TRANSPONDERREADERID, timeWindow.getTransponderReaderId());
				values.put(KEY_FROMHOUR, timeWindow.getFromHour());
				values.put(KEY_FROMMINUTE, timeWindow.getFromMinute());
				values.put(KEY_TOHOUR, timeWindow.getToHour());
				values.put(KEY_TOMINUTE, timeWindow.getToMinute());
				values.put(KEY_MONDAY, timeWindow.getMonday());
				values.put(KEY_TUESDAY, timeWindow.getTuesday());
				values.put(KEY_WEDNESDAY, timeWindow.getWednesday());
				values.put(KEY_THURSDAY, timeWindow.getThursday());
				values.put(KEY_FRIDAY, timeWindow.getFriday());
				values.put(KEY_SATURDAY, timeWindow.getSaturday());
				values.put(KEY_SUNDAY, timeWindow.getSunday());
				values.put(KEY_TIMEWINDOWINDEX, timeWindow.getIndex());
				// Inserting Row
				long newId = db.insert(TABLE_TIMEWINDOWS, null, values);
				timeWindow.setId((int)newId);
				db.close();
			}
			else
				timeWindow = existingTimeWindow;
			
			return timeWindow;
				
		}
	 
	 /**
	  * Finds the row by id and overwrites all columns, link id and index included; returns the
	  * number of rows changed.
	  */
	 public int updateTimeWindow(TimeWindow timewindow)
		{
			SQLiteDatabase db = this.getReadableDatabase();
	 
	        ContentValues args = new ContentValues();
	        
	        args.put(KEY_TRANSPONDERREADERID, timewindow.getTransponderReaderId());
	        args.put(KEY_FROMHOUR, timewindow.getFromHour());
	        args.put(KEY_FROMMINUTE, timewindow.getFromMinute());
	        args.put(KEY_TOHOUR, timewindow.getToHour());
	        args.put(KEY_TOMINUTE, timewindow.getToMinute());
	        
	        args.put(KEY_MONDAY, timewindow.getMonday());
	        args.put(KEY_TUESDAY, timewindow.getTuesday());
	        args.put(KEY_WEDNESDAY, timewindow.getWednesday());
	        args.put(KEY_THURSDAY, timewindow.getThursday());
	        args.put(KEY_FRIDAY, timewindow.getFriday());
	        args.put(KEY_SATURDAY, timewindow.getSaturday());
	        args.put(KEY_SUNDAY, timewindow.getSunday());
	        args.put(KEY_TIMEWINDOWINDEX, timewindow.getIndex());

	        int rows = db.update(TABLE_TIMEWINDOWS, args, KEY_ID + "=?", new String[]{String.valueOf(timewindow.getId())});
	        db.close();
	        return rows;
		}
	
	
	 /**
	  * Column indexes follow the projection. Day columns become true when above 0. A NULL, as in
	  * index columns of rows from before version 5, is read as 0, so those rows match index 0
	  * only.
	  */
	 public TimeWindow getTimeWindow(int transponderReaderId, int index) {
		 	SQLiteDatabase db = this.getReadableDatabase();
		 	Cursor cursor = db.query(TABLE_TIMEWINDOWS, new String[] { 
					KEY_ID, KEY_TRANSPONDERREADERID, KEY_FROMHOUR, KEY_FROMMINUTE, KEY_TOHOUR, KEY_TOMINUTE
		 			, KEY_MONDAY, KEY_TUESDAY, KEY_WEDNESDAY, KEY_THURSDAY, KEY_FRIDAY, KEY_SATURDAY, KEY_SUNDAY
		 			, KEY_TIMEWINDOWINDEX}, 
					KEY_TRANSPONDERREADERID + " =? AND " + KEY_TIMEWINDOWINDEX + " =?",	new String[] {String.valueOf(transponderReaderId),String.valueOf(index)}, 
					null, null, null, null);
		         
		 	TimeWindow timeWindow = null;
		 	if (cursor == null) 
		 	{
		 		timeWindow = null;
		 	}
		 	else if (!cursor.moveToFirst()){
		 		timeWindow = null;
		 		cursor.close();
		 	}
		 		
		 	else
		 	{
		        timeWindow = new TimeWindow(
		        	cursor.getInt(0),
		        	cursor.getInt(1),
		        	cursor.getInt(2),
		        	cursor.getInt(3),
		        	cursor.getInt(4),
		        	cursor.getInt(5),
		        	cursor.getInt(6)>0,
		        	cursor.getInt(7)>0,
		        	cursor.getInt(8)>0,
		        	cursor.getInt(9)>0,
		        	cursor.getInt(10)>0,
		        	cursor.getInt(11)>0,
		        	cursor.getInt(12)>0,
		        	cursor.getInt(13));
		        cursor.close();
		        db.close();
		 	}
		 	return timeWindow;
	 }	
	 
	 /**
	  * SELECT * on the join returns the 14 window columns first, in table order, followed by the
	  * link columns, and only the first 14 are read. The arguments are bound transponder first,
	  * then reader, matching the WHERE clause, not the parameter order.
	  */
	 public List<TimeWindow> getOrAddTimeWindows(int readerId, int transponderId) {
		 	List<TimeWindow> listTimeWindows = new ArrayList<TimeWindow>();
		 	SQLiteDatabase db = this.getReadableDatabase();
		 	String sql = ""
		 			+ "SELECT * FROM " + TABLE_TIMEWINDOWS 
		 			+ " JOIN " + TABLE_TRANSPONDERREADER + " ON " + TABLE_TRANSPONDERREADER + "." + KEY_ID + " = " + TABLE_TIMEWINDOWS + "." + KEY_TRANSPONDERREADERID
		 			+ " WHERE " + TABLE_TRANSPONDERREADER + "." + KEY_TRANSPONDERID + " =? AND " + TABLE_TRANSPONDERREADER + "." + KEY_READERID + " =?";    
		 	Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(transponderId),String.valueOf(readerId)});		         
		 	if (cursor == null) 
		 	{
		 		listTimeWindows = null;
		 	}
		 	else if (!cursor.moveToFirst()){
		 	
		 		// With no windows, the link is created if missing, then the default windows from
		 		// StaticFunctions for that link id are inserted. The default list itself is
		 		// returned.
		 		TransponderReader transponderReader = getOrAddTransponderReader(transponderId, readerId);
		 		
		 		listTimeWindows = StaticFunctions.getDefaultTimeWindows(transponderReader.getID());
		 		for ( TimeWindow timeWindow : listTimeWindows )
		 		{
		 			addTimeWindow(timeWindow);
		        }
        
		 		cursor.close();
		        db.close();
		 	}
		 		
		 	else
		 	{
		        // No ORDER BY is given, so the list comes back in the order SQLite returns the
		        // rows, not sorted by index.
		        do {
		        	TimeWindow timeWindow = new TimeWindow(
		        	cursor.getInt(0),
		        	cursor.getInt(1),
		        	cursor.getInt(2),
		        	cursor.getInt(3),
		        	cursor.getInt(4),
		        	cursor.getInt(5),
		        	cursor.getInt(6)>0,
		        	cursor.getInt(7)>0,
		        	cursor.getInt(8)>0,
		        	cursor.getInt(9)>0,
		        	cursor.getInt(10)>0,
		        	cursor.getInt(11)>0,
		        	cursor.getInt(12)>0,
		        	cursor.getInt(13));
		        	listTimeWindows.add(timeWindow);
		        } while (cursor.moveToNext());
		        
		        cursor.close();
		        db.close();
		 	}
		 	
		 	return listTimeWindows;
	 }	
	 
	 /**
	  * Deletes every window whose link belongs to the reader; the links themselves are kept.
	  */
	 public void deleteTimeWindows(int readerid)
	 {
			SQLiteDatabase db = this.getWritableDatabase();
			String delete = "DELETE FROM " 
				+ TABLE_TIMEWINDOWS 
				+ " WHERE " + KEY_TRANSPONDERREADERID
				+ " IN (SELECT " + KEY_ID 
				+ " FROM " + TABLE_TRANSPONDERREADER 
				+ " WHERE " + KEY_READERID  + " = " + readerid +")";		
			db.execSQL(delete);
			db.close();
	 }
	 
	 /**
	  * Same as the reader variant, limited to the link of this one transponder.
	  */
	 public void deleteTimeWindows(int readerid, int transponderid)
	 {
			SQLiteDatabase db = this.getWritableDatabase();
			String delete = "DELETE FROM " 
				+ TABLE_TIMEWINDOWS + 
				" WHERE " + KEY_TRANSPONDERREADERID
				+ " IN (SELECT " + KEY_ID 
				+ " FROM " + TABLE_TRANSPONDERREADER 
				+ " WHERE " + KEY_READERID  + " = " + readerid 
				+ " AND " + KEY_TRANSPONDERID + " = " + transponderid + ")";		
			db.execSQL(delete);
			db.close();
	 }
	 
	 /**
	  * VACUUM rebuilds the database file and gives back the space left by deleted rows.
	  */
	 public void vacuum()
		{
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("VACUUM");
			db.close();
		}

}
