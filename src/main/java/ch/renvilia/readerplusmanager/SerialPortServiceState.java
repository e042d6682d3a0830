/*
 * Service phases; each operation sets one, choosing its progress text.
 */
package ch.renvilia.readerplusmanager;

public enum SerialPortServiceState
{
	DISCONNECTED,
	CONNECTED,		
	TEST_PROGRESS,			
	GET_EVENTS,
	UPDATE_EVENTS,
	SAVE_EVENTS,
	GET_TRANSPONDERS,
	SET_TRANSPONDERS,
	SAVE_TRANSPONDERS,
	READ_TRANSPONDER
}
