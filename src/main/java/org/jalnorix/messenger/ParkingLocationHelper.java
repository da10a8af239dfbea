/*
 * Records where the car is parked after the phone loses its car connection.
 * scheduleParkingAfterCarDisconnect throttles triggers with a timestamp kept in SessionStore and
 * enqueues unique WorkManager work, which runs handleScheduledParkingAttempt through
 * ParkingRetryWorker. An attempt checks permission, asks each enabled provider for a fresh fix
 * with a blocking wait, falls back to a recent last-known fix, and reschedules itself up to twice
 * if nothing usable is found. A usable fix is saved through the API and announced in a
 * notification that opens the location map. Each entry point returns early unless auto parking is
 * enabled in SessionStore.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Obtains a one-shot location fix after the car disconnects from the phone
 * and saves it as the parking location.
 */
public final class ParkingLocationHelper {
    /**
     * Fixes reporting a larger accuracy radius than this are rejected; fixes with no accuracy are
     * still accepted.
     */
    private static final float MAX_PARKING_ACCURACY_METERS = 750f;
    /**
     * A last-known fix older than 30 minutes is not trusted as the parking spot.
     */
    private static final long MAX_LAST_KNOWN_AGE_MS = 30L * 60L * 1000L;
    /**
     * Per-provider wait, so one attempt with GPS, network and passive all enabled can block for
     * about 36 seconds.
     */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 12000L;
    /**
     * Two minutes; a disconnect trigger inside this window of the previous one is ignored.
     */
    private static final long MIN_TRIGGER_INTERVAL_MS = 2L * 60L * 1000L;
    /**
     * Used as both the notification id and the PendingIntent request code, so each parking
     * notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 33142;
    /**
     * Unique work name used with REPLACE, so a new enqueue replaces any attempt still pending.
     */
    private static final String UNIQUE_PARKING_WORK = "ccm_auto_parking_disconnect_retry";

    private ParkingLocationHelper() {
    }

    /**
     * Either fine or coarse location is enough to attempt a fix.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // Below Android 10 there is no separate background permission, so this reports true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void saveParkingAfterCarDisconnect(Context context) {
        // Delegates with the fixed source "legacy".
        scheduleParkingAfterCarDisconnect(context, "legacy");
    }

    /**
     * Schedules a one-shot parking attempt after the car disconnects,
     * at most once per MIN_TRIGGER_INTERVAL_MS.
     */
    public static void scheduleParkingAfterCarDisconnect(Context context, String source) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        SessionStore store = new SessionStore(app);
        if (!store.isAutoParkingEnabled()) return;

        long now = System.currentTimeMillis();
        long lastTrigger = store.getLastAutoParkingTriggerAt();
        // Example: a trigger 90 s after the last one gives 90000 < 120000 and is ignored, while
        // one 150 s after proceeds. The timestamp is stored before enqueueing, so it throttles
        // even when the attempt later finds no fix.
        if (lastTrigger > 0L && now - lastTrigger < MIN_TRIGGER_INTERVAL_MS) return;
        store.setLastAutoParkingTriggerAt(now);
        // The first attempt is number 0 and carries no delay.
        enqueueParkingAttempt(app, 0, 0L, source);
    }

    static void handleScheduledParkingAttempt(Context context, int attempt, String source) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        SessionStore store = new SessionStore(app);
        if (!store.isAutoParkingEnabled()) return;

        // Without permission the user is told once instead of retrying, since a retry could not
        // succeed.
        if (!hasLocationPermission(app)) {
            showParkingNotification(app, app.getString(R.string.auto_parking_need_location), AppConfig.LOC_MAP_URL);
            return;
        }

        Location location = currentOrRecentLocation(app);
        if (!isUsableParkingLocation(location)) {
            // Attempt 0 schedules attempt 1 after 20 s and attempt 1 schedules attempt 2 after 60
            // s; attempt 2 gives up, so there are at most three tries.
            if (attempt < 2) {
                enqueueParkingAttempt(app, attempt + 1, attempt == 0 ? 20L : 60L, source);
                return;
            }
            showParkingNotification(app, app.getString(R.string.auto_parking_no_location), AppConfig.LOC_MAP_URL);
            return;
        }

        // Coordinates are appended as query parameters using Java's default double formatting.
        String mapUrl = AppConfig.LOC_MAP_URL + "?lat="
                + location.getLatitude() + "&lon=" + location.getLongitude();
        try {
            JalnoRixApi api = new JalnoRixApi(app);
            // Accuracy is sent as 0 when the fix has none.
            api.saveParkingLocation(location.getLatitude(), location.getLongitude(), location.hasAccuracy() ? location.getAccuracy() : 0f);
            showParkingNotification(app, app.getString(R.string.auto_parking_saved), mapUrl);
        } catch (Throwable ignored) {
            // If saving fails the user still gets the map link, with text offering to open the map
            // instead of confirming the save.
            showParkingNotification(app, app.getString(R.string.auto_parking_open_map), mapUrl);
        }
    }

    private static void enqueueParkingAttempt(Context context, int attempt, long delaySeconds, String source) {
        try {
            // Negative attempt numbers are clamped to 0 and a null source is stored as "".
            Data input = new Data.Builder()
                    .putInt(ParkingRetryWorker.KEY_ATTEMPT, Math.max(0, attempt))
                    .putString(ParkingRetryWorker.KEY_SOURCE, source == null ? "" : source)
                    .build();
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(ParkingRetryWorker.class)
                    .setInputData(input);
            // With no delay, WorkManager may run the work as soon as its constraints allow.
            if (delaySeconds > 0L) {
                request.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
            }
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork(UNIQUE_PARKING_WORK, ExistingWorkPolicy.REPLACE, request.build());
        } catch (Throwable ignored) {
            // Fall back to running the attempt directly if WorkManager is unavailable.
            Executors.newSingleThreadExecutor().execute(() -> handleScheduledParkingAttempt(context.getApplicationContext(), attempt, source));
        }
    }

    private static Location currentOrRecentLocation(Context context) {
        LocationManager lm;
        try {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
        } catch (Throwable ignored) {
            return null;
        }
        // Providers are tried in GPS, network, passive order and the first usable fresh fix wins;
        // each try blocks up to the timeout.
        for (String provider : preferredProviders(lm)) {
            Location fresh = requestCurrentLocationBlocking(lm, provider);
            if (isUsableParkingLocation(fresh)) return fresh;
        }
        Location fallback = bestLastKnownLocation(lm);
        // The last-known fallback must be both no older than 30 minutes and pass the same
        // usability checks as a fresh fix.
        if (fallback != null && locationAgeMillis(fallback) <= MAX_LAST_KNOWN_AGE_MS && isUsableParkingLocation(fallback)) {
            return fallback;
        }
        return null;
    }

    private static List<String> preferredProviders(LocationManager lm) {
        ArrayList<String> providers = new ArrayList<>();
        addProviderIfEnabled(lm, providers, LocationManager.GPS_PROVIDER);
        addProviderIfEnabled(lm, providers, LocationManager.NETWORK_PROVIDER);
        addProviderIfEnabled(lm, providers, LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private static void addProviderIfEnabled(LocationManager lm, List<String> providers, String provider) {
        try {
            // The contains check keeps a provider from being listed twice; if isProviderEnabled
            // throws, that provider is simply skipped.
            if (!TextUtils.isEmpty(provider) && lm.isProviderEnabled(provider) && !providers.contains(provider)) {
                providers.add(provider);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Location requestCurrentLocationBlocking(LocationManager lm, String provider) {
        if (TextUtils.isEmpty(provider)) return null;
        // Android 11 and later use getCurrentLocation; older releases use the deprecated
        // requestSingleUpdate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return requestCurrentLocationApi30(lm, provider);
        }
        return requestSingleUpdateLegacy(lm, provider);
    }

    @SuppressWarnings("all")
    private static Location requestCurrentLocationApi30(LocationManager lm, String provider) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Location> result = new AtomicReference<>();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final CancellationSignal cancellationSignal = new CancellationSignal();
        try {
            // The callback may deliver null when no fix is found; the latch is released either
            // way.
            lm.getCurrentLocation(provider, cancellationSignal, executor, location -> {
                result.set(location);
                latch.countDown();
            });
            // Returns on the callback or after the timeout; on timeout the result stays null.
            latch.await(CURRENT_LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        } finally {
            // Cancelling stops a request still outstanding after a timeout, and the private
            // executor is shut down so later callbacks are not run.
            try { cancellationSignal.cancel(); } catch (Throwable ignored) {}
            executor.shutdownNow();
        }
        return result.get();
    }

    @SuppressWarnings("deprecation")
    private static Location requestSingleUpdateLegacy(LocationManager lm, String provider) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Location> result = new AtomicReference<>();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                result.set(location);
                latch.countDown();
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            // Updates are delivered on the main looper, so this must not be called from the main
            // thread or the wait below would block delivery until the timeout.
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            latch.await(CURRENT_LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        } finally {
            try { lm.removeUpdates(listener); } catch (Throwable ignored) {}
        }
        return result.get();
    }

    private static Location bestLastKnownLocation(LocationManager lm) {
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                try {
                    Location candidate = lm.getLastKnownLocation(provider);
                    if (candidate == null) continue;
                    // Keeps the candidate with the highest score across all enabled providers.
                    if (best == null || scoreLocation(candidate) > scoreLocation(best)) best = candidate;
                } catch (SecurityException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    private static long scoreLocation(Location location) {
        long ageMs = locationAgeMillis(location);
        int accuracy = location != null && location.hasAccuracy() ? Math.round(location.getAccuracy()) : 500;
        // Each metre of accuracy weighs as one second of age, and a missing accuracy counts as 500
        // m. Example: 60 s old at 20 m scores -80000, while 10 s old at 100 m scores -110000, so
        // the older but tighter fix wins.
        return -ageMs - ((long) accuracy * 1000L);
    }

    private static boolean isUsableParkingLocation(Location location) {
        if (location == null) return false;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (lat < -90d || lat > 90d || lon < -180d || lon > 180d) return false;
        // Points within a millionth of a degree of latitude 0, longitude 0 are rejected.
        if (Math.abs(lat) < 0.000001d && Math.abs(lon) < 0.000001d) return false;
        return !location.hasAccuracy() || location.getAccuracy() <= MAX_PARKING_ACCURACY_METERS;
    }

    private static long locationAgeMillis(Location location) {
        if (location == null) return Long.MAX_VALUE;
        // Elapsed-realtime age comes from the monotonic boot clock and ignores wall-clock changes;
        // a zero value or a negative age falls back to wall time.
        long nanos = location.getElapsedRealtimeNanos();
        if (nanos > 0L) {
            long age = SystemClock.elapsedRealtimeNanos() - nanos;
            if (age >= 0L) return TimeUnit.NANOSECONDS.toMillis(age);
        }
        long time = location.getTime();
        // With no timestamp at all the age is Long.MAX_VALUE, which always fails the 30-minute
        // check.
        if (time <= 0L) return Long.MAX_VALUE;
        // The absolute value makes a timestamp in the future count as an age too.
        return Math.abs(System.currentTimeMillis() - time);
    }

    private static void showParkingNotification(Context context, String text, String url) {
        if (context == null) return;
        // On Android 13 and later without notification permission this returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationHelper.ensureChannels(context);
        Intent open = new Intent(context, WebCompatActivity.class);
        // An empty URL falls back to the plain map page.
        open.putExtra(WebCompatActivity.EXTRA_URL, TextUtils.isEmpty(url) ? AppConfig.LOC_MAP_URL : url);
        open.putExtra(WebCompatActivity.EXTRA_TITLE, context.getString(R.string.location_map));
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT with the fixed request code makes a newer notification's URL replace
        // the extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open, piFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ccm_messages_v354")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.auto_parking_title))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable ignored) {
        }
    }
}
