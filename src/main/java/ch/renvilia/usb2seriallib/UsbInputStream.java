package ch.renvilia.usb2seriallib;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.InputStream;

/**
 * Reads a bulk IN endpoint one transfer at a time. The first emptyLength bytes of each packet (a
 * chip's status bytes) are skipped, so a transfer that brings no more reads as -1; otherwise the
 * rest of the packet is handed out, across as many reads as the caller needs.
 */
public class UsbInputStream extends InputStream
{
	private final UsbDeviceConnection connection;
	private final UsbEndpoint endpoint;
	private final int timeout;
	private final int emptyLength;
	private final byte[] packet;
	private int position;
	private int count;

	public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint, int timeout)
	{
		this(connection, endpoint, timeout, 0);
	}

	public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint, int timeout, int emptyLength)
	{
		this.connection = connection;
		this.endpoint = endpoint;
		this.timeout = timeout;
		this.emptyLength = emptyLength;
		this.packet = new byte[endpoint.getMaxPacketSize()];
	}

	@Override
	public int read()
	{
		byte[] b = new byte[1];
		return (read(b, 0, 1) == 1) ? (b[0] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		if (position == count)
		{
			position = emptyLength;
			count = Math.max(connection.bulkTransfer(endpoint, packet, packet.length, timeout), 0);
			if (count <= emptyLength)
			{
				position = count = 0;
				return -1;
			}
		}

		int n = Math.min(length, count - position);
		System.arraycopy(packet, position, buffer, offset, n);
		position += n;
		return n;
	}
}
