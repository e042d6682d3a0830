/*
 * Pins FTDIdriver.baudRateDivisor to fixed encoded values at 9600, 115200, 2,000,000 and 3,000,000
 * baud, with the two highest rates giving 1 and 0.
 */
package ch.renvilia.usb2seriallib.ftdi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FTDIdriverTest {
    @Test
    public void theBaudRateDivisorCountsEighthsOfTheBaseClock() {
        assertEquals(0x4138, FTDIdriver.baudRateDivisor(9600));
        assertEquals(0x001A, FTDIdriver.baudRateDivisor(115200));
        assertEquals(0, FTDIdriver.baudRateDivisor(3000000));
        assertEquals(1, FTDIdriver.baudRateDivisor(2000000));
    }
}
