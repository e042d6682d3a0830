package ch.renvilia.readerplusmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.ui.ReaderPlusManagerFragmentActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the launcher activity, and what Android does for the app that Robolectric leaves to
 * the test (a started service gets its start commands, bindService reaches that service).
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<SerialPortService> service = Robolectric.buildService(SerialPortService.class).create();
    final ReaderPlusManagerFragmentActivity activity;
    final DatabaseHandler db = new DatabaseHandler(app);

    AppHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialPortService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(ReaderPlusManagerFragmentActivity.class).setup().get();
        idle();
    }

    /** Delivers the services the app started, then runs what waits on the main looper. */
    void idle() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background operations run in real time: idles until the condition holds. */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Connects the attached reader; a new one is named in the app's dialog. */
    void connect(String name) throws Exception {
        click(R.id.connectedreader_button_connect);
        waitUntil(() -> service.get().isConnected());
        if (name != null) {
            ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
            pressOk();
        }
    }

    /** Long-presses a list row and picks the item with that title from its context menu. */
    void contextMenu(ListView list, int position, int titleId) {
        list.getChildAt(position).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(titleId))) {
                items.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks a button that starts a background operation and waits for its progress dialog to close. */
    void clickAndWait(int id) throws Exception {
        click(id);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }
}
