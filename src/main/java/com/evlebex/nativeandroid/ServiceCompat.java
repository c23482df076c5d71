/*
 * Forwards four platform calls as static methods: the VPN service's always-on and lockdown
 * queries, its startForeground with a foreground type, and the TV activity's back-invoked
 * dispatcher lookup, adding no logic.
 */
package com.evlebex.nativeandroid;

import android.app.Notification;
import android.window.OnBackInvokedDispatcher;

import com.evlebex.nativeandroid.tv.TvActivity;

/** Thin wrappers around VPN service and activity platform calls. */
public final class ServiceCompat {
    public static boolean alwaysOn(GuardVpnService service) {
        return service.isAlwaysOn();
    }

    public static boolean lockdownEnabled(GuardVpnService service) {
        return service.isLockdownEnabled();
    }

    public static void startForeground(GuardVpnService service, int id,
            Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static OnBackInvokedDispatcher onBackInvokedDispatcher(TvActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
