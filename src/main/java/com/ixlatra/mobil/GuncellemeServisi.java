/*
 * Runs a foreground service that shows an ongoing, low-importance notification. It also holds a
 * partial wake lock and a high-performance Wi-Fi lock so work can continue with the screen off.
 * baslat and durdur start and stop it from any Context. onStartCommand promotes the service to the
 * foreground before doing anything else, and onDestroy releases whichever locks are still held.
 * Tapping the notification brings PatcherActivity forward.
 */
package com.ixlatra.mobil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class GuncellemeServisi extends Service {
    private static final String KANAL = "guncelleme";
    private static final int BILDIRIM = 1;

    private PowerManager.WakeLock islemciKilidi;
    private WifiManager.WifiLock wifiKilidi;

    public static void baslat(Context ctx) {
        // startForegroundService requires the service to call startForeground soon, which
        // onStartCommand does before taking any locks.
        try { ctx.startForegroundService(new Intent(ctx, GuncellemeServisi.class)); }
        catch (Exception ignore) {}
    }

    public static void durdur(Context ctx) {
        try { ctx.stopService(new Intent(ctx, GuncellemeServisi.class)); }
        catch (Exception ignore) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once and reused on later starts.
        if (nm.getNotificationChannel(KANAL) == null) {
            nm.createNotificationChannel(new NotificationChannel(KANAL, "Oyun güncellemesi",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent acilis = new Intent(this, PatcherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses PatcherActivity if it is already on top. FLAG_IMMUTABLE is mandatory
        // for PendingIntents on recent Android.
        PendingIntent icerik = PendingIntent.getActivity(this, 0, acilis,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this, KANAL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Kıyamet 2")
                .setContentText("Oyun güncelleniyor…")
                .setContentIntent(icerik)
                .setOngoing(true)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and up take an explicit data-sync foreground type.
                startForeground(BILDIRIM, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(BILDIRIM, n);
            }
        } catch (Exception e) {
            // ön plana alınamazsa çökme — sadece dur.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Each lock is created only once, so repeated start commands do not stack acquisitions.
        if (islemciKilidi == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            islemciKilidi = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kiyamet2:guncelleme");
            // The timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms, or two hours, after which the wake
            // lock is released even if the service is never stopped.
            islemciKilidi.acquire(2 * 60 * 60 * 1000L);
        }
        if (wifiKilidi == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifiKilidi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "kiyamet2:guncelleme");
                wifiKilidi.acquire();
            }
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The isHeld check avoids releasing a wake lock that its timeout has already dropped,
        // which would throw.
        if (islemciKilidi != null && islemciKilidi.isHeld()) islemciKilidi.release();
        if (wifiKilidi != null && wifiKilidi.isHeld()) wifiKilidi.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
