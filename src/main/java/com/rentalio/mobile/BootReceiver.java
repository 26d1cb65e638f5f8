/*
 * Starts ProxyService when its broadcast arrives, holding a wake lock that turns the screen on
 * while the start request is made.
 */
package com.rentalio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.rentalio.inspinia.MaestroApp;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The power service comes from the application instance, so this requires
        // MaestroApp.onCreate to have run.
        PowerManager manager = (PowerManager) MaestroApp.getInstance().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wake = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MAESTRO_VOIP");
        wake.acquire();
        context.startService(new Intent(context, ProxyService.class));
        wake.release();
    }
}
