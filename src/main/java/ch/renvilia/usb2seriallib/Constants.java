/*
 * Holds the enums that callers pass to SerialPortDevice.open to pick a driver and describe the
 * line settings. Each enum except FlowControl stores one int in its constructor and returns it
 * unchanged from getValue.
 */
package ch.renvilia.usb2seriallib;

public class Constants {
	
	/**
	 * AUTO makes SerialPortDevice.open choose PROFILIC when a matching Prolific device is attached
	 * and FTDI otherwise.
	 */
	public enum DeviceType
	{
		AUTO(0),
		PROFILIC(1),
		FTDI(2);
		
		private final int deviceType;
		
		private DeviceType(int deviceType)
		{
			this.deviceType = deviceType;
		}
		
		public int getValue()
		{
			return this.deviceType;
		}
	}
	
	public enum FlowControl
	{
		OFF,
		RTSCTS,		// RTS/CTS hardware flow control
		RFRCTS,	    // RTR/CTS hardware flow control
		DTRDSR,		// DTR/DSR hardware flow control
		XONXOFF
	}
	
	public enum Parity
	{
		NONE(0),
		ODD(1),
		EVEN(2);
		
		private final int parity;
		
		private Parity(int parity)
		{
			this.parity = parity;
		}
		
		public int getValue()
		{
			return this.parity;
		}
	}
	
	public enum StopBits
	{
		S1(1),
		S2(2);
		
		private final int stopBits;
		
		private StopBits(int stopBits)
		{
			this.stopBits = stopBits;
		}
		
		public int getValue()
		{
			return this.stopBits;
		}
	}
	
	public enum DataBits
	{
		D5(5),
		D6(6),
		D7(7),
		D8(8);
		
		private final int dataBits;
		
		private DataBits(int dataBits)
		{
			this.dataBits = dataBits;
		}
		
		public int getValue()
		{
			return this.dataBits;
		}
	}

	/**
	 * getValue equals the number in the constant's name, e.g. B9600 gives 9600; FTDIdevice.open
	 * passes this int to its driver rather than the enum.
	 */
	public enum BaudRate 
	{
		B0(0),
		B75(75),
		B150(150),
		B300(300),
		B600(600),
		B1200(1200),
		B1800(1800),
		B2400(2400),
	    B4800(4800),
	    B9600(9600),
	    B19200(19200),
	    B38400(38400),
	    B57600(57600),
	    B115200(115200),
	    B230400(230400),
	    B460800(460800),
	    B614400(614400),
	    B921600(921600),
	    B1228800(1228800),
	    B2457600(2457600),
	    B3000000(3000000),
	    B6000000(6000000);
	    
	    private final int baudRate;
	    
	    private BaudRate(int baudRate) {
	      this.baudRate = baudRate;
	    }
	    
	    public int getValue() {
	      return this.baudRate;
	    }	    
	};
}
