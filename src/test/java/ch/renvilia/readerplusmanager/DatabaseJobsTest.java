/*
 * Each test starts from the same data, written through DatabaseHandler before AppHost builds the
 * activity so that the pages load it on start: two readers, one transponder with a link to each,
 * and four events. Tests drive the Readers, Events and Transponders pages through clicks, context
 * menus, pickers and dialogs. They then check the outcome twice, on screen and by querying the
 * handler again. One test goes on to connect the reader that ReaderStandIn attaches and save
 * settings, so what the pages changed is seen on the device itself.
 */
package ch.renvilia.readerplusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.data.Event;
import ch.renvilia.readerplusmanager.data.Event1;
import ch.renvilia.readerplusmanager.data.Event2;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.data.Transponder;
import ch.renvilia.readerplusmanager.data.TransponderReader;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import readerstandin.ReaderStandIn;

/** The Readers, Events and Transponders pages on data stored through the app's DatabaseHandler. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    /**
     * Opened on the same application as AppHost's handler; setUp writes through it, and the
     * assertions read back through it after the UI has acted.
     */
    private DatabaseHandler db;
    /**
     * Read back after insert so both carry the IDs the database assigned, which events and links
     * use to refer to them.
     */
    private Reader front;
    private Reader back;
    private AppHost host;
    /**
     * Only hour and minute are set, so this is today at 00:30 with the seconds and milliseconds of
     * the moment setUp ran; an event one minute later still falls on the same day.
     */
    private long today;
    private long threeDaysAgo;

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addReader(new Reader("RP-1", "Front door", 0, 0, 0));
        db.addReader(new Reader("RP-2", "Back door", 0, 0, 0));
        front = db.getReader("RP-1");
        back = db.getReader("RP-2");
        // The only transponder; the tests find a link from it to each reader without adding one
        // themselves.
        db.addTransponder("T1", "Anna", new TimeWindow(), new TimeWindow(), new TimeWindow(), new TimeWindow());

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 30);
        today = c.getTimeInMillis();
        // Stepping back three days keeps 00:30, so this event lands on a different day from
        // today's three.
        c.add(Calendar.DATE, -3);
        threeDaysAgo = c.getTimeInMillis();
        // The front reader gets the old event and two of today's, one of them denied for an ID
        // with no transponder row; the back reader gets one of today's, so today's total is 3.
        db.addEvent(new Event(threeDaysAgo, "T1", Event1.AccessGranted, Event2.TransponderEntersField, front.getID()));
        db.addEvent(new Event(today, "T1", Event1.AccessGranted, Event2.TransponderEntersField, front.getID()));
        db.addEvent(new Event(today + 60000, "T7", Event1.AccessDenied, Event2.TransponderEntersField, front.getID()));
        db.addEvent(new Event(today, "T1", Event1.AccessGranted, Event2.TransponderEntersField, back.getID()));

        // Built last so the activity's first load sees everything above.
        host = new AppHost();
    }

    private ListView list(int id) {
        return (ListView) host.activity.findViewById(id);
    }

    /**
     * Passes the row view as a real tap would, then idles so the pages that follow the selected
     * reader reload.
     */
    private void select(int position) {
        ListView readers = list(R.id.readers_listview);
        readers.performItemClick(readers.getChildAt(position), position, 0);
        host.idle();
    }

    /**
     * 1 when T1 has a link row for that reader and 0 when not, so assertions read as link counts.
     */
    private int transponderLinks(int readerId) {
        return (db.getTransponderReader(db.getTransponder("T1").getID(), readerId) != null) ? 1 : 0;
    }

    @Test
    public void selectingAReaderLoadsItsEventsAndTransponders() {
        assertEquals(2, list(R.id.readers_listview).getCount());
        // Of the front reader's three events only today's two are shown, the one three days back
        // is left out; its transponder list holds the one transponder.
        select(0);
        assertEquals("Front door", host.activity.getTitle());
        assertEquals(2, list(R.id.events_list_listview).getCount());
        assertEquals(1, list(R.id.transponder_list_listview).getCount());
    }

    @Test
    public void deletingAReaderTakesItsLinksWindowsAndEvents() {
        // Taken before the delete so the link's windows can still be looked up afterwards.
        int link = db.getTransponderReader(db.getTransponder("T1").getID(), back.getID()).getID();
        // Position 1 is the back reader, second in the list.
        host.contextMenu(list(R.id.readers_listview), 1, R.string.contextmenuitem_deletereader_title);
        host.pressOk();

        assertNull(db.getReader("RP-2"));
        assertEquals(0, transponderLinks(back.getID()));
        // Window index 0 of the removed link is gone with it.
        assertNull(db.getTimeWindow(link, 0));
        assertEquals(1, list(R.id.readers_listview).getCount());
        // The front reader keeps its link, and today's count drops from 3 to 2 because only the
        // back reader's event went.
        assertEquals(1, transponderLinks(front.getID()));
        Calendar c = Calendar.getInstance();
        assertEquals(2, db.getEvents(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).size());
    }

    @Test
    public void cleanupDeletesTheReadersEventsBeforeThePickedDay() {
        // Clean-up on the front reader opens a date picker; picking today deletes that reader's
        // events before it.
        host.contextMenu(list(R.id.readers_listview), 0, R.string.contextmenuitem_cleanupevents_title);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        host.pressOk();

        // Of the front reader's three events only the one three days back is older than today,
        // hence 1 deleted while today's 3 stay.
        assertEquals("1 events deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, db.getEvents(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).size());
        c.setTimeInMillis(threeDaysAgo);
        assertEquals(0, db.getEvents(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).size());
    }

    @Test
    public void eventsOfAPickedDayShowIconTimeReaderAndTransponder() {
        select(0);
        host.click(R.id.events_list_button_selectdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(today);
        // The picker is set to the day of today's timestamp and confirmed.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        host.pressOk();

        ListView events = list(R.id.events_list_listview);
        // Two rows for the front reader: the granted event at 00:30 first, then the denied one a
        // minute later.
        assertEquals(2, events.getCount());
        View granted = events.getChildAt(0);
        View denied = events.getChildAt(1);
        // The row icon follows the first event field, checked through the resource each drawable
        // was created from: tick for granted, error for denied.
        assertEquals(R.drawable.tick, shadowOf(((ImageView) granted.findViewById(R.id.event_item_event1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.error, shadowOf(((ImageView) denied.findViewById(R.id.event_item_event1)).getDrawable()).getCreatedFromResId());
        // Day, month, year plus hours and minutes; the seconds kept in today do not show.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(day.getTime()) + " 00:30", text(granted, R.id.event_item_timestamp));
        assertEquals("Front door", text(granted, R.id.event_item_readername));
        assertEquals("T1", text(granted, R.id.event_item_transponderid));
        // The name comes from the transponder table; the denied row's ID has no transponder, so
        // only its ID is checked.
        assertEquals("Anna", text(granted, R.id.event_item_transpondername));
        assertEquals("T7", text(denied, R.id.event_item_transponderid));

        // A rotation while the picker shows recreates the activity, and the picker closes.
        host.click(R.id.events_list_button_selectdate);
        host.activity.recreate();
        host.idle();
    }

    /**
     * Looks inside a list row, where AppHost.text only searches the activity.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addingATransponderByHandLinksItToEveryReader() {
        select(0);
        // From the Transponders page the ID is typed into the dialog rather than read from a
        // reader.
        host.click(R.id.transponder_list_button_addtransponder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtTransponderID)).setText("T9");
        ((EditText) dialog.findViewById(R.id.txtTransponderName)).setText("Dora");
        // Only the first of the four window views is edited: its times, and Sunday unticked.
        View window1 = dialog.findViewById(R.id.timeWindow1);
        ((EditText) window1.findViewById(R.id.txtTimeEventFrom)).setText("08:00");
        ((EditText) window1.findViewById(R.id.txtTimeEventTo)).setText("17:30");
        ((CheckBox) window1.findViewById(R.id.chkSunday)).setChecked(false);
        // Only the front reader was selected, yet both readers must get the new transponder.
        host.pressOk();

        Transponder added = db.getTransponder("T9");
        assertEquals("Dora", added.getName());
        for (Reader reader : new Reader[] { front, back }) {
            List<TimeWindow> windows = db.getOrAddTimeWindows(reader.getID(), added.getID());
            assertEquals(4, windows.size());
            // Day digits run Monday to Sunday, so unticking Sunday gives 1111110; the untouched
            // fourth window keeps the dialog default of all day, every day.
            assertEquals("0800-1730-1111110", SerialPortHandler.formatTimeWindow(windows.get(0)));
            assertEquals("0000-2359-1111111", SerialPortHandler.formatTimeWindow(windows.get(3)));
        }
        // The front reader's list now shows two transponders.
        assertEquals(2, list(R.id.transponder_list_listview).getCount());
    }

    @Test
    public void editingATransponderChangesNameAndWindows() {
        select(0);
        ListView transponders = list(R.id.transponder_list_listview);
        // A tap on the row opens the edit dialog filled from the stored transponder.
        transponders.performItemClick(transponders.getChildAt(0), 0, 0);
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.txtTransponderName);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anna B.");
        ((EditText) dialog.findViewById(R.id.timeWindow2).findViewById(R.id.txtTimeEventFrom)).setText("06:15");
        // Only the second window's start time was changed.
        host.pressOk();

        // Read with the front reader's ID so the link's windows come along; index 1 is the second
        // window, now 06:15, and all four remain.
        Transponder edited = db.getTransponder(db.getTransponder("T1").getID(), front.getID());
        assertEquals("Anna B.", edited.getName());
        assertEquals(6, edited.getTimeWindows().get(1).getFromHour());
        assertEquals(15, edited.getTimeWindows().get(1).getFromMinute());
        assertEquals(4, edited.getTimeWindows().size());
    }

    @Test
    public void deletingATransponderRemovesItsLinksAndWindowsOnEveryReader() throws Exception {
        // A second transponder so the reader still has an entry to receive once T1 is gone.
        db.addTransponder("T2", "Ben", new TimeWindow(), new TimeWindow(), new TimeWindow(), new TimeWindow());
        int id = db.getTransponder("T1").getID();
        TransponderReader link = db.getTransponderReader(id, back.getID());
        TransponderReader ben = db.getTransponderReader(db.getTransponder("T2").getID(), back.getID());
        // Both links on the back reader are made active, so a save to it would send both.
        link.setActive(1);
        ben.setActive(1);
        db.updateTransponderReader(link);
        db.updateTransponderReader(ben);
        select(0);
        // The delete is done from the front reader's page but must reach the links of both
        // readers.
        host.contextMenu(list(R.id.transponder_list_listview), 0, R.string.contextmenuitem_deletetransponder_title);

        assertNull(db.getTransponder("T1"));
        assertNull(db.getTransponderReader(id, front.getID()));
        assertNull(db.getTransponderReader(id, back.getID()));
        // The back link's windows, looked up by the ID taken before the delete, are gone too.
        assertNull(db.getTimeWindow(link.getID(), 0));
        assertEquals(1, list(R.id.transponder_list_listview).getCount());

        // The attached reader reports RP-2, the back reader already stored, so connect needs no
        // name.
        ReaderStandIn reader = ReaderStandIn.attach(ReaderStandIn.Adapter.PL2303, "RP-2");
        host.connect(null);
        host.clickAndWait(R.id.connectedreader_button_savesettings);
        // INFO begins with serial and entry count: one entry, and entry 0 is T2, so T1 was not
        // written.
        assertTrue(reader.answer("INFO").startsWith("RP-2,1,"));
        assertTrue(reader.answer("TRANSPONDER 0").startsWith("T2,"));
    }

    @Test
    public void showEventsListsTheTranspondersEventsOnTheEventsPage() {
        // One event per second before the three-day-old one, giving the front reader 102 events
        // for T1.
        for (int i = 1; i <= 100; i++) {
            db.addEvent(new Event(threeDaysAgo - i * 1000, "T1", Event1.AccessGranted, Event2.TransponderEntersField, front.getID()));
        }
        select(0);
        host.contextMenu(list(R.id.transponder_list_listview), 0, R.string.contextmenuitem_showevents_title);

        // Pager index 2 is the Events page.
        assertEquals(2, ((ViewPager) host.activity.findViewById(R.id.main_viewpager)).getCurrentItem());
        ListView events = list(R.id.events_list_listview);
        // 100 of the 102 events are listed, and the first row holds the newest, today's timestamp,
        // read from cursor column 2.
        assertEquals(100, events.getCount());
        assertEquals(today, ((Cursor) events.getItemAtPosition(0)).getLong(2));
    }

    @Test
    public void theRowCheckboxSwitchesTheTransponderForTheSelectedReader() {
        select(0);
        int transponder = db.getTransponder("T1").getID();
        // The row checkbox writes the active flag of the link between T1 and the selected reader.
        CheckBox active = (CheckBox) list(R.id.transponder_list_listview).getChildAt(0).findViewById(R.id.transponder_item_checkbox);
        active.performClick();
        // Only the front reader's link turns active, the back one stays 0; a second click sets it
        // back to 0.
        assertEquals(1, db.getTransponderReader(transponder, front.getID()).getActive());
        assertEquals(0, db.getTransponderReader(transponder, back.getID()).getActive());
        active.performClick();
        assertEquals(0, db.getTransponderReader(transponder, front.getID()).getActive());
    }

    @Test
    public void aDaysEventsRunFromItsFirstMillisecondToTheNextDay() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 10, 0, 0, 0);
        // Calendar.set leaves the current milliseconds, so they are cleared to land exactly on
        // midnight.
        c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        c.add(Calendar.DATE, 1);
        db.addEvent(new Event(midnight, "T1", Event1.AccessGranted, Event2.TransponderEntersField, front.getID()));
        // The second event sits exactly on the next midnight, testing the day's upper bound.
        db.addEvent(new Event(c.getTimeInMillis(), "T1", Event1.AccessGranted, Event2.TransponderEntersField, front.getID()));

        // The overload taking a reader returns a Cursor, closed below; a count of 1 shows the
        // start is included and the next midnight is not.
        Cursor events = db.getEvents(2026, Calendar.MARCH, 10, front);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals(midnight, events.getLong(2));
        events.close();
        // The next-midnight event counts toward the following day.
        assertEquals(1, db.getEvents(2026, Calendar.MARCH, 11).size());
    }

    @Test
    public void anEventImportedTwiceIsStoredOnce() {
        // Same timestamp and reader as one of setUp's events, with other event fields.
        db.addEvent(new Event(today, "T1", Event1.AccessDenied, Event2.RelaisUnchanged, front.getID()));
        // The stored row keeps the first event's values and today's count stays 3.
        assertEquals(Event1.AccessGranted, db.getEvent(today, front.getID()).getEvent1());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        assertEquals(3, db.getEvents(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).size());
    }

    @Test
    public void theFourDefaultWindowsAreCreatedOnce() {
        // Added without windows, so the first getOrAddTimeWindows call must create them.
        db.addTransponder(new Transponder("T2", "Ben"));
        int transponder = db.getTransponder("T2").getID();
        List<TimeWindow> created = db.getOrAddTimeWindows(front.getID(), transponder);
        // A second call returns the same four rather than adding four more.
        List<TimeWindow> again = db.getOrAddTimeWindows(front.getID(), transponder);
        assertEquals(4, created.size());
        assertEquals(4, again.size());
        // Each default window is all day, every day, and a positive ID shows they were stored.
        assertEquals("0000-2359-1111111", SerialPortHandler.formatTimeWindow(again.get(2)));
        assertTrue(again.get(0).getId() > 0);
    }
}
