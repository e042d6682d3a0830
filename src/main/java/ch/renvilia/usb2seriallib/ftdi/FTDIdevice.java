package ch.renvilia.usb2seriallib.ftdi;

import android.content.Context;
import android.hardware.usb.UsbManager;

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

/**
 * Forwards the driver's init callbacks to the owner unchanged.
 */
public class FTDIdevice implements DeviceCallback
{
	private DeviceCallback deviceCallback;
	private FTDIdriver ftdi;
	private UsbManager usbManager;

	public FTDIdevice(Context context, DeviceCallback deviceCallback)
	{
		// save our data
		this.deviceCallback = deviceCallback;

		// and get the usb manager
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

		// prepare our ftdi driver
		ftdi = new FTDIdriver(context, usbManager, this);
	}

	public void open(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		ftdi.begin(baudRate.getValue(), dataBits, stopBits, parity, flowControl);
	}

	@Override
	public void onInitSuccess(DeviceType type, int id)
	{
		deviceCallback.onInitSuccess(type, id);
	}

	@Override
	public void onInitFailed(String reason)
	{
		deviceCallback.onInitFailed(reason);
	}

	public boolean isConnected()
	{
		return (ftdi != null) ? ftdi.isConnected() : false;
	}

	public int getDeviceId()
	{
		return (ftdi != null) ? ftdi.getDeviceId() : 0;
	}

	public void cleanup()
	{
		// The driver is ended and released only if it is connected, and only once.
		if (ftdi != null && ftdi.isConnected())
		{
			ftdi.end();
			ftdi = null;
		}
	}

	/**
	 * Sleeps timeout ms before each read pass and stops after the terminator or after
	 * maximumTimeout is reached. For example, 100 and 1000 allow up to 10 passes. Returns what was
	 * read even without a terminator, and null on IOException. A timeout of 0 ends the loop only
	 * on the terminator.
	 */
	public byte[] sendCommandAndReadResponse(byte[] command, Byte expectedTerminator, int timeout, int maximumTimeout)
	{
		try
		{
			// time used to wait for the response
			int waitTime = 0;

			// current byte, and what read returned for it
			Byte b = 0;
			int read;

			// get the in stream
			InputStream is = ftdi.getInputStream();

			// need some buffer
			BufferedInputStream bis = new BufferedInputStream(is,64);

			// send the command
			ftdi.write(command);

			// enter our receiver loop
			// where we wait for the termination
			// byte or a timeout
			Byte previousb = null;

			// create output stream
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// loop
			do
			{
				try
				{
					Thread.sleep(timeout);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}

				// Both values are Byte objects, so != compares references. The terminator matches
				// only if it comes from autoboxing or Byte.valueOf. A null terminator never
				// matches.
				do
				{
					// read data till no more available
					read = bis.read();
					b = (byte)read;

					// store everything except the end-of-data marker; the driver's stream has no
					// modem status bytes left
					if (read != -1)
						os.write(b);

					// Discard Modem Status Sequence
					if (previousb != null && bis.available() == 2 && (previousb == 1 && b == 96))
						b = -1;
					else
						previousb = b;

					// check if termination
				} while ((b != expectedTerminator) && (b != -1));

				// Update time waited
				waitTime += timeout;

				// wait till we found our byte or we waited to much
			} while ((b != expectedTerminator) && (waitTime < maximumTimeout));

			// finish up
			bis.close();
			is.close();

			// return the data
			return os.toByteArray();

		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
