package ch.renvilia.readerplusmanager;

import ch.renvilia.readerplusmanager.data.Event;
import ch.renvilia.readerplusmanager.data.Transponder;

import java.util.List;

/**
 * Callbacks that report serial connection events, progress, aborts, errors, transponder transfers,
 * read transponder ids, imported events, raw messages and test completion to whoever drives the
 * serial link.
 */
public interface SerialPortListener {
    public void connected(int adapterDeviceID, ReaderInfo readerInfo);

    public void disconnected();

    public void exceptionOccured(Exception e);

    public void progressUpdate(int progress);

    public void aborted();

    public void setTranspondersCompleted(List<Transponder> transponders);

    public void getTranspondersCompleted(List<Transponder> transponders);

    public void readTransponder(String transponderid);

    /**
     * Besides the events, it passes the position and timestamp of the last imported event and the
     * reader's last event position.
     */
    public void getEventsCompleted(List<Event> events, int lastImportedEventPosition, long lastImportedEventTimestamp, int lastEventPosition);

    public void receiveMessage(String message);

    public void testProgressCompleted();
}
