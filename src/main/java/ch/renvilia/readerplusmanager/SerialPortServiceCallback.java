/*
 * Adds a hook for the service's progress-dialog text to handler events.
 */
package ch.renvilia.readerplusmanager;

public interface SerialPortServiceCallback extends SerialPortListener
{				
	public void setProgressDialogMessage(String message);
}
