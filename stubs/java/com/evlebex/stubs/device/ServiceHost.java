/*
 * Device stand-in: the part of Android that runs the app's services. Robolectric only records
 * startService and startForegroundService; deliver() hands each recorded intent to the service as
 * Android would (creating it first), and destroys the service once it stopped itself at its
 * latest start. Call it from the main thread, as the main looper is idled.
 */
package com.evlebex.stubs.device;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

public final class ServiceHost {
    private ServiceController<? extends Service> running;
    private int startId;

    public Service service() { return running == null ? null : running.get(); }

    public void deliver() throws ClassNotFoundException {
        ShadowApplication application = Shadow.extract(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (running == null) {
                running = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create();
            }
            running.withIntent(intent).startCommand(0, ++startId);
        }
        ShadowService shadow = running == null ? null : Shadow.extract(running.get());
        if (shadow != null && shadow.isStoppedBySelf() && shadow.getStopSelfId() == startId) {
            running.destroy();
            running = null;
        }
    }
}
