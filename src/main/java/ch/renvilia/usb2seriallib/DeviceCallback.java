/*
 * Lets a driver wrapper report to its owner whether opening succeeded.
 */
package ch.renvilia.usb2seriallib;

import ch.renvilia.usb2seriallib.Constants.DeviceType;

public interface DeviceCallback {
	public void onInitSuccess(DeviceType type, int id);
	public void onInitFailed(String reason);
}
