/*
 * Exercises the counted leases of ScreenCaptureForegroundService. Each acquire starts the service,
 * and its callback reports ready once the matching start command has run. The service goes to the
 * foreground with its own notification channel and stops only on the last release. A lease still
 * waiting when the service is destroyed gets an error.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureForegroundServiceTest {
    /**
     * Callback outcomes in arrival order, each prefixed with the callback's name.
     */
    private final List<String> events = new ArrayList<>();

    private ScreenCaptureForegroundService.ReadyCallback callback(String name) {
        return new ScreenCaptureForegroundService.ReadyCallback() {
            @Override public void onReady() { events.add(name + " ready"); }
            // Errors are recorded as the name followed by the exception message, which the last
            // assertion matches.
            @Override public void onError(Exception error) { events.add(name + " " + error.getMessage()); }
        };
    }

    @Test
    public void leasesKeepTheServiceUntilTheLastRelease() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication android = shadowOf(app);
        ServiceController<ScreenCaptureForegroundService> service =
                Robolectric.buildService(ScreenCaptureForegroundService.class).create();

        // Both acquires queue a start; the loop then feeds each queued intent to startCommand with
        // start ids 1 and 2.
        ScreenCaptureForegroundService.acquire(app, callback("first"));
        ScreenCaptureForegroundService.acquire(app, callback("second"));
        for (int startId = 1; startId <= 2; startId++) {
            service.withIntent(android.getNextStartedService()).startCommand(0, startId);
        }
        assertEquals(List.of("first ready", "second ready"), events);
        // The shadow records the id passed to startForeground.
        assertEquals(5456722, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("blog_screen_capture_v1"));

        // The first release leaves one lease, so no stop is requested.
        ScreenCaptureForegroundService.release(app);
        assertNull(android.getNextStoppedService());
        // The second release drops the count to zero and stops the service.
        ScreenCaptureForegroundService.release(app);
        assertEquals(ScreenCaptureForegroundService.class.getName(),
                android.getNextStoppedService().getComponent().getClassName());

        // This lease's start command is never delivered, so destroying the service fails it; its
        // entry is the third, after the two ready ones.
        ScreenCaptureForegroundService.acquire(app, callback("waiting"));
        service.destroy();
        assertEquals("waiting screen_capture_foreground_service_stopped", events.get(2));
    }
}
