/*
 * Fills list rows from an event cursor, showing an access icon, time, reader name, transponder id
 * and transponder name. The constructor loads every reader and transponder once into lookup maps,
 * so bindView resolves names from memory instead of querying for each row. Names added to the
 * database later do not appear until a new adapter is built. Cursor columns are read by position
 * (1 to 6), so the query's column order must match getEventFromCursor.
 */
package ch.renvilia.readerplusmanager;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.data.Event;
import ch.renvilia.readerplusmanager.data.Event1;
import ch.renvilia.readerplusmanager.data.Event2;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.Transponder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventAdapter extends CursorAdapter {
    private LayoutInflater mInflater;

    private DatabaseHandler db;
    /**
     * Maps a reader id to its display name. It is filled once in the constructor.
     */
    private SparseArray<String> readers;
    /**
     * Maps a transponder id string to its display name. It is filled once in the constructor.
     */
    private HashMap<String, String> transponders;

    public EventAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);
        db = new DatabaseHandler(context);

        readers = new SparseArray<String>();
        transponders = new HashMap<String, String>();

        List<Reader> dbReaders = db.getReaders();
        for (Reader reader : dbReaders) {
            readers.put(reader.getID(), reader.getName());
        }

        List<Transponder> dbTransponders = db.getTransponders(null);
        for (Transponder transponder : dbTransponders) {
            transponders.put(transponder.getTransponderID(), transponder.getName());
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Event event = getEventFromCursor(cursor);

        ImageView imgEvent1 = (ImageView) view.findViewById(R.id.event_item_event1);
        TextView txtTimestamp = (TextView) view.findViewById(R.id.event_item_timestamp);
        TextView txtReaderName = (TextView) view.findViewById(R.id.event_item_readername);
        TextView txtTransponderId = (TextView) view.findViewById(R.id.event_item_transponderid);
        TextView txtTransponderName = (TextView) view.findViewById(R.id.event_item_transpondername);

        // An id missing from either map yields null, and setText(null) then shows an empty field.
        String transponderName = transponders.get(event.getTransponder());
        String readerName = readers.get(event.getReaderID());

        // The format is day.month.year and then 24-hour hours:minutes, in the device's default
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Date reads the stored long as milliseconds since the epoch.
        Date timestamp = new Date(event.getTimestamp());

        // event result icon
        if (event.getEvent1().equals(Event1.AccessGranted)) {
            // Only Event1.AccessGranted gets the tick. Every other Event1 value shows the error
            // icon.
            imgEvent1.setImageResource(R.drawable.tick);
        } else {
            imgEvent1.setImageResource(R.drawable.error);
        }

        txtTimestamp.setText(formatter.format(timestamp));
        txtReaderName.setText(readerName);
        txtTransponderId.setText(event.getTransponder());
        txtTransponderName.setText(transponderName);
    }

    private Event getEventFromCursor(Cursor cursor) {
        // Column 0 is skipped. Column 1 is read as text and parsed, so non-numeric text throws
        // NumberFormatException. The ints in columns 4 and 5 are used as positions in
        // Event1.values() and Event2.values(), so a stored 0 gives the first constant and a value
        // past the end throws ArrayIndexOutOfBoundsException.
        return new Event(Integer.parseInt(cursor.getString(1)), cursor.getLong(2), cursor.getString(3),
                Event1.values()[cursor.getInt(4)],
                Event2.values()[cursor.getInt(5)],
                cursor.getInt(6));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false leaves attaching to the list, and bindView fills the row afterwards.
        return mInflater.inflate(R.layout.event_item, parent, false);
    }
}
