/*
 * Tests the update service. GuncellemeServisi.baslat starts it and GuncellemeServisi.durdur stops
 * it. From its first start command it runs in the foreground with an ongoing notification on the
 * low-importance channel "guncelleme", titled with the app's name and icon. Tapping the
 * notification reopens PatcherActivity single-top. The service holds a wake lock and one Wi-Fi
 * lock until it is destroyed, and a repeated start command takes no new locks.
 */
package com.ixlatra.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import com.ixlatra.mobil.stubs.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GuncellemeServisiTest {

    @Test
    public void updateServiceRunsInTheForegroundWhileItHoldsItsLocks() throws Exception {
        Activity activity = Launcher.launch().get();
        GuncellemeServisi.baslat(activity);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GuncellemeServisi.class.getName(), started.getComponent().getClassName());

        ServiceController<GuncellemeServisi> controller =
                Robolectric.buildService(GuncellemeServisi.class, started).create().startCommand(0, 1);
        GuncellemeServisi service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("guncelleme", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.getSystemService(NotificationManager.class)
                .getNotificationChannel("guncelleme").getImportance());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Kıyamet 2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());
        // The saved intent of the content PendingIntent shows which activity a tap on the
        // notification opens.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PatcherActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // A second start command must keep the same wake lock and still hold exactly one Wi-Fi
        // lock.
        controller.startCommand(0, 2);
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // durdur only asks for the stop, and the locks are released when the service is destroyed,
        // so destroy runs before the locks are checked.
        GuncellemeServisi.durdur(activity);
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
