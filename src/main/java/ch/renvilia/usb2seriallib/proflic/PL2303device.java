package ch.renvilia.usb2seriallib.proflic;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import ch.renvilia.usb2seriallib.Constants.BaudRate;
import ch.renvilia.usb2seriallib.Constants.DataBits;
import ch.renvilia.usb2seriallib.Constants.DeviceType;
import ch.renvilia.usb2seriallib.Constants.FlowControl;
import ch.renvilia.usb2seriallib.Constants.Parity;
import ch.renvilia.usb2seriallib.Constants.StopBits;
import ch.renvilia.usb2seriallib.DeviceCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Opens the first listed device. The settings saved in open are applied only later, in
 * onInitSuccess.
 */
public class PL2303device implements PL2303callback
{
	private ArrayList<UsbDevice> deviceList;
	private PL2303driver pl2303;
	private DeviceCallback deviceCallback;

	private BaudRate baudRate;
	private DataBits dataBits;
	private StopBits stopBits;
	private Parity parity;
	private FlowControl flowControl;
	
	public PL2303device(Context context, DeviceCallback deviceCallback)
	{
		this.deviceCallback = deviceCallback;
		pl2303 = new PL2303driver(context, this);
	}
	
	public void open(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		try
		{
			// save connection settings
			this.baudRate = baudRate;
			this.dataBits = dataBits;
			this.stopBits = stopBits;
			this.parity = parity;
			this.flowControl = flowControl;
			
			// Settings must be stored before this, since onInitSuccess reads them once the driver
			// reports readiness. Any device after the first is ignored.
			deviceList = pl2303.getDeviceList();
			
			if (deviceList.size() > 0)
				pl2303.open(deviceList.get(0));
			else
				deviceCallback.onInitFailed("No serial port device found!");
		} catch (IOException ex) {
			this.deviceCallback.onInitFailed(ex.getMessage());
			Log.e("PL2303device", "Error: " + ex.getMessage());
    	}
	}
	
	public void cleanup()
	{
		// The driver is closed and released once, connected or not.
		if (pl2303 != null)
		{
			pl2303.close();
			pl2303 = null;
		}
	}
	
	public boolean isConnected()
	{
		return (pl2303 != null) ? pl2303.isConnected() : false;
	}

	@Override
	public void onInitSuccess()
	{
		try
		{
			// Skips a callback that arrives after cleanup has released the driver.
			if (pl2303 != null)
			{
				// Setup runs before success is reported, so the owner sees a configured port. A
				// setup IOException reaches the owner as a failure.
				pl2303.setup(baudRate, dataBits, stopBits, parity, flowControl);
				deviceCallback.onInitSuccess(DeviceType.PROFILIC, pl2303.getDeviceId());
			}
		} catch (IOException ex) {
			this.deviceCallback.onInitFailed(ex.getMessage());
			Log.e("PL2303device", "Error: " + ex.getMessage());
    	}
	}

	@Override
	public void onInitFailed(String reason)
	{
		// Driver init failures reach the owner, as those raised in open do.
		deviceCallback.onInitFailed(reason);
		Log.e("PL2303device", "Error: " + reason);
	}

	@Override
	public void onRI(boolean bState)
	{
		if (bState)
			Log.i("PL2303device", "RING detected");
	}

	@Override
	public void onDCD(boolean bState)
	{
		if (bState)
			Log.i("PL2303device", "Carrier detected");
		else
			Log.i("PL2303device", "Carrier lost");
	}

	/**
	 * DSR changes are ignored.
	 */
	@Override
	public void onDSR(boolean bState)
	{
		
	}

	@Override
	public void onCTS(boolean bState)
	{
		if (bState)
			Log.i("PL2303device", "We are clear to send");
		else
			Log.i("PL2303device", "Stop sending data!");
	}
	
	public int getDeviceId()
	{
		return (pl2303 != null) ? pl2303.getDeviceId() : 0;
	}
	
	/**
	 * Same receive loop as the FTDI path, but without filtering. Only read's -1 ends a pass, so a
	 * received 0xFF is stored. The terminator is compared by reference, as a Byte.
	 */
	public byte[] sendCommandAndReadResponse(byte[] command, Byte terminatorByte, int timeoutMilliseconds, int maximumTimeoutMillisecond)
	{
		try
		{
			// time used to wait for the response
			int waitTime = 0;

			// current byte, and what read returned for it
			Byte b = 0;
			int read;

			// get the in stream
			InputStream is = pl2303.getInputStream();

			// need some buffer
			BufferedInputStream bis = new BufferedInputStream(is,64);

			// send the command
			pl2303.write(command, 0, command.length);

			// enter our receiver loop
			// where we wait for the termination
			// byte or a timeout

			// create output stream
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// loop
			do
			{				
				try
				{
					// An interrupt is printed and kept, and the loop carries on without sleeping.
					Thread.sleep(timeoutMilliseconds);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}

				do
				{
					// read data till no more available
					read = bis.read();
					b = (byte)read;

					// store everything except the end-of-data marker
					if (read != -1)
						os.write(b);

					// check if termination
				} while ((b != terminatorByte) && (read != -1));

				// Update time waited
				waitTime += timeoutMilliseconds;

				// wait till we found our byte or we waited to much
			} while ((b != terminatorByte) && (waitTime < maximumTimeoutMillisecond));

			// finish up
			bis.close();
			is.close();

			// return the data
			return os.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
    	}
		
		return null;
	}
}
