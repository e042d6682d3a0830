/*
 * Holds status values that a reader reports: its serial, transponder count, last event position
 * and clock. It is handed to SerialPortListener.connected. There is no validation. Until a setter
 * runs, the serial and clock are null and the two ints are 0.
 */
package ch.renvilia.readerplusmanager;

import java.util.Calendar;

public class ReaderInfo {
    private String readerSerial;
    private int readerTransponderCount;
    private int readerLastEventPosition;
    private Calendar readerClock;

    public String getReaderSerial() {
        return readerSerial;
    }

    public void setReaderSerial(String readerSerial) {
        this.readerSerial = readerSerial;
    }

    public int getReaderLastEventPosition() {
        return readerLastEventPosition;
    }

    public void setReaderLastEventPosition(int readerLastEventPosition) {
        this.readerLastEventPosition = readerLastEventPosition;
    }

    public int getReaderTransponderCount() {
        return readerTransponderCount;
    }

    public void setReaderTransponderCount(int readerTransponderCount) {
        this.readerTransponderCount = readerTransponderCount;
    }

    public Calendar getReaderClock() {
        return readerClock;
    }

    public void setReaderClock(Calendar readerClock) {
        this.readerClock = readerClock;
    }
    
    
}
