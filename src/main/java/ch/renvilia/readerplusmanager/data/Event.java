/*
 * Plain data holder for one logged reader event. It pairs an id, a long timestamp, a transponder
 * string and the reader id with one value from each of the two event enums, all reached through
 * getter and setter pairs.
 */
package ch.renvilia.readerplusmanager.data;

public class Event {

	// private variables
	int _id;
	long _timestamp;
	String _transponder;
	/**
	 * Both enum fields stay null after the empty constructor, so callers of getEvent1 and
	 * getEvent2 must allow null.
	 */
	Event1 _event1;
	Event2 _event2;
	int _readerID;

	// empty constructor
	public Event(){

	}

	// constructor
	public Event(int id, long timestamp, String transponder, Event1 event1, Event2 event2, int readerid){
		_id = id;
		_timestamp = timestamp;
		_transponder = transponder;
		_event1 = event1;
		_event2 = event2;
		_readerID = readerid;
	}

	/**
	 * Leaves _id at 0 until setID is called.
	 */
	public Event(long timestamp, String transponder, Event1 event1, Event2 event2, int readerid){
		_timestamp = timestamp;
		_transponder = transponder;
		_event1 = event1;
		_event2 = event2;
		_readerID = readerid;
	}


	public int getID(){
		return this._id;
	}

	public void setID(int id){
		this._id = id;
	}

	public String getTransponder(){
		return this._transponder;
	}

	public void setTransponder(String transponder){
		this._transponder = transponder;
	}

	public long getTimestamp(){
		return this._timestamp;
	}

	public void setTimestamp(long timestamp){
		this._timestamp = timestamp;
	}

	public Event1 getEvent1() {
		return _event1;
	}

	public void setEvent1(Event1 _event1) {
		this._event1 = _event1;
	}

	public Event2 getEvent2() {
		return _event2;
	}

	public void setEvent2(Event2 _event2) {
		this._event2 = _event2;
	}

	public void setReaderID(int readerid){
		this._readerID = readerid;	
	}

	public int getReaderID(){
		return this._readerID;
	}
}
