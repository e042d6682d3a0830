/*
 * Stand-in for an RFID access reader and its USB serial adapter (Prolific PL2303 or FTDI), so that
 * the app runs here under Robolectric. It is not a rebuilt device: it keeps a serial, a clock (an
 * offset to this machine's time), the parameters, a transponder table with four time windows each
 * and an event log, and answers the reader protocol of shared/reader-protocol.md from that state.
 * ShadowReaderUsbDeviceConnection carries the bytes between the app's drivers and this class.
 */
package readerstandin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public class ReaderStandIn {
    public enum Adapter {
        PL2303(0x067B, 0x2303), FTDI(0x0403, 0x6001);

        final int vendorId;
        final int productId;

        Adapter(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }
    }

    private static final String WINDOW = "\\d{4}-\\d{4}-[01]{7}";
    private static final int FTDI_PACKET = 64;
    /**
     * Sent unchanged at the head of every packet. A real FTDI chip also starts each packet with
     * two status bytes, but their values follow its modem and line state.
     */
    private static final byte[] FTDI_STATUS = { 0x01, 0x60 };

    private static final Map<UsbDevice, ReaderStandIn> attached = new IdentityHashMap<UsbDevice, ReaderStandIn>();

    final Adapter adapter;
    private String serial;
    private long clockOffset;
    private int flags;
    private int switchtime = 5;
    private int switchtype;
    private final List<String> transponders = new ArrayList<String>();
    private final List<String> events = new ArrayList<String>();
    private String field;

    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private ReaderStandIn(Adapter adapter, String serial) {
        this.adapter = adapter;
        this.serial = serial;
    }

    /**
     * Lists the reader's adapter in the UsbManager, with permission, as when a user plugs it in.
     */
    public static ReaderStandIn attach(Adapter adapter, String serial) {
        ReaderStandIn reader = new ReaderStandIn(adapter, serial);
        UsbDevice device = reader.device();
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The second argument grants the app permission at once, whereas on an Android device a
        // newly attached USB device needs the user's grant before the app may open it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        synchronized (attached) {
            attached.put(device, reader);
        }
        return reader;
    }

    static ReaderStandIn of(UsbDevice device) {
        synchronized (attached) {
            return attached.get(device);
        }
    }

    private UsbDevice device() {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        if (adapter == Adapter.PL2303) {
            usbInterface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1), bulkOut,
                    new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        } else {
            usbInterface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), bulkOut });
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        // Every ReaderStandIn gets this same device name, whereas a real host gives each attached
        // device its own path.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", adapter.vendorId, adapter.productId, 0, 0, 0, null, adapter.name(),
                "1.0", new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /**
     * Puts a tag in the antenna field and logs the reader's decision at its clock.
     */
    public synchronized void present(String transponderId) {
        field = transponderId;
        Calendar now = clock();
        int event1 = 0; // AccessDenied
        for (String transponder : transponders) {
            String[] fields = transponder.split(",");
            if (fields[0].equals(transponderId)) {
                event1 = 2; // AccessDeniedAtTime
                for (int window = 1; window <= 4; window++) {
                    if (holds(fields[window], now)) {
                        event1 = 1; // AccessGranted
                    }
                }
            }
        }
        events.add(format(now) + "," + transponderId + "," + event1 + ",3"); // TransponderEntersField
    }

    private static boolean holds(String window, Calendar time) {
        int hhmm = time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE);
        int weekday = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 .. Sunday 6
        return window.charAt(10 + weekday) == '1'
                && Integer.parseInt(window.substring(0, 4)) <= hhmm && hhmm <= Integer.parseInt(window.substring(5, 9));
    }

    /**
     * The reader's answer to one command line, without its CR.
     */
    public synchronized String answer(String line) {
        try {
            if (line.equals("INFO")) {
                return serial + "," + transponders.size() + "," + events.size() + "," + format(clock());
            } else if (line.startsWith("SERIAL=") && line.length() > 7 && line.indexOf(',') < 0) {
                serial = line.substring(7);
            } else if (line.startsWith("CLOCK=")) {
                clockOffset = parse(line.substring(6)) - System.currentTimeMillis();
            } else if (line.startsWith("EVENT ")) {
                int position = Integer.parseInt(line.substring(6));
                return position + "," + events.get(position - 1);
            } else if (line.startsWith("TRANSPONDER ")) {
                return transponders.get(Integer.parseInt(line.substring(12)));
            } else if (line.equals("CLEAR")) {
                transponders.clear();
            } else if (line.startsWith("ADD ") && line.matches("ADD [^,]+(," + WINDOW + "){4}")) {
                transponders.add(line.substring(4));
            } else if (line.equals("PARAM")) {
                return flags + "," + switchtime + "," + switchtype;
            } else if (line.startsWith("PARAM=")) {
                String[] fields = line.substring(6).split(",");
                int newFlags = Integer.parseInt(fields[0]);
                if (fields.length != 3 || newFlags < 0 || newFlags > 255) {
                    return "ERR";
                }
                flags = newFlags;
                switchtime = Integer.parseInt(fields[1]);
                switchtype = Integer.parseInt(fields[2]);
            } else if (line.equals("FIELD")) {
                return (field != null) ? field : "NONE";
            } else {
                return "ERR";
            }
            return "OK";
        } catch (RuntimeException | ParseException e) {
            return "ERR";
        }
    }

    private Calendar clock() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return clock;
    }

    private static String format(Calendar clock) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(clock.getTime());
    }

    private static long parse(String clock) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setLenient(false);
        return format.parse(clock).getTime();
    }

    // --- the adapter side, called by ShadowReaderUsbDeviceConnection ---

    /**
     * Bulk OUT: bytes are gathered up to CR, then answered.
     */
    synchronized void receive(byte[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (buffer[i] == '\r') {
                String line = new String(command.toByteArray(), StandardCharsets.US_ASCII);
                command.reset();
                byte[] answer = (answer(line) + "\r").getBytes(StandardCharsets.US_ASCII);
                pending.write(answer, 0, answer.length);
            } else {
                command.write(buffer[i]);
            }
        }
    }

    /**
     * Bulk IN: the pending answer, raw for the PL2303; for the FTDI in packets of at most 64 bytes
     * that each start with the modem status bytes. Returns how many bytes were put in the buffer.
     */
    synchronized int transmit(byte[] buffer, int offset, int length) {
        int header = 0;
        if (adapter == Adapter.FTDI) {
            System.arraycopy(FTDI_STATUS, 0, buffer, offset, FTDI_STATUS.length);
            header = FTDI_STATUS.length;
            length = Math.min(length, FTDI_PACKET);
        }
        byte[] data = pending.toByteArray();
        int n = Math.min(data.length, length - header);
        System.arraycopy(data, 0, buffer, offset + header, n);
        pending.reset();
        pending.write(data, n, data.length - n);
        return header + n;
    }
}
