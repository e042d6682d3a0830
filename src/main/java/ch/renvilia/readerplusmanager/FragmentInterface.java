/*
 * The contract a host provides to its fragments, giving access to the shared database, the
 * selected reader, the serial connection state and event loading.
 */
package ch.renvilia.readerplusmanager;

import android.database.Cursor;

import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.data.Reader;

public interface FragmentInterface {
    DatabaseHandler getDatabaseHandler();

    Reader getSelectedReader();

    boolean isSerialPortHandlerConnected();

    void LoadEvents(Cursor cursor);
}
