/*
 * Stand-in for the home screen: resolves the package's launch intent through the package manager,
 * starts that activity as Robolectric hosts it and prints its class and what the engine received.
 * Run it with: mvn -B test -Dtest=Launcher
 */
package com.ixlatra.mobil.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the activity that the launch intent names, as a tap on the app's icon does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("started " + activity.getClass().getName());
        System.out.println("engine got display rate " + ShadowCynexActivity.displayRate
                + " Hz, calls " + ShadowCynexActivity.calls);
    }
}
