/*
 * Serializable data holder for a transponder: an id, a transponder id string, a name and a list of
 * time windows.
 */
package ch.renvilia.readerplusmanager.data;

import java.io.Serializable;
import java.util.List;

public class Transponder implements Serializable {
	private static final long serialVersionUID = 2823748074564452637L;
	
	// private variables
	int _id;
	String _transponderid;
	String _name;
	/**
	 * Null after every constructor until setTimeWindows is called, and the getter returns this
	 * same list, not a copy. Because the field is not transient, serializing a Transponder also
	 * needs the list's runtime class to be serializable.
	 */
	List<TimeWindow> timeWindows;
	
	// empty constructor
	public Transponder(){

	}

	// constructor
	public Transponder(int id, String transponderid, String name){
		this._id = id;
		this._transponderid = transponderid;
		this._name = name;
	}

	public Transponder(String transponderid, String name){
		this._transponderid = transponderid;
		this._name = name;
	}

	public int getID(){
		return this._id;
	}

	public void setID(int id){
		this._id = id;
	}

	public String getTransponderID() {
		return _transponderid;
	}

	public void setTransponderID(String _transponder) {
		this._transponderid = _transponder;
	}

	public String getName(){
		return this._name;
	}

	public void setName(String name){
		this._name = name;
	}

	public List<TimeWindow> getTimeWindows() {
		return timeWindows;
	}

	public void setTimeWindows(List<TimeWindow> timeWindows) {
		this.timeWindows = timeWindows;
	}
}
