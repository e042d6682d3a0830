/*
 * Checks the app's start through an AppHost that each test builds anew. The first test checks that
 * the error reporter and the Dropbox account manager exist, then the main screen's title, its
 * first four pager titles in order, the title indicator and the Connect button's text. The second
 * checks that choosing the donate menu item starts an intent that opens a DonateActivity showing
 * the donate text.
 */
package ch.renvilia.readerplusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.ui.DonateActivity;

import com.viewpagerindicator.TitlePageIndicator;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The start of the application and its main screen, and the donate screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theMainScreenShowsFourPagesUnderATitleIndicator() {
        AppHost host = new AppHost();
        assertNotNull(ACRA.getErrorReporter());
        assertNotNull(((ReaderPlusManagerApplication) host.app).getDbxAccountManager());

        assertEquals("ReaderPlusManager", host.activity.getTitle());
        ViewPager pager = (ViewPager) host.activity.findViewById(R.id.main_viewpager);
        // Only the first four titles are compared; the adapter's count is not asserted, so extra
        // pages would still pass.
        String[] titles = { "Connected reader", "Readers", "Events", "Transponders" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // The cast, not assertNotNull, is what checks the view's type: any other kind of view
        // under that id throws ClassCastException.
        assertNotNull((TitlePageIndicator) host.activity.findViewById(R.id.main_viewpager_title));
        assertEquals("Connect", host.text(R.id.connectedreader_button_connect));
    }

    @Test
    public void theDonateMenuItemOpensTheDonateScreen() {
        AppHost host = new AppHost();
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.btnDonate));
        // The intent that the menu handler started is taken from the activity's shadow and used to
        // build the donate screen, so that screen gets whatever the intent carries.
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ViewGroup content = (ViewGroup) donate.findViewById(android.R.id.content);
        assertEquals(donate.getString(R.string.donate_text), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
