package com.syrevio.karaoke.remote.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, the way a launcher would: the manifest's launcher
 * activity, answering its permission request, until it opens the next screen, which is then
 * started and shown. Run with `mvn -B test -Dtest=HostLauncher`; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {

    @Test
    public void launch() throws Exception {
        Host.mountStorage();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            Host.grantPermissions(activity);
        }
        Host.runUntil(activity::isFinishing, 60000);
        Activity next = start(Host.nextActivity(activity));
        System.out.println(activity.getClass().getSimpleName() + " opened "
                + next.getClass().getSimpleName() + ", which is now showing");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
