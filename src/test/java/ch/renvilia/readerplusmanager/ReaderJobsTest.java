/*
 * A ReaderStandIn answers on a PL2303 adapter as a reader with serial RP-1; tests script it
 * beforehand with answer and present and query it afterwards to see what the app wrote. Buttons on
 * the Connected reader page hand jobs to SerialPortService, which runs them in the background.
 * Tests therefore wait through AppHost for a progress dialog to close or a value to appear before
 * checking the page, the database and the reader. A few tests call SerialPortHandler's static text
 * and flag conversions directly.
 */
package ch.renvilia.readerplusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.TimeWindow;
import ch.renvilia.readerplusmanager.data.Transponder;
import ch.renvilia.readerplusmanager.data.TransponderReader;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import readerstandin.ReaderStandIn;

/** The jobs of the Connected reader page, from its buttons through the service to the reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /**
     * 07:00 to 18:00, with day digits read Monday first, as windowTextGoesBothWays shows, ticking
     * Monday to Friday.
     */
    private static final String WINDOW = "0700-1800-1111100";

    private ReaderStandIn reader;
    private AppHost host;

    @Before
    public void setUp() {
        // Attached before AppHost builds the activity, so the device is present from the first
        // connect on.
        reader = ReaderStandIn.attach(ReaderStandIn.Adapter.PL2303, "RP-1");
        host = new AppHost();
    }

    private Reader storedReader() {
        return host.db.getReader("RP-1");
    }

    /**
     * Clock values are year, month, day, hour, minute and second digits; for each, the reader's
     * clock is set and T1 shown to it, adding one log entry at that time.
     */
    private void logEvents(String... clocks) {
        for (String clock : clocks) {
            reader.answer("CLOCK=" + clock);
            reader.present("T1");
        }
    }

    @Test
    public void connectNamesANewReaderShowsAKnownOneAndDisconnects() throws Exception {
        // A first connect to an unknown serial asks for a name; the page then shows that name, the
        // serial and a Disconnect label.
        host.connect("Front door");
        assertEquals("Front door", storedReader().getName());
        assertEquals("Front door", host.text(R.id.connectedreader_label_connectedreader_value));
        assertEquals("RP-1", host.text(R.id.connectedreader_label_readerserial_value));
        assertEquals("Disconnect", host.text(R.id.connectedreader_button_connect));

        // The same button disconnects and clears the reader name.
        host.click(R.id.connectedreader_button_connect);
        assertFalse(host.service.get().isConnected());
        assertEquals("Connect", host.text(R.id.connectedreader_button_connect));
        assertEquals("", host.text(R.id.connectedreader_label_connectedreader_value));

        // Reset so the null below proves that the second connect, to a serial now stored, shows no
        // naming dialog.
        ShadowAlertDialog.reset();
        host.connect(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Front door", host.text(R.id.connectedreader_label_connectedreader_value));
        // Still one stored reader: the reconnect added none.
        assertEquals(1, host.db.getReaders().size());
    }

    @Test
    public void refreshShowsWhatTheServiceLearntSince() throws Exception {
        host.connect("Front door");
        // Added on the reader after connecting, so the page's count from the connect is out of
        // date.
        reader.answer("ADD T1," + WINDOW + "," + WINDOW + "," + WINDOW + "," + WINDOW);
        host.clickAndWait(R.id.connectedreader_button_loadsettings);
        // Load settings leaves the count label at 0; only Refresh shows the 1 the service now
        // knows.
        assertEquals("0", host.text(R.id.connectedreader_label_transpondercount_value));

        host.click(R.id.connectedreader_button_refresh);
        assertEquals("1", host.text(R.id.connectedreader_label_transpondercount_value));
    }

    @Test
    public void importEventsStoresTheReadersLog() throws Exception {
        // Three events a minute apart are logged before the app connects.
        logEvents("20261201080000", "20261201080100", "20261201080200");
        host.connect("Front door");

        host.clickAndWait(R.id.connectedreader_button_importevents);

        // Calendar months count from zero, so 11 selects the month written as 12 in the clock
        // strings.
        assertEquals(3, host.db.getEvents(2026, 11, 1).size());
        // After three events both the last imported and the last event position are 3, and the
        // timestamp is the third event's.
        assertEquals("3", host.text(R.id.connectedreader_label_lastimportedeventposition_value));
        assertEquals("3", host.text(R.id.connectedreader_label_lasteventposition_value));
        assertEquals("01.12.2026 08:02:00", host.text(R.id.connectedreader_label_lastimportedeventtimestamp_value));
        assertEquals(3, storedReader().getLastImportedEventPosition());
    }

    @Test
    public void updateEventsAsksOnlyForNewOnes() throws Exception {
        logEvents("20261201080000", "20261201080100");
        host.connect("Front door");
        // Right after connecting the stored last imported position is already 2, with no import
        // run.
        assertEquals(2, storedReader().getLastImportedEventPosition());
        logEvents("20261201090000");

        host.clickAndWait(R.id.connectedreader_button_updateevents);
        assertEquals("3", host.text(R.id.connectedreader_label_lastimportedeventposition_value));

        // Only the event logged after the connect, at position 3, is stored for that day; the
        // earlier two were never fetched.
        assertEquals(1, host.db.getEvents(2026, 11, 1).size());
        assertEquals(3, storedReader().getLastImportedEventPosition());
    }

    @Test
    public void aDisconnectCutsAnImportShort() throws Exception {
        logEvents("20261201080000", "20261201080100", "20261201080200");
        host.connect("Front door");
        // No wait here, so the disconnect below comes while the import still runs.
        host.click(R.id.connectedreader_button_importevents);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        host.click(R.id.connectedreader_button_connect);

        // The disconnect closes the progress dialog, stores nothing and ends the job with a toast
        // starting with Adapter.
        assertFalse(progress.isShowing());
        assertFalse(host.service.get().isConnected());
        assertEquals(0, host.db.getEvents(2026, 11, 1).size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Adapter"));
    }

    @Test
    public void importWithNothingNewKeepsTheLastImportedPosition() throws Exception {
        host.connect("Front door");
        host.clickAndWait(R.id.connectedreader_button_importevents);
        // With an empty log the last imported position stays 0.
        assertEquals("0", host.text(R.id.connectedreader_label_lastimportedeventposition_value));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Adapter"));
    }

    @Test
    public void loadSettingsStoresTheReadersTransponders() throws Exception {
        // T1 carries four different windows, one of them all zeros, so each index can be told
        // apart.
        reader.answer("ADD T1,0700-1800-1111100,0000-2359-0000011,0000-0000-0000000,1200-1300-0010000");
        reader.answer("ADD T2," + WINDOW + "," + WINDOW + "," + WINDOW + "," + WINDOW);
        host.connect("Front door");
        // The windows a link already holds, as the Transponders page stores them, take the reader's values.
        host.db.addTransponder("T1", "Anna", new TimeWindow(), new TimeWindow(), new TimeWindow(), new TimeWindow());

        host.clickAndWait(R.id.connectedreader_button_loadsettings);

        Transponder transponder = host.db.getTransponder("T1");
        List<TransponderReader> links = host.db.getActiveTransponderReaders(storedReader().getID());
        // Both transponders on the reader become active links of the stored reader, T1 first.
        assertEquals(2, links.size());
        assertEquals(transponder.getID(), links.get(0).getTransponderId());
        List<TimeWindow> windows = host.db.getOrAddTimeWindows(storedReader().getID(), transponder.getID());
        assertEquals(4, windows.size());
        // Indexes 1 and 3 match the reader's second and fourth window text exactly.
        assertEquals("0000-2359-0000011", SerialPortHandler.formatTimeWindow(windows.get(1)));
        assertEquals("1200-1300-0010000", SerialPortHandler.formatTimeWindow(windows.get(3)));
        // T2, new to the database, is stored with the reader's windows.
        assertEquals(WINDOW, SerialPortHandler.formatTimeWindow(host.db.getOrAddTimeWindows(storedReader().getID(), host.db.getTransponder("T2").getID()).get(2)));
    }

    @Test
    public void saveSettingsWritesTheActiveTranspondersOntoTheReader() throws Exception {
        // Two entries unknown to the app, which the save must not keep on the reader.
        reader.answer("ADD OLD," + WINDOW + "," + WINDOW + "," + WINDOW + "," + WINDOW);
        reader.answer("ADD OLD2," + WINDOW + "," + WINDOW + "," + WINDOW + "," + WINDOW);
        host.connect("Front door");
        // Formats as 0700-1800-1111100, the five true days being Monday to Friday.
        TimeWindow first = new TimeWindow(0, 0, 7, 0, 18, 0, true, true, true, true, true, false, false, 0);
        host.db.addTransponder("T1", "Anna", first, new TimeWindow(), new TimeWindow(), new TimeWindow());
        // T2 is stored but its link stays inactive, so it is not written.
        host.db.addTransponder("T2", "Ben", new TimeWindow(), new TimeWindow(), new TimeWindow(), new TimeWindow());
        // getOrAddTransponderReader creates the link if missing; only this one is made active.
        TransponderReader link = host.db.getOrAddTransponderReader(host.db.getTransponder("T1").getID(), storedReader().getID());
        link.setActive(1);
        host.db.updateTransponderReader(link);

        host.clickAndWait(R.id.connectedreader_button_savesettings);
        // The page count becomes 1, so both old entries are gone.
        assertEquals("1", host.text(R.id.connectedreader_label_transpondercount_value));

        // Entry 0 is T1 with its first window and a zero window for each of the three defaults.
        assertTrue(reader.answer("INFO").startsWith("RP-1,1,"));
        assertEquals("T1,0700-1800-1111100,0000-0000-0000000,0000-0000-0000000,0000-0000-0000000", reader.answer("TRANSPONDER 0"));
    }

    @Test
    public void saveSettingsWithNothingTickedEmptiesTheReadersTable() throws Exception {
        reader.answer("ADD OLD," + WINDOW + "," + WINDOW + "," + WINDOW + "," + WINDOW);
        host.connect("Front door");

        // With no active link the save still runs and leaves zero entries on the reader and on the
        // page.
        host.clickAndWait(R.id.connectedreader_button_savesettings);
        assertEquals("0", host.text(R.id.connectedreader_label_transpondercount_value));
        assertTrue(reader.answer("INFO").startsWith("RP-1,0,"));
    }

    @Test
    public void addTransponderTakesTheIdTheReaderReads() throws Exception {
        host.connect("Front door");
        host.click(R.id.connectedreader_button_addtransponder);
        // The button puts the service into READ_TRANSPONDER, waiting for a tag.
        assertEquals(SerialPortServiceState.READ_TRANSPONDER, host.service.get().getState());

        reader.present("TAG9");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText id = (EditText) dialog.findViewById(R.id.txtTransponderID);
        // The tag ID reaches the dialog's field from the background, so the test waits for it.
        host.waitUntil(() -> id.getText().toString().equals("TAG9"));
        ((EditText) dialog.findViewById(R.id.txtTransponderName)).setText("Carla");
        host.pressOk();

        assertEquals("Carla", host.db.getTransponder("TAG9").getName());
        // Closing the dialog returns the service to CONNECTED.
        assertEquals(SerialPortServiceState.CONNECTED, host.service.get().getState());
    }

    @Test
    public void parametersAreReadEditedAndWrittenBack() throws Exception {
        // Flags 9 are bits 0 and 3, switch time 5, and the third value 1.
        reader.answer("PARAM=9,5,1");
        host.connect("Front door");

        host.click(R.id.connectedreader_button_readerparameter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch bit3 = (Switch) dialog.findViewById(R.id.readerparameter_dialog_switch_bit3_eventsavemode);
        EditText switchtime = (EditText) dialog.findViewById(R.id.readerparameter_dialog_edittext_switchtime);
        assertTrue(bit3.isChecked());
        assertEquals("5", switchtime.getText().toString());
        bit3.setChecked(false);
        ((Switch) dialog.findViewById(R.id.readerparameter_dialog_switch_bit7_sendtransponderevents)).setChecked(true);
        switchtime.setText("12");
        host.pressOk();

        // Clearing bit 3 and setting bit 7 turns 9 into 1 + 128 = 129; switch time becomes 12, the
        // third value stays 1.
        assertEquals("129,12,1", reader.answer("PARAM"));
    }

    @Test
    public void parametersWaitForTheCommandOfAReadLeftRunning() throws Exception {
        reader.answer("PARAM=9,5,1");
        host.connect("Front door");
        host.click(R.id.connectedreader_button_addtransponder);
        // A transponder read is started and cancelled with the negative button, so its command is
        // left running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        host.click(R.id.connectedreader_button_readerparameter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog still gets the reader's values, bit 3 set and switch time 5.
        assertTrue(((Switch) dialog.findViewById(R.id.readerparameter_dialog_switch_bit3_eventsavemode)).isChecked());
        assertEquals("5", ((EditText) dialog.findViewById(R.id.readerparameter_dialog_edittext_switchtime)).getText().toString());
    }

    @Test
    public void aSwitchTimeThatIsNoNumberIsRefused() throws Exception {
        reader.answer("PARAM=9,5,1");
        host.connect("Front door");
        host.click(R.id.connectedreader_button_readerparameter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.readerparameter_dialog_edittext_switchtime)).setText("12a");
        // A switch time with a letter is refused with a toast naming the input, and the reader
        // keeps 9,5,1.
        host.pressOk();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("12a"));
        assertEquals("9,5,1", reader.answer("PARAM"));
    }

    @Test
    public void setClockPutsTheDeviceTimeOnTheReader() throws Exception {
        reader.answer("CLOCK=20200101000000");
        host.connect("Front door");
        // The page shows the reader's clock as day.month.year.
        assertTrue(host.text(R.id.connectedreader_label_readerclock_value).startsWith("01.01.2020"));

        host.click(R.id.connectedreader_button_setclock);
        host.pressOk();

        // Field 3 of the INFO answer is the reader's clock; after setting it must be within 5
        // seconds of the device time.
        long readerClock = SerialPortHandler.parseClock(reader.answer("INFO").split(",")[3]).getTimeInMillis();
        assertTrue(Math.abs(readerClock - System.currentTimeMillis()) < 5000);
        assertFalse(host.text(R.id.connectedreader_label_readerclock_value).startsWith("01.01.2020"));
    }

    @Test
    public void setSerialRenamesTheReaderAndDisconnects() throws Exception {
        host.connect("Front door");
        host.click(R.id.connectedreader_button_setserial);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView serial = (TextView) shadowOf(dialog).getView();
        // The dialog opens prefilled with the current serial.
        assertEquals("RP-1", serial.getText().toString());
        serial.setText("RP-2");
        host.pressOk();

        // The reader takes the new serial and the app disconnects, so the next connect meets a
        // reader it does not know.
        assertTrue(reader.answer("INFO").startsWith("RP-2,"));
        assertFalse(host.service.get().isConnected());
        assertEquals("Connect", host.text(R.id.connectedreader_button_connect));

        // RP-2 is new to the app, and a rotation while its name is asked closes the dialog.
        host.connect(null);
        host.activity.recreate();
        host.idle();
    }

    @Test
    public void aRefusedCommandIsReportedAndKeepsTheConnection() throws Exception {
        host.connect("Front door");
        host.click(R.id.connectedreader_button_setserial);
        ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("RP,2");
        // The reader refuses a serial containing a comma.
        host.pressOk();

        // The toast names the refused command, the connection stays up and the serial is
        // unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused SERIAL=RP,2"));
        assertTrue(host.service.get().isConnected());
        assertTrue(reader.answer("INFO").startsWith("RP-1,"));
    }

    @Test
    public void aCommandWithoutAnswerFails() {
        // A handler that was never connected, so the command gets no answer.
        SerialPortHandler handler = new SerialPortHandler(host.app);
        try {
            handler.getReaderParameters();
            fail();
        } catch (Exception e) {
            // fail() throws an AssertionError, which is not an Exception and escapes the catch, so
            // the test passes only on an IOException.
            assertTrue(e instanceof IOException);
        }
    }

    @Test
    public void testProgressRunsTo100() throws Exception {
        // The test progress item runs without a reader: its dialog shows, closes at 100, and the
        // service ends DISCONNECTED.
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.btnStartTestProgress));
        host.idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        host.waitUntil(() -> !dialog.isShowing());
        assertEquals(100, dialog.getProgress());
        assertEquals(SerialPortServiceState.DISCONNECTED, host.service.get().getState());
    }

    @Test
    public void theStopActionDisconnectsAndStopsTheService() throws Exception {
        host.connect("Front door");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While connected the service runs in the foreground with this notification title.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("ReaderPlusManager reader connection", shadowOf(notification).getContentTitle());

        // The stop intent is delivered straight to the controller; startId 2 follows the 1 AppHost
        // uses.
        host.service.withIntent(new Intent(SerialPortService.STOP_SERVICE_ACTION)).startCommand(0, 2);
        host.idle();

        // The service stops itself and leaves the foreground, the page shows Connect and no
        // notification remains.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Connect", host.text(R.id.connectedreader_button_connect));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void windowTextGoesBothWays() throws Exception {
        // Index 2 is kept as the window's index; the day digits, Monday first, tick Monday and
        // Sunday but not Tuesday.
        TimeWindow window = SerialPortHandler.parseTimeWindow("0705-2359-1000001", 2);
        assertEquals(7, window.getFromHour());
        assertEquals(5, window.getFromMinute());
        assertTrue(window.getMonday() && !window.getTuesday() && window.getSunday());
        assertEquals(2, window.getIndex());
        assertEquals("0705-2359-1000001", SerialPortHandler.formatTimeWindow(window));
        try {
            // Only five day digits, so parsing throws IOException.
            SerialPortHandler.parseTimeWindow("0705-2359-10000", 0);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void flagsGoBothWays() {
        ReaderParameters parameters = new ReaderParameters();
        // 0x85 is 128 + 4 + 1, so bits 7, 2 and 0 are set while bits 1 and 6 stay clear.
        SerialPortHandler.setFlags(parameters, 0x85);
        assertTrue(parameters.isBit0_impulsemode() && parameters.isBit2_saveunauthorizedevents() && parameters.isBit7_sendtransponderevents());
        assertFalse(parameters.isBit1_retrigger() || parameters.isBit6_readerbuttontag0());
        // getFlags rebuilds the same value from the parameters.
        assertEquals(0x85, SerialPortHandler.getFlags(parameters));
    }
}
