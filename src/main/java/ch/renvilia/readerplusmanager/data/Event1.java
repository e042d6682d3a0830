/*
 * Access outcome of an event; each trailing comment matches the constant's ordinal.
 */
package ch.renvilia.readerplusmanager.data;

public enum Event1{
	AccessDenied, // 0
	AccessGranted, // 1
	AccessDeniedAtTime // 2
}
