/*
 * Drives the reader over a serial device: connect opens the port, and once the device reports
 * ready, the INFO answer fills readerInfo before the listener hears connected. Event, transponder
 * and polling operations go through runInBackground, which ends and joins the previous worker
 * before starting the next one. Results, progress, aborts and exceptions all reach the listener
 * from that worker. Every request passes through command, whose lock keeps a request and its
 * answer together even when a direct call such as getReaderParameters meets a running worker.
 * disconnect and stopReadTransponder reach the worker only through the volatile abort and
 * readingTransponder flags.
 */
package ch.renvilia.readerplusmanager;

import android.content.Context;
import android.util.Log;

import ch.renvilia.readerplusmanager.data.Event;
import ch.renvilia.readerplusmanager.data.Event1;
import ch.renvilia.readerplusmanager.data.Event2;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.data.Transponder;
import ch.renvilia.usb2seriallib.Constants.BaudRate;
import ch.renvilia.usb2seriallib.Constants.DataBits;
import ch.renvilia.usb2seriallib.Constants.DeviceType;
import ch.renvilia.usb2seriallib.Constants.FlowControl;
import ch.renvilia.usb2seriallib.Constants.Parity;
import ch.renvilia.usb2seriallib.Constants.StopBits;
import ch.renvilia.usb2seriallib.DeviceCallback;
import ch.renvilia.usb2seriallib.SerialPortDevice;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Speaks the reader's protocol: one ASCII command at a time, ended by CR, answered the same way.
 * connect, disconnect and the single commands work on the calling thread; the longer operations
 * run on one worker thread at a time and report through the listener from it.
 */
public class SerialPortHandler implements DeviceCallback
{
	private static final String TAG = "SerialPortHandler";
	/**
	 * Each answer is read up to this carriage return; the trim in command then drops it.
	 */
	private static final Byte TERMINATOR = Byte.valueOf((byte) 0x0D);
	private static final String CLOCK_FORMAT = "yyyyMMddHHmmss";
	private static final String NO_TRANSPONDER = "NONE";
	/**
	 * Milliseconds the polling loop sleeps between FIELD commands.
	 */
	private static final int READ_TRANSPONDER_INTERVAL = 200;

	private Context context;
	private SerialPortListener listener;
	private SerialPortDevice device;
	/**
	 * Filled by readInfo on connect and again at the start of getEvents and getTransponders;
	 * setReaderClock and setReaderSerial update it once the reader accepts the change.
	 */
	private ReaderInfo readerInfo;

	private final Object commandLock = new Object();
	private Thread worker;
	/**
	 * Set by disconnect and cleared only when the next operation starts; checkAbort turns it into
	 * an InterruptedException inside the worker.
	 */
	private volatile boolean abort;
	/**
	 * Keeps the FIELD polling loop running; stopReadTransponder clears it, and so does every
	 * runInBackground before it joins, so a new operation never waits behind an endless poll.
	 */
	private volatile boolean readingTransponder;

	public SerialPortHandler(Context context)
	{
		this.context = context;
	}

	public void setHandlerListener(SerialPortListener listener)
	{
		this.listener = listener;
	}

	public void connect()
	{
		device = new SerialPortDevice(context, this);
		// The line is fixed at 9600 baud, 8N1, no flow control; only the device type comes from
		// the preferences. The outcome arrives later through onInitSuccess or onInitFailed.
		device.open(PrefStore.getSerialportDeviceType(context), BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
	}

	@Override
	public void onInitSuccess(DeviceType type, int id)
	{
		try
		{
			readerInfo = new ReaderInfo();
			// A reader that fails INFO counts as a failed connection: the device is released, and
			// the listener gets a message but never connected.
			readInfo();
		} catch (Exception ex) {
			device.cleanup();
			listener.receiveMessage(ex.getMessage());
			return;
		}
		listener.connected(id, readerInfo);
	}

	@Override
	public void onInitFailed(String reason)
	{
		listener.receiveMessage(reason);
	}

	/**
	 * A running operation is cut short first and reports aborted.
	 */
	public void disconnect()
	{
		abort = true;
		// Waits until the worker reaches a checkAbort and ends, so the device is not cleaned up
		// under a running command.
		waitForWorker();

		if (device != null)
			device.cleanup();

		listener.disconnected();
	}

	public boolean isConnected()
	{
		return (device != null) ? device.isConnected() : false;
	}

	public void getEvents(final int indexStart, final int maxEvents, final Reader reader)
	{
		runInBackground(new Operation()
		{
			@Override
			public void run() throws Exception
			{
				readInfo();
				int readerLastPosition = readerInfo.getReaderLastEventPosition();
				// Stops at the reader's last position or after maxEvents, whichever comes first;
				// indexStart 10, maxEvents 50 and a reader at 35 fetch positions 11 to 35.
				int lastPosition = Math.min(readerLastPosition, indexStart + maxEvents);

				List<Event> events = new ArrayList<Event>();
				int lastImportedPosition = reader.getLastImportedEventPosition();
				long lastImportedTimestamp = reader.getLastImportedEventTimestamp();

				for (int position = indexStart + 1; position <= lastPosition; position++)
				{
					checkAbort();
					// Field 1 is the clock, field 2 is passed on as text, and fields 3 and 4 index
					// the Event1 and Event2 enums. An index outside an enum throws and ends the
					// operation through exceptionOccured.
					String[] fields = split(command("EVENT " + position), 5);
					Event event = new Event(parseClock(fields[1]).getTimeInMillis(), fields[2],
							Event1.values()[Integer.parseInt(fields[3])],
							Event2.values()[Integer.parseInt(fields[4])],
							reader.getID());
					events.add(event);

					lastImportedPosition = position;
					lastImportedTimestamp = event.getTimestamp();
					// With indexStart 10 and lastPosition 35, position 20 reports 40 percent. The
					// loop runs only when lastPosition exceeds indexStart, so the divisor is never
					// zero.
					listener.progressUpdate((position - indexStart) * 100 / (lastPosition - indexStart));
				}

				listener.getEventsCompleted(events, lastImportedPosition, lastImportedTimestamp, readerLastPosition);
			}
		});
	}

	public void updateEvents(Reader reader)
	{
		// maxEvents makes indexStart + maxEvents exactly Integer.MAX_VALUE, which cannot overflow
		// and leaves the reader's last position as the only limit.
		getEvents(reader.getLastImportedEventPosition(), Integer.MAX_VALUE - reader.getLastImportedEventPosition(), reader);
	}

	public void getTransponders(Reader reader)
	{
		runInBackground(new Operation()
		{
			@Override
			public void run() throws Exception
			{
				readInfo();
				int count = readerInfo.getReaderTransponderCount();
				List<Transponder> transponders = new ArrayList<Transponder>();

				for (int index = 0; index < count; index++)
				{
					checkAbort();
					// Indices start at 0, whereas event positions start at 1. Field 0 is the ID,
					// and fields 1 to 4 are windows 0 to 3.
					String[] fields = split(command("TRANSPONDER " + index), 5);
					Transponder transponder = new Transponder(fields[0], "");
					List<TimeWindow> timeWindows = new ArrayList<TimeWindow>();
					for (int window = 0; window < 4; window++)
						timeWindows.add(parseTimeWindow(fields[window + 1], window));
					transponder.setTimeWindows(timeWindows);
					transponders.add(transponder);

					// count is at least 1 inside the loop; with 4 transponders the updates are 25,
					// 50, 75 and 100.
					listener.progressUpdate((index + 1) * 100 / count);
				}

				listener.getTranspondersCompleted(transponders);
			}
		});
	}

	public void setTransponders(Reader reader, final List<Transponder> transponders)
	{
		runInBackground(new Operation()
		{
			@Override
			public void run() throws Exception
			{
				// Because the reader's list is emptied first, an aborted or failed upload leaves
				// it holding only the transponders added so far.
				expectOk("CLEAR");

				for (int i = 0; i < transponders.size(); i++)
				{
					checkAbort();
					Transponder transponder = transponders.get(i);
					String[] windows = new String[4];
					for (TimeWindow timeWindow : transponder.getTimeWindows())
						windows[timeWindow.getIndex()] = formatTimeWindow(timeWindow);

					StringBuilder add = new StringBuilder("ADD ").append(transponder.getTransponderID());
					for (String window : windows)
						add.append(',').append(window);
					expectOk(add.toString());

					listener.progressUpdate((i + 1) * 100 / transponders.size());
				}

				listener.setTranspondersCompleted(transponders);
			}
		});
	}

	public ReaderParameters getReaderParameters() throws Exception
	{
		// Runs on the caller's thread. The answer carries flags, switch time and switch type.
		String[] fields = split(command("PARAM"), 3);
		ReaderParameters readerParameters = new ReaderParameters();
		setFlags(readerParameters, Integer.parseInt(fields[0]));
		readerParameters.setSwitchtime(Integer.parseInt(fields[1]));
		readerParameters.setSwitchtype(Integer.parseInt(fields[2]));
		return readerParameters;
	}

	public void setReaderParameters(ReaderParameters readerParameters) throws Exception
	{
		expectOk("PARAM=" + getFlags(readerParameters) + "," + readerParameters.getSwitchtime() + "," + readerParameters.getSwitchtype());
	}

	public void startReadTransponder()
	{
		runInBackground(true, new Operation()
		{
			@Override
			public void run() throws Exception
			{
				// Only a change of ID is reported. NONE resets the last ID, so a transponder that
				// is removed and shown again is reported again.
				String lastTransponderId = null;
				while (readingTransponder)
				{
					checkAbort();
					String transponderId = command("FIELD");
					if (transponderId.equals(NO_TRANSPONDER))
						transponderId = null;
					else if (!transponderId.equals(lastTransponderId))
						listener.readTransponder(transponderId);
					lastTransponderId = transponderId;

					// Stopping takes effect at the next loop check, so up to one interval plus one
					// command later.
					Thread.sleep(READ_TRANSPONDER_INTERVAL);
				}
			}
		});
	}

	public void stopReadTransponder()
	{
		readingTransponder = false;
	}

	public void setReaderClock(Calendar clock) throws Exception
	{
		expectOk("CLOCK=" + new SimpleDateFormat(CLOCK_FORMAT).format(clock.getTime()));
		// Updated only after the reader answers OK; a refused command throws before this line.
		readerInfo.setReaderClock(clock);
	}

	public void setReaderSerial(String readerSerial) throws Exception
	{
		expectOk("SERIAL=" + readerSerial);
		readerInfo.setReaderSerial(readerSerial);
	}

	public void startTestProgressCallback()
	{
		runInBackground(new Operation()
		{
			@Override
			public void run() throws Exception
			{
				// Eleven updates from 0 to 100, about 100 ms apart.
				for (int progress = 0; progress <= 100; progress += 10)
				{
					checkAbort();
					listener.progressUpdate(progress);
					Thread.sleep(100);
				}
				listener.testProgressCompleted();
			}
		});
	}

	// --- the protocol ---

	/**
	 * Sends INFO and keeps its answer in the ReaderInfo that connected handed on.
	 */
	private void readInfo() throws Exception
	{
		// The fields are serial, transponder count, last event position and clock, in that order.
		String[] fields = split(command("INFO"), 4);
		readerInfo.setReaderSerial(fields[0]);
		readerInfo.setReaderTransponderCount(Integer.parseInt(fields[1]));
		readerInfo.setReaderLastEventPosition(Integer.parseInt(fields[2]));
		readerInfo.setReaderClock(parseClock(fields[3]));
	}

	/**
	 * No answer, an empty one or ERR is a failure.
	 */
	private String command(String command) throws IOException
	{
		boolean debug = PrefStore.getDebugEnabled(context);
		if (debug)
			Log.d(TAG, "> " + command);

		byte[] response;
		// One command and its answer complete before the next starts, whichever thread sends it.
		synchronized (commandLock)
		{
			// Without a device the response is null, which becomes an empty answer below and so an
			// IOException.
			response = (device != null) ? device.sendCommandAndReadResponse((command + "\r").getBytes("US-ASCII"), TERMINATOR,
					PrefStore.getSerialportReceiveTimeout(context), PrefStore.getSerialportTotalReceiveTimeout(context)) : null;
		}
		String answer = (response != null) ? new String(response, "US-ASCII").trim() : "";

		if (debug)
			Log.d(TAG, "< " + answer);

		if (answer.length() == 0)
			throw new IOException("No answer from the reader to " + command);
		if (answer.equals("ERR"))
			throw new IOException("The reader refused " + command);

		return answer;
	}

	private void expectOk(String command) throws IOException
	{
		String answer = command(command);
		if (!answer.equals("OK"))
			throw new IOException("Unexpected answer to " + command + ": " + answer);
	}

	private static String[] split(String answer, int count) throws IOException
	{
		// The -1 limit keeps trailing empty fields, so an answer ending in a comma still counts
		// its last field; the count must match exactly.
		String[] fields = answer.split(",", -1);
		if (fields.length != count)
			throw new IOException("Unexpected answer from the reader: " + answer);
		return fields;
	}

	static Calendar parseClock(String clock) throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat(CLOCK_FORMAT);
		// Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
		// over.
		format.setLenient(false);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(clock));
		return calendar;
	}

	/**
	 * HHMM-HHMM-ddddddd: from, to, then Monday to Sunday as 1 or 0.
	 */
	static TimeWindow parseTimeWindow(String text, int index) throws IOException
	{
		if (!text.matches("\\d{4}-\\d{4}-[01]{7}"))
			throw new IOException("Unexpected time window from the reader: " + text);

		// For 0800-1730-1111100 this gives from 08:00, to 17:30, Monday to Friday on and the
		// weekend off. The dashes at positions 4 and 9 fall between the substrings.
		return new TimeWindow(0, 0,
				Integer.parseInt(text.substring(0, 2)), Integer.parseInt(text.substring(2, 4)),
				Integer.parseInt(text.substring(5, 7)), Integer.parseInt(text.substring(7, 9)),
				text.charAt(10) == '1', text.charAt(11) == '1', text.charAt(12) == '1', text.charAt(13) == '1',
				text.charAt(14) == '1', text.charAt(15) == '1', text.charAt(16) == '1', index);
	}

	static String formatTimeWindow(TimeWindow timeWindow)
	{
		boolean[] days = { timeWindow.getMonday(), timeWindow.getTuesday(), timeWindow.getWednesday(), timeWindow.getThursday(),
				timeWindow.getFriday(), timeWindow.getSaturday(), timeWindow.getSunday() };
		// Inverse of parseTimeWindow: %02d pads each part, so 8:05 to 17:30 on Monday only becomes
		// 0805-1730-1000000.
		StringBuilder text = new StringBuilder(String.format("%02d%02d-%02d%02d-",
				timeWindow.getFromHour(), timeWindow.getFromMinute(), timeWindow.getToHour(), timeWindow.getToMinute()));
		for (boolean day : days)
			text.append(day ? '1' : '0');
		return text.toString();
	}

	/**
	 * Bit n of the reader's flags byte is the parameter named bitN_.
	 */
	static int getFlags(ReaderParameters p)
	{
		boolean[] bits = { p.isBit0_impulsemode(), p.isBit1_retrigger(), p.isBit2_saveunauthorizedevents(), p.isBit3_eventsavemode(),
				p.isBit4_switchrelais(), p.isBit5_readerbuttonswitchrelais(), p.isBit6_readerbuttontag0(), p.isBit7_sendtransponderevents() };
		int flags = 0;
		for (int bit = 0; bit < bits.length; bit++)
			if (bits[bit])
				flags |= 1 << bit;
		return flags;
	}

	static void setFlags(ReaderParameters p, int flags)
	{
		// Bits above 7 are ignored.
		p.setBit0_impulsemode((flags & 0x01) != 0);
		p.setBit1_retrigger((flags & 0x02) != 0);
		p.setBit2_saveunauthorizedevents((flags & 0x04) != 0);
		p.setBit3_eventsavemode((flags & 0x08) != 0);
		p.setBit4_switchrelais((flags & 0x10) != 0);
		p.setBit5_readerbuttonswitchrelais((flags & 0x20) != 0);
		p.setBit6_readerbuttontag0((flags & 0x40) != 0);
		p.setBit7_sendtransponderevents((flags & 0x80) != 0);
	}

	// --- the worker ---

	private interface Operation
	{
		void run() throws Exception;
	}

	/**
	 * Called between commands, so an abort takes effect only between steps, never in the middle of
	 * one.
	 */
	private void checkAbort() throws InterruptedException
	{
		if (abort)
			throw new InterruptedException("Disconnected");
	}

	private void runInBackground(Operation operation)
	{
		runInBackground(false, operation);
	}

	/**
	 * Waits for the operation before, after ending a transponder read that nobody stopped.
	 */
	private synchronized void runInBackground(boolean readTransponder, final Operation operation)
	{
		// Clearing this first lets a running FIELD poll leave its loop; otherwise the join would
		// never return.
		readingTransponder = false;
		waitForWorker();
		// Reset only after the previous worker has ended, so that worker still saw the abort meant
		// for it.
		abort = false;
		readingTransponder = readTransponder;

		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					operation.run();
				} catch (Exception ex) {
					// Any exception while abort is set is reported as aborted, whatever its cause.
					if (abort)
						listener.aborted();
					else
						listener.exceptionOccured(ex);
				}
			}
		});
		worker.start();
	}

	private void waitForWorker()
	{
		Thread running = worker;
		// A worker that starts the next operation from a listener callback would otherwise join
		// itself and block forever.
		if (running != null && running != Thread.currentThread())
		{
			try
			{
				running.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status for the caller; the wait then ends before the
				// worker has finished.
				Thread.currentThread().interrupt();
			}
		}
	}
}
