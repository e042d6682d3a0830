/*
 * Finds and drives PL2303 adapters. getDeviceList filters attached devices by vendor and product
 * ID. open claims interface 0, sorts its endpoints, runs the chip's initialisation and starts the
 * status thread; setup has to follow it to set the line and raise DTR and RTS. A missing
 * permission goes to onInitFailed, and other failures in open and setup throw IOException. The
 * connected flag is shared with the status thread, and close clears it so that thread ends after
 * its current transfer.
 */
package ch.renvilia.usb2seriallib.proflic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import ch.renvilia.usb2seriallib.Constants.BaudRate;
import ch.renvilia.usb2seriallib.Constants.DataBits;
import ch.renvilia.usb2seriallib.Constants.FlowControl;
import ch.renvilia.usb2seriallib.Constants.Parity;
import ch.renvilia.usb2seriallib.Constants.StopBits;
import ch.renvilia.usb2seriallib.UsbInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Prolific PL2303 on Android's USB host API: vendor requests initialise the chip, CDC class
 * requests set the line, bulk endpoints carry the data and the interrupt endpoint the line states.
 */
public class PL2303driver
{
	private static final String ACTION_USB_PERMISSION = "ch.renvilia.usb2seriallib.USB_PERMISSION";
	private static final int VENDOR_ID = 0x067B;
	/**
	 * getDeviceList requires both IDs to match.
	 */
	private static final int PRODUCT_ID = 0x2303;

	private static final int VENDOR_WRITE = 0x40;
	private static final int VENDOR_READ = 0xC0;
	private static final int VENDOR_REQUEST = 0x01;
	private static final int CLASS_OUT = 0x21;
	/**
	 * The CDC SET_LINE_CODING request, sent with the seven-byte line coding built in setup.
	 */
	private static final int SET_LINE_REQUEST = 0x20;
	private static final int SET_CONTROL_REQUEST = 0x22;
	/**
	 * In SET_CONTROL_LINE_STATE, bit 0 raises DTR and bit 1 raises RTS.
	 */
	private static final int CONTROL_DTR_RTS = 0x03;

	// UART state bits in byte 8 of an interrupt packet
	private static final int STATE_INDEX = 8;
	private static final int STATE_DCD = 0x01;
	private static final int STATE_DSR = 0x02;
	private static final int STATE_RI = 0x08;
	private static final int STATE_CTS = 0x80;

	private static final int TIMEOUT = 1000;
	private static final int READ_TIMEOUT = 50;

	private Context context;
	private UsbManager usbManager;
	private PL2303callback callback;

	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointInterrupt;
	/**
	 * volatile because the status thread reads it in its loop while close writes it from another
	 * thread.
	 */
	private volatile boolean connected;

	public PL2303driver(Context context, PL2303callback callback)
	{
		this.context = context;
		this.callback = callback;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public ArrayList<UsbDevice> getDeviceList()
	{
		ArrayList<UsbDevice> devices = new ArrayList<UsbDevice>();
		for (UsbDevice usbDevice : usbManager.getDeviceList().values())
		{
			if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == PRODUCT_ID)
				devices.add(usbDevice);
		}
		return devices;
	}

	public void open(UsbDevice usbDevice) throws IOException
	{
		// The permission request is asynchronous; open returns here without throwing and without
		// connecting, and only a later call to open reaches the device.
		if (!usbManager.hasPermission(usbDevice))
		{
			usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
			callback.onInitFailed("No permission for USB device " + usbDevice.getDeviceName());
			return;
		}

		connection = usbManager.openDevice(usbDevice);
		if (connection == null)
			throw new IOException("Could not open USB device " + usbDevice.getDeviceName());

		usbInterface = usbDevice.getInterface(0);
		if (!connection.claimInterface(usbInterface, true))
		{
			connection.close();
			throw new IOException("Could not claim USB interface");
		}

		// Endpoints are sorted by type and direction; one that is absent stays null, and the
		// status thread starts only when an interrupt endpoint was found.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
				endpointInterrupt = endpoint;
			else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				endpointIn = endpoint;
			else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
				endpointOut = endpoint;
		}

		// the chip's initialisation sequence
		vendorRead(0x8484);
		// The steps run in this fixed order, and each one throws if the device refuses it.
		vendorWrite(0x0404, 0);
		vendorRead(0x8484);
		vendorRead(0x8383);
		vendorRead(0x8484);
		vendorWrite(0x0404, 1);
		vendorRead(0x8484);
		vendorRead(0x8383);
		vendorWrite(0, 1);
		vendorWrite(1, 0);
		vendorWrite(2, 0x44);

		device = usbDevice;
		// Set before the status thread starts, so its loop passes its first check.
		connected = true;

		if (endpointInterrupt != null)
			startStatusThread();

		callback.onInitSuccess();
	}

	public void setup(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) throws IOException
	{
		int baud = baudRate.getValue();
		// The baud rate goes in little-endian: 9600 is 0x2580, giving 0x80, 0x25, 0, 0. Stop bits
		// use the CDC codes 0 for one and 2 for two.
		byte[] lineCoding = new byte[] {
				(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
				(byte) (stopBits == StopBits.S2 ? 2 : 0),
				(byte) parity.getValue(),
				(byte) dataBits.getValue() };

		if (connection.controlTransfer(CLASS_OUT, SET_LINE_REQUEST, 0, 0, lineCoding, lineCoding.length, TIMEOUT) < 0)
			throw new IOException("Device refused the line settings");

		if (connection.controlTransfer(CLASS_OUT, SET_CONTROL_REQUEST, CONTROL_DTR_RTS, 0, null, 0, TIMEOUT) < 0)
			throw new IOException("Device refused DTR/RTS");

		// Writes 0x61 to register 0 for RTSCTS and 0 for every other FlowControl.
		vendorWrite(0, flowControl == FlowControl.RTSCTS ? 0x61 : 0);
	}

	public void write(byte[] data, int offset, int length) throws IOException
	{
		if (connection.bulkTransfer(endpointOut, data, offset, length, TIMEOUT) < 0)
			throw new IOException("Write to the device failed");
	}

	/**
	 * Each read hands out what one bulk IN transfer brings, and -1 when nothing came within
	 * READ_TIMEOUT. Closing the stream leaves the device open.
	 */
	public InputStream getInputStream()
	{
		return new UsbInputStream(connection, endpointIn, READ_TIMEOUT);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void close()
	{
		connected = false;
		// Before a successful open there is no connection, so only the flag is cleared.
		if (connection != null)
		{
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	}

	public int getDeviceId()
	{
		return (device != null) ? device.getDeviceId() : 0;
	}

	private void vendorRead(int value) throws IOException
	{
		byte[] buffer = new byte[1];
		// The byte read back is discarded; only a failed transfer matters.
		if (connection.controlTransfer(VENDOR_READ, VENDOR_REQUEST, value, 0, buffer, 1, TIMEOUT) < 0)
			throw new IOException("Device refused vendor read " + Integer.toHexString(value));
	}

	private void vendorWrite(int value, int index) throws IOException
	{
		if (connection.controlTransfer(VENDOR_WRITE, VENDOR_REQUEST, value, index, null, 0, TIMEOUT) < 0)
			throw new IOException("Device refused vendor write " + Integer.toHexString(value));
	}

	// Reports each line whose state changed, as long as the device is open.
	private void startStatusThread()
	{
		Thread statusThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] packet = new byte[endpointInterrupt.getMaxPacketSize()];
				// Because this starts at 0, the first packet reports every line that is already
				// on.
				int previous = 0;
				while (connected)
				{
					// Each transfer waits up to TIMEOUT, so close takes effect within about a
					// second.
					int length = connection.bulkTransfer(endpointInterrupt, packet, packet.length, TIMEOUT);
					// A failed transfer (-1) or a packet too short to hold byte 8 is skipped.
					if (length <= STATE_INDEX)
						continue;

					int state = packet[STATE_INDEX] & 0xFF;
					// XOR marks changed bits: previous 0x01 and state 0x81 give 0x80, so only
					// onCTS(true) fires.
					int changed = state ^ previous;
					previous = state;

					if ((changed & STATE_DCD) != 0)
						callback.onDCD((state & STATE_DCD) != 0);
					if ((changed & STATE_DSR) != 0)
						callback.onDSR((state & STATE_DSR) != 0);
					if ((changed & STATE_RI) != 0)
						callback.onRI((state & STATE_RI) != 0);
					if ((changed & STATE_CTS) != 0)
						callback.onCTS((state & STATE_CTS) != 0);
				}
			}
		});
		// As a daemon it does not keep the process alive if close is never called.
		statusThread.setDaemon(true);
		statusThread.start();
	}
}
