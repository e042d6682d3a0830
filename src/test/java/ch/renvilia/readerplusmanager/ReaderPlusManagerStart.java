/*
 * Starts the app the way an Android launcher would and prints what its main screen shows. A
 * ReaderStandIn on a PL2303 adapter, with serial RP-0001, is put into the USB manager first. The
 * package manager's launch intent then names the activity, which Robolectric creates, starts and
 * resumes. Once the main looper is drained, the title, each pager page title and every leaf view
 * of the connected-reader page are printed.
 */
package ch.renvilia.readerplusmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readerstandin.ReaderStandIn;

/**
 * The start: `mvn test -Dtest=ReaderPlusManagerStart`. Robolectric is the Android host here; this
 * does the host's part only: a reader is plugged in over USB, the launcher activity that the
 * manifest names is started, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPlusManagerStart {

    @Test
    public void start() throws Exception {
        // Attached before the activity is built, so the adapter is already listed in the
        // UsbManager before any app code runs.
        ReaderStandIn.attach(ReaderStandIn.Adapter.PL2303, "RP-0001");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component's class name is loaded and narrowed with asSubclass, which throws
        // ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs whatever was posted to the main thread during setup, so the printed views show the
        // state after that work rather than before it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Page " + i + ": " + pager.getAdapter().getPageTitle(i));
        }
        System.out.println("Connected reader page:");
        // Calling getParent twice climbs from the Connect button to the container two levels up,
        // and everything below that container is printed.
        print(activity.findViewById(R.id.connectedreader_button_connect).getParent().getParent());
    }

    /**
     * Takes Object because getParent yields a ViewParent rather than a View. Groups print nothing
     * themselves and only recurse, so only leaf views produce lines.
     */
    private static void print(Object view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof View) {
            View v = (View) view;
            String text = (v instanceof TextView) ? "\"" + ((TextView) v).getText() + "\"" : "(icon)";
            // Each leaf must carry an id, since getResourceEntryName throws
            // Resources.NotFoundException for a view without one. For example, a Button with id
            // connectedreader_button_connect and text Connect prints '  Button
            // connectedreader_button_connect "Connect"', with ' disabled' added when the view is
            // not enabled.
            System.out.println("  " + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId())
                    + " " + text + (v.isEnabled() ? "" : " disabled"));
        }
    }
}
