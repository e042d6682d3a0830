/*
 * Opens one USB serial adapter through either the PL2303 or the FTDI wrapper, then forwards calls
 * to whichever wrapper reported success. open first releases any earlier wrappers, then builds a
 * new one and passes itself as the wrapper's callback. The wrapper's success callback sets
 * deviceType before the owner's callback runs. Results come through the callback, not through
 * open's return.
 */
package ch.renvilia.usb2seriallib;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ch.renvilia.usb2seriallib.Constants.BaudRate;
import ch.renvilia.usb2seriallib.Constants.DataBits;
import ch.renvilia.usb2seriallib.Constants.DeviceType;
import ch.renvilia.usb2seriallib.Constants.FlowControl;
import ch.renvilia.usb2seriallib.Constants.Parity;
import ch.renvilia.usb2seriallib.Constants.StopBits;
import ch.renvilia.usb2seriallib.ftdi.FTDIdevice;
import ch.renvilia.usb2seriallib.proflic.PL2303device;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Chooses between the PL2303 and FTDI drivers. deviceType is set only in onInitSuccess and
 * cleared when its driver is released, so isConnected, cleanup, getDeviceId and
 * sendCommandAndReadResponse do nothing while no driver has reported success.
 */
public class SerialPortDevice implements DeviceCallback
{
	private Context context;
	private PL2303device pl2303;
	private FTDIdevice ftdi;
	/**
	 * Null until a wrapper's success callback arrives; this field, not which wrapper field is
	 * non-null, decides where calls are forwarded.
	 */
	private DeviceType deviceType;
	private DeviceCallback deviceCallback;
	
	public SerialPortDevice(Context context, DeviceCallback deviceCallback)
	{
		this.context = context;
		this.deviceCallback = deviceCallback;
	}
	
	/**
	 * Releasing earlier wrappers first leaves at most one alive after repeated opens. A null
	 * deviceType throws NullPointerException at the switch, after the old wrappers are already
	 * closed.
	 */
	public void open(DeviceType deviceType, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		closeDevices();
		
		switch (deviceType)
		{
			case AUTO:
				openAuto(baudRate, dataBits, stopBits, parity, flowControl);
				break;
				
			case PROFILIC:
				openProfilic(baudRate, dataBits, stopBits, parity, flowControl);
				break;
				
			case FTDI:
				openFTDI(baudRate, dataBits, stopBits, parity, flowControl);
				break;
		}
	}
	
	// close all opened serial port devices
	private void closeDevices()
	{
		// Cleared first, so forwarding stops even if a cleanup below throws.
		deviceType = null;
		
		// If cleanup throws, the exception is dropped and the field keeps the old wrapper, but the
		// FTDI block below still runs.
		try
		{
			if (pl2303 != null)
			{
				pl2303.cleanup();
				pl2303 = null;
			}
		} catch (Exception ex) {}
		
		try
		{
			if (ftdi != null)
			{
				ftdi.cleanup();
				ftdi = null;
			}
		} catch (Exception ex) {}
	}
	
	private void openAuto(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		// use the Prolific driver if such a device is attached, FTDI otherwise
		if (checkProfilic()) openProfilic(baudRate, dataBits, stopBits, parity, flowControl);
		else openFTDI(baudRate, dataBits, stopBits, parity, flowControl);
	}
	
	private void openProfilic(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		pl2303 = new PL2303device(context, this);
		pl2303.open(baudRate, dataBits, stopBits, parity, flowControl);
	}
	
	private void openFTDI(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		ftdi = new FTDIdevice(context, this);
		ftdi.open(baudRate, dataBits, stopBits, parity, flowControl);
	}
	
	/**
	 * Scans each attached USB device and returns true at the first one whose product and vendor
	 * ids match the pair below. An empty device list gives false.
	 */
	public Boolean checkProfilic()
	{
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		while (deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			
			if ((device.getProductId() == 0x2303) && (device.getVendorId() == 0x067B))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Unlike closeDevices, this leaves a wrapper that reports not connected in place, and
	 * deviceType stays set with it.
	 */
	public void cleanup()
	{
		if (deviceType == DeviceType.PROFILIC)
		{
			if (pl2303.isConnected())
			{
				pl2303.cleanup();
				pl2303 = null;
				deviceType = null;
			}
		}
		else if (deviceType == DeviceType.FTDI)
		{
			if (ftdi.isConnected())
			{
				ftdi.cleanup();
				ftdi = null;
				deviceType = null;
			}
		}
	}
	
	public boolean isConnected()
	{
		if (deviceType == DeviceType.PROFILIC)
		{
			if (pl2303 != null)
				return pl2303.isConnected();
		}
		else if (deviceType == DeviceType.FTDI)
		{
			if (ftdi != null)
				return ftdi.isConnected();
		}
		
		return false;
	}
	
	/**
	 * Returns null when no wrapper has reported success. Otherwise the wrapper collects bytes
	 * until expectedTerminator arrives or until sleeps of timeout milliseconds add up to
	 * maximumTimeout, and returns null on IOException.
	 */
	public byte[] sendCommandAndReadResponse(byte[] command, Byte expectedTerminator, int timeout, int maximumTimeout)
	{	
		if (deviceType == DeviceType.PROFILIC)
			return pl2303.sendCommandAndReadResponse(command, expectedTerminator, timeout, maximumTimeout);
		else if (deviceType == DeviceType.FTDI)
			return ftdi.sendCommandAndReadResponse(command, expectedTerminator, timeout, maximumTimeout);
		
		return null;
	}
	
	/**
	 * Gives 0 when no wrapper is active.
	 */
	private int getDeviceId()
	{
		if (deviceType == DeviceType.PROFILIC)
		{
			if (pl2303 != null)
				return pl2303.getDeviceId();
		}
		else if (deviceType == DeviceType.FTDI)
		{
			if (ftdi != null)
				return ftdi.getDeviceId();
		}
		
		return 0;
	}

	/**
	 * Because the type is stored before forwarding, the owner can already call isConnected or
	 * sendCommandAndReadResponse inside its own callback.
	 */
	@Override
	public void onInitSuccess(DeviceType type, int id) 
	{
		deviceType = type;
		deviceCallback.onInitSuccess(type, id);
	}

	/**
	 * A failure leaves deviceType and the failed wrapper as they were; the next open releases that
	 * wrapper.
	 */
	@Override
	public void onInitFailed(String reason) 
	{
		deviceCallback.onInitFailed(reason);
	}
}
