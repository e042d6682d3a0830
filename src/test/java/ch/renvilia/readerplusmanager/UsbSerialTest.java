/*
 * Exercises SerialPortDevice against ReaderStandIn's PL2303 and FTDI adapters, and once through
 * the app's Connect button. open builds a device whose callback stores the detected type in opened
 * or the failure reason in failure, then opens it at 9600 baud with 8 data bits, 1 stop bit, no
 * parity and no flow control. send frames a command with CR and returns the answer as ASCII text.
 * The tests cover opening by AUTO and by explicit type, cleanup, an answer longer than one FTDI
 * packet, and the no-adapter and no-permission paths.
 */
package ch.renvilia.readerplusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ch.renvilia.usb2seriallib.Constants.BaudRate;
import ch.renvilia.usb2seriallib.Constants.DataBits;
import ch.renvilia.usb2seriallib.Constants.DeviceType;
import ch.renvilia.usb2seriallib.Constants.FlowControl;
import ch.renvilia.usb2seriallib.Constants.Parity;
import ch.renvilia.usb2seriallib.Constants.StopBits;
import ch.renvilia.usb2seriallib.DeviceCallback;
import ch.renvilia.usb2seriallib.SerialPortDevice;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import readerstandin.ReaderStandIn;

/** SerialPortDevice over the PL2303 and FTDI drivers, on the reader stand-in's USB adapter. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    /**
     * Set by onInitSuccess. It is reset to null before each open, so a type left over from an
     * earlier open cannot satisfy the assertion.
     */
    private DeviceType opened;
    private String failure;

    private SerialPortDevice open(DeviceType type) {
        // The assertions made right after open rely on this callback having already run by the
        // time open returns.
        SerialPortDevice device = new SerialPortDevice(RuntimeEnvironment.getApplication(), new DeviceCallback() {
            public void onInitSuccess(DeviceType type, int id) {
                opened = type;
            }

            public void onInitFailed(String reason) {
                failure = reason;
            }
        });
        device.open(type, BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
        return device;
    }

    private static String send(SerialPortDevice device, String command) {
        // The answer is read up to the CR byte 0x0D, which stays in it, so CLEAR comes back as OK
        // followed by CR. After cleanup the read yields null and new String would throw, which is
        // why the closed-device check calls sendCommandAndReadResponse directly.
        byte[] answer = device.sendCommandAndReadResponse((command + "\r").getBytes(StandardCharsets.US_ASCII), (byte) 0x0D, 100, 500);
        return new String(answer, StandardCharsets.US_ASCII);
    }

    private void opensWithAutoAndItsOwnType(ReaderStandIn.Adapter adapter, DeviceType type) {
        ReaderStandIn.attach(adapter, "RP-1");
        // The same attached reader serves both passes, and both requests must report the adapter's
        // concrete type.
        for (DeviceType asked : new DeviceType[] { DeviceType.AUTO, type }) {
            opened = null;
            SerialPortDevice device = open(asked);
            assertEquals(type, opened);
            assertTrue(device.isConnected());
            assertEquals("OK\r", send(device, "CLEAR"));
            device.cleanup();
            assertFalse(device.isConnected());
            device.cleanup();
            assertNull(device.sendCommandAndReadResponse("INFO\r".getBytes(StandardCharsets.US_ASCII), (byte) 0x0D, 100, 500));
        }
    }

    @Test
    public void aPl2303AdapterOpens() {
        opensWithAutoAndItsOwnType(ReaderStandIn.Adapter.PL2303, DeviceType.PROFILIC);
    }

    @Test
    public void anFtdiAdapterOpens() {
        opensWithAutoAndItsOwnType(ReaderStandIn.Adapter.FTDI, DeviceType.FTDI);
    }

    @Test
    public void aLongAnswerPassesBothReadLoopsIntact() {
        // The serial is 84 characters, so the INFO answer is 84 + 5 + 14 + 1 = 104 bytes with its
        // CR. That is more than the 62 data bytes of one 64-byte FTDI packet, so on FTDI it
        // arrives in two packets.
        String serial = "RP-`" + "0123456789".repeat(8);
        for (ReaderStandIn.Adapter adapter : ReaderStandIn.Adapter.values()) {
            ReaderStandIn reader = ReaderStandIn.attach(adapter, serial);
            reader.answer("CLOCK=20261217120000");
            SerialPortDevice device = open(DeviceType.AUTO);
            String answer = send(device, "INFO");
            // Cutting the last three characters drops the seconds and the CR, since the
            // ReaderStandIn's clock keeps running from 12:00:00. The adapter's name labels a
            // failure.
            assertEquals(adapter.name(), serial + ",0,0,202612171200", answer.substring(0, answer.length() - 3));
            assertTrue(answer.endsWith("\r"));
            device.cleanup();
        }
    }

    @Test
    public void withNoAdapterTheReasonIsShownAndNothingConnects() throws Exception {
        AppHost host = new AppHost();
        host.click(R.id.connectedreader_button_connect);
        assertEquals("No serial port device found!", ShadowToast.getTextOfLatestToast());
        assertFalse(host.service.get().isConnected());
        assertEquals("Connect", host.text(R.id.connectedreader_button_connect));

        assertFalse(open(DeviceType.PROFILIC).isConnected());
        assertEquals("No serial port device found!", failure);

        ReaderStandIn.attach(ReaderStandIn.Adapter.PL2303, "RP-1");
        UsbManager usbManager = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbManager.getDeviceList().values().iterator().next();
        // Revoking permission leaves the adapter listed but unusable, so the click reports the
        // device by name instead of finding none.
        shadowOf(usbManager).revokePermission(device, host.app.getPackageName());
        host.click(R.id.connectedreader_button_connect);
        assertEquals("No permission for USB device " + device.getDeviceName(), ShadowToast.getTextOfLatestToast());
        assertFalse(host.service.get().isConnected());
    }
}
