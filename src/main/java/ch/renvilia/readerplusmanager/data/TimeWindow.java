/*
 * Serializable data holder for a daily time span on chosen weekdays, with an int transponder
 * reader id and an index. Start and end are kept as separate hour and minute ints and each weekday
 * as its own boolean. Every value is set and read through plain accessors without validation or
 * interpretation.
 */
package ch.renvilia.readerplusmanager.data;

import java.io.Serializable;

public class TimeWindow implements Serializable {
	/**
	 * Kept fixed so serialized TimeWindow objects can be read back; changing it breaks
	 * deserialization of earlier serialized forms.
	 */
	private static final long serialVersionUID = -7407646205898276465L;
	
	// private variables
	int _id;
	int _transponderReaderId;
	/**
	 * No range checks are made: any int is accepted, and nothing here compares start with end, so
	 * a window such as 22:00 to 06:00 is stored as is.
	 */
	int _fromHour;
	int _fromMinute;
	int _toHour;
	int _toMinute;
	/**
	 * The seven day flags are independent; after the empty constructor all are false.
	 */
	boolean _monday;
	boolean _tuesday;
	boolean _wednesday;
	boolean _thursday;
	boolean _friday;
	boolean _saturday;
	boolean _sunday;
	/**
	 * Stored and returned unchanged; this class gives it no meaning.
	 */
	int _index;

	// empty constructor
	public TimeWindow(){

	}

	// constructor
	public TimeWindow(int id, int transponderReaderID, int fromHour, int fromMinute, int toHour, int toMinute, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday, int index){
		this._id = id;
		this._transponderReaderId = transponderReaderID;
		this._fromHour = fromHour;
		this._fromMinute = fromMinute;
		this._toHour = toHour;
		this._toMinute = toMinute;
		this._monday = monday;
		this._tuesday = tuesday;
		this._wednesday = wednesday;
		this._thursday = thursday;
		this._friday = friday;
		this._saturday = saturday;
		this._sunday = sunday;
		this._index = index;
	}

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public int getTransponderReaderId() {
		return _transponderReaderId;
	}

	public void setTransponderReaderId(int _transponderReaderId) {
		this._transponderReaderId = _transponderReaderId;
	}


	public int getFromHour() {
		return _fromHour;
	}

	public void setFromHour(int _fromHour) {
		this._fromHour = _fromHour;
	}

	public int getFromMinute() {
		return _fromMinute;
	}

	public void setFromMinute(int _fromMinute) {
		this._fromMinute = _fromMinute;
	}

	public int getToHour() {
		return _toHour;
	}

	public void setToHour(int _toHour) {
		this._toHour = _toHour;
	}

	public int getToMinute() {
		return _toMinute;
	}

	public void setToMinute(int _toMinute) {
		this._toMinute = _toMinute;
	}

	/**
	 * Boolean getters use the get prefix rather than is.
	 */
	public boolean getMonday(){
		return _monday;
	}

	public void setMonday(boolean monday){
		this._monday = monday;
	}

	public boolean getTuesday(){
		return _tuesday;
	}

	public void setTuesday(boolean tuesday){
		this._tuesday = tuesday;
	}

	public boolean getWednesday(){
		return _wednesday;
	}

	public void setWednesday(boolean wednesday){
		this._wednesday = wednesday;
	}

	public boolean getThursday(){
		return _thursday;
	}

	public void setThursday(boolean thursday){
		this._thursday = thursday;
	}

	public boolean getFriday(){
		return _friday;
	}

	public void setFriday(boolean friday){
		this._friday = friday;
	}

	public boolean getSaturday(){
		return _saturday;
	}

	public void setSaturday(boolean saturday){
		this._saturday = saturday;
	}

	public boolean getSunday(){
		return _sunday;
	}

	public void setSunday(boolean sunday){
		this._sunday = sunday;
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int _index) {
		this._index = _index;
	}
}
