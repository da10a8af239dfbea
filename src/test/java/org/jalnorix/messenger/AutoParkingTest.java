/*
 * Robolectric tests of automatic parking-spot saving. Setup logs a user into the test backend,
 * turns auto parking on, allows notifications and leaves GPS as the only location provider. Each
 * test plants a last-known GPS fix, sends the car-mode enter and exit broadcasts, then checks
 * three places: the notification with id 33142, the places stored on the test server, and the
 * unique work "ccm_auto_parking_disconnect_retry".
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoParkingTest {
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.login("alice");
        app = (Application) TestBackend.app();
        new SessionStore(app).setAutoParkingEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        locations = app.getSystemService(LocationManager.class);
        // Only GPS gives fixes here, so no provider waits for one that never comes.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    }

    /** A fresh GPS fix, as the location service reports it. */
    private void fix(double lat, float accuracy) {
        // Longitude is fixed, so only the latitude tells runs apart, and saved() matches on
        // latitude alone; both clocks are stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(23.3219);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The phone enters and leaves car mode. */
    private void drive() {
        app.sendBroadcast(new Intent(UiModeManager.ACTION_ENTER_CAR_MODE));
        app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        // Idling the main looper delivers both broadcasts before the test goes on to check
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String parkingNotice() {
        // Id 33142 lies below the 100000..899999 range used for message notifications. Null means
        // no parking notice has been posted.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(33142);
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private WorkInfo pendingRetry() throws Exception {
        // Gives the first ENQUEUED entry of the unique retry work, or null once no retry is
        // waiting.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("ccm_auto_parking_disconnect_retry").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        }
        return null;
    }

    private boolean saved(double lat) {
        // Matches the JSON text of each stored place, e.g. lat 42.500123 must appear as
        // "lat":42.500123 followed by a comma.
        return TestBackend.SERVER.places().stream().anyMatch(place -> place.contains("\"lat\":" + lat + ","));
    }

    @Test
    public void leavingCarModeSavesTheParkingSpot() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The offset is under 0.001 degrees, so each run saves a latitude of its own.
        double lat = 42.5 + (System.nanoTime() % 1000) / 1e6;
        fix(lat, 750f); // the worst accuracy still taken
        drive();
        TestBackend.waitFor(() -> app.getString(R.string.auto_parking_saved).equals(parkingNotice()));
        assertTrue(saved(lat));
    }

    @Test
    public void withoutLocationPermissionAsksForIt() {
        // Only POST_NOTIFICATIONS was granted in setUp, so no location permission is held here.
        drive();
        TestBackend.waitFor(() -> app.getString(R.string.auto_parking_need_location).equals(parkingNotice()));
    }

    @Test
    public void roughFixIsRetriedAfter20And60SecondsThenReportedMissing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        double lat = 43.5 + (System.nanoTime() % 1000) / 1e6;
        // An accuracy of 751 m is just past the 750 m that the first test sees saved.
        fix(lat, 751f);
        drive();
        WorkInfo retry = pendingRetry();
        assertEquals(20_000L, retry.getInitialDelayMillis());
        // Marking the delay as met runs the first retry at once, which queues the second with a 60
        // s delay.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(retry.getId());
        retry = pendingRetry();
        assertEquals(60_000L, retry.getInitialDelayMillis());
        assertNull(parkingNotice());
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(retry.getId());
        // After the second run no retry is queued, and the no-location notice replaces any saved
        // spot.
        assertNull(pendingRetry());
        assertEquals(app.getString(R.string.auto_parking_no_location), parkingNotice());
        assertFalse(saved(lat));
    }
}
