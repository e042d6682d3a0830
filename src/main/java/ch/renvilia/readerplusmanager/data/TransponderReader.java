/*
 * Data holder linking a transponder id to a reader id, with its own id and an int active flag;
 * unlike the other holders it is not Serializable.
 */
package ch.renvilia.readerplusmanager.data;

public class TransponderReader {

	// private variables
	int _transponderId;
	int _readerId;
	int _id;
	/**
	 * Any int is accepted; nothing here limits it to 0 or 1.
	 */
	int _active;

	// empty constructor
	public TransponderReader(){

	}

	public TransponderReader(int id, int transponderId, int readerId, int active){
		this._id = id;
		this._transponderId = transponderId;
		this._readerId = readerId;
		this._active = active;
	}
	
	/**
	 * Leaves _id and _active at 0.
	 */
	public TransponderReader(int transponderId, int readerId){
		this._transponderId = transponderId;
		this._readerId = readerId;
	}
	
	public int getID(){
		return this._id;
	}

	public void setID(int id){
		this._id = id;
	}

	public int getTransponderId(){
		return this._transponderId;
	}

	public void setTransponderId(int transponderId){
		this._transponderId = transponderId;
	}

	public int getReaderId(){
		return this._readerId;
	}

	public void setReaderId(int readerId){
		this._readerId = readerId;
	}

	public int getActive() {
		return _active;
	}

	public void setActive(int active) {
		this._active = active;
	}
	
}
