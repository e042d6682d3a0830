package ch.renvilia.usb2seriallib.ftdi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import ch.renvilia.usb2seriallib.Constants.DataBits;
import ch.renvilia.usb2seriallib.Constants.DeviceType;
import ch.renvilia.usb2seriallib.Constants.FlowControl;
import ch.renvilia.usb2seriallib.Constants.Parity;
import ch.renvilia.usb2seriallib.Constants.StopBits;
import ch.renvilia.usb2seriallib.DeviceCallback;
import ch.renvilia.usb2seriallib.UsbInputStream;

import java.io.InputStream;

/**
 * FTDI USB serial chips on Android's USB host API, set up by FTDI's vendor requests. Every bulk IN
 * packet starts with the chip's two modem status bytes, which the input stream skips.
 */
public class FTDIdriver
{
	private static final String ACTION_USB_PERMISSION = "ch.renvilia.usb2seriallib.USB_PERMISSION";
	private static final int VENDOR_ID = 0x0403;

	private static final int REQTYPE_OUT = 0x40;
	private static final int SIO_RESET = 0;
	private static final int SIO_SET_FLOW_CTRL = 2;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;
	// XOFF and XON characters, DC3 and DC1
	private static final int XOFF_XON = 0x1311;
	private static final int STATUS_LENGTH = 2;

	private static final int TIMEOUT = 1000;
	private static final int READ_TIMEOUT = 50;

	// fractions of the divisor in eighths, as the chip encodes them
	private static final int[] DIVISOR_FRACTION = { 0, 3, 2, 4, 1, 5, 6, 7 };

	// handshake bits for each FlowControl, in its order: OFF, RTSCTS, RFRCTS, DTRDSR, XONXOFF
	private static final int[] FLOW_HANDSHAKE = { 0, 1, 1, 2, 4 };

	private Context context;
	private UsbManager usbManager;
	private DeviceCallback callback;

	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private boolean connected;

	public FTDIdriver(Context context, UsbManager usbManager, DeviceCallback callback)
	{
		this.context = context;
		this.usbManager = usbManager;
		this.callback = callback;
	}

	public void begin(int baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
	{
		UsbDevice usbDevice = null;
		for (UsbDevice attached : usbManager.getDeviceList().values())
		{
			if (attached.getVendorId() == VENDOR_ID)
			{
				usbDevice = attached;
				break;
			}
		}

		if (usbDevice == null)
		{
			callback.onInitFailed("No serial port device found!");
			return;
		}

		if (!usbManager.hasPermission(usbDevice))
		{
			usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
			callback.onInitFailed("No permission for USB device " + usbDevice.getDeviceName());
			return;
		}

		connection = usbManager.openDevice(usbDevice);
		if (connection == null)
		{
			callback.onInitFailed("Could not open USB device " + usbDevice.getDeviceName());
			return;
		}

		usbInterface = usbDevice.getInterface(0);
		if (!connection.claimInterface(usbInterface, true))
		{
			connection.close();
			callback.onInitFailed("Could not claim USB interface");
			return;
		}

		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				endpointIn = endpoint;
			else
				endpointOut = endpoint;
		}

		// Multi-port chips address port A as 1, single-port chips as 0.
		int port = (usbDevice.getInterfaceCount() > 1) ? 1 : 0;
		int divisor = baudRateDivisor(baudRate);
		// data bits in bits 0-7, parity in bits 8-10, stop bits in bits 11-12 (0 = 1, 2 = 2)
		int data = dataBits.getValue() | (parity.getValue() << 8) | ((stopBits == StopBits.S2 ? 2 : 0) << 11);
		// handshake in the high byte of the index
		int flow = FLOW_HANDSHAKE[flowControl.ordinal()];

		if (connection.controlTransfer(REQTYPE_OUT, SIO_RESET, 0, port, null, 0, TIMEOUT) < 0
				|| connection.controlTransfer(REQTYPE_OUT, SIO_SET_BAUD_RATE, divisor & 0xFFFF, ((divisor >> 16) << 8) | port, null, 0, TIMEOUT) < 0
				|| connection.controlTransfer(REQTYPE_OUT, SIO_SET_DATA, data, port, null, 0, TIMEOUT) < 0
				|| connection.controlTransfer(REQTYPE_OUT, SIO_SET_FLOW_CTRL, (flowControl == FlowControl.XONXOFF) ? XOFF_XON : 0, (flow << 8) | port, null, 0, TIMEOUT) < 0)
		{
			connection.releaseInterface(usbInterface);
			connection.close();
			callback.onInitFailed("Device refused the line settings");
			return;
		}

		device = usbDevice;
		connected = true;
		callback.onInitSuccess(DeviceType.FTDI, device.getDeviceId());
	}

	// The divisor of the chip's 3 MHz base clock, in eighths.
	static int baudRateDivisor(int baudRate)
	{
		int eighths = (3000000 * 8 + baudRate / 2) / baudRate;
		int divisor = (eighths >> 3) | (DIVISOR_FRACTION[eighths & 7] << 14);

		// 3 and 2 MBaud have codes of their own
		if (divisor == 1)
			divisor = 0;
		else if (divisor == 0x4001)
			divisor = 1;

		return divisor;
	}

	public void write(byte[] data)
	{
		connection.bulkTransfer(endpointOut, data, data.length, TIMEOUT);
	}

	/**
	 * Bulk IN packets without the modem status bytes they begin with; a packet without payload
	 * reads as -1.
	 */
	public InputStream getInputStream()
	{
		return new UsbInputStream(connection, endpointIn, READ_TIMEOUT, STATUS_LENGTH);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void end()
	{
		connected = false;
		connection.releaseInterface(usbInterface);
		connection.close();
	}

	public int getDeviceId()
	{
		return (device != null) ? device.getDeviceId() : 0;
	}
}
