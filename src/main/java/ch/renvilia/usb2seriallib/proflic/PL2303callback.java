/*
 * Receives the driver's init result and new states of four modem signal lines.
 */
package ch.renvilia.usb2seriallib.proflic;

public interface PL2303callback
{
	public void onInitSuccess();
	public void onInitFailed(String reason);
	public void onRI(boolean bState);
	public void onDCD(boolean bState);
	public void onDSR(boolean bState);
	public void onCTS(boolean bState);
}
