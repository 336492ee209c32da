/*
 * Checks that the test runtime builds MainApplication and that the package's launch intent opens
 * MainActivity, with the sign-in control showing and the leaderboard control hidden. The activity
 * class comes from the launch intent's component, so the test follows whatever launcher the
 * manifest declares.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher would: the manifest's application and launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsMainScreenSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);

        // getLaunchIntentForPackage returns the intent of the launcher activity; its component
        // names the class that is built next.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs posted work, so the visibility checks see the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main instanceof MainActivity);
        assertEquals(View.VISIBLE, main.findViewById(R.id.googlePlay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.leaderboard).getVisibility());
    }
}
