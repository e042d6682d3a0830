/*
 * Stand-in for the USB connection to the reader's adapter: a Robolectric shadow of
 * UsbDeviceConnection that hands bulk OUT bytes to the attached ReaderStandIn and its answers back
 * on bulk IN, and accepts every control transfer the drivers send. An IN transfer with nothing to
 * give returns after the transfer's timeout, as the chip would.
 */
package readerstandin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection connection;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        ReaderStandIn reader = ReaderStandIn.of((UsbDevice) ReflectionHelpers.getField(connection, "mDevice"));
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.receive(buffer, offset, length);
            return length;
        }
        int n = (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) ? reader.transmit(buffer, offset, length) : 0;
        boolean payload = n > ((reader.adapter == ReaderStandIn.Adapter.FTDI) ? 2 : 0);
        if (!payload) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return (n > 0) ? n : -1;
    }
}
