/*
 * Serializable data holder for a reader: id, serial, name, a transponder count, and the position
 * and timestamp of the last imported event. Each is exposed through a getter and setter with no
 * checks on the values.
 */
package ch.renvilia.readerplusmanager.data;

import java.io.Serializable;

public class Reader implements Serializable{
	/**
	 * Kept fixed so serialized Reader objects can be read back; changing it makes earlier
	 * serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 3103140104938452176L;
	
	// private variables
	int _id;
	String _serial;
	String _name;
	/**
	 * Stored exactly as given; nothing in this class updates it or the timestamp below, so both
	 * change only through the constructors or setters.
	 */
	int _lastImportedEventPosition;
	long _lastImportedEventTimestamp;
	/**
	 * Held as a plain int, independent of any list of transponders.
	 */
	int _transpondercount;

	// empty constructor
	public Reader(){

	}

	// constructor
	public Reader(int id, String serial, String name, int lastImportedEventPosition, long lastImportedEventTimestamp, int transpondercount){
		this._id = id;
		this._serial = serial;
		this._name = name;
		this._lastImportedEventPosition = lastImportedEventPosition;
		this._lastImportedEventTimestamp = lastImportedEventTimestamp;
		this._transpondercount = transpondercount;
	}

	/**
	 * Leaves _id at 0 until setID is called.
	 */
	public Reader(String serial, String name, int lastImportedEventPosition, long lastImportedEventTimestamp, int transpondercount){
		this._serial = serial;
		this._name = name;
		this._lastImportedEventPosition = lastImportedEventPosition;
		this._lastImportedEventTimestamp = lastImportedEventTimestamp;
		this._transpondercount = transpondercount;
	}

	public int getID(){
		return this._id;
	}

	public void setID(int id){
		this._id = id;
	}

	public String getSerial(){
		return this._serial;
	}

	public void setSerial(String serial){
		this._serial = serial;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public int getLastImportedEventPosition(){
		return this._lastImportedEventPosition;
	}

	public void setLastImportedEventPosition(int lastImportedEventPosition){
		this._lastImportedEventPosition = lastImportedEventPosition;
	}

	public long getLastImportedEventTimestamp(){
		return this._lastImportedEventTimestamp;
	}

	public void setLastImportedEventTimestamp(long lastImportedEventTimestamp){
		this._lastImportedEventTimestamp = lastImportedEventTimestamp;
	}

	public int getTransponderCount() {
		return this._transpondercount;
	}

	public void setTransponderCount(int transpondercount) {
		this._transpondercount = transpondercount;
	}
}
