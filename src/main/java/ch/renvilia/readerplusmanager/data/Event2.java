/*
 * Relay and transponder-field states, the second value an Event carries.
 */
package ch.renvilia.readerplusmanager.data;

public enum Event2{
	RelaisUnchanged,
	RelaisTurnedOn,
	RelaisTurnedOff,
	TransponderEntersField,
	TransponderHoldInField,
	TransponderExitsField
}
