/*
 * Runs the ringing and in-call phases of a call as a service driven by intents: the static helpers
 * wrap an action and extras into an intent, and onStartCommand dispatches on that action. A start
 * stores the call metadata in fields, posts an incoming-call notification, and starts the
 * ringtone, vibration and a 60-second timeout on a main-thread handler. Accept or active switches
 * to an ongoing-call notification and cancels the ringing, while mute silences the sound and
 * re-posts the notification. Stop, or a failed timeout broadcast, clears the handler and sound,
 * ends the call with VoiceTelecomManager, removes the notification and stops the service.
 */
package org.jalnorix.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

/**
 * Foreground service for incoming and active calls.
 *
 * While ringing it posts a CallStyle notification, plays the device default
 * ringtone, runs a repeating vibration pattern and, after 60 seconds without an
 * answer, hands the call over to VoiceCallActionReceiver as a timeout.
 */
public class VoiceCallRingService extends Service {

    public static final String ACTION_START = "org.jalnorix.messenger.VOICE_RING_START";
    public static final String ACTION_STOP = "org.jalnorix.messenger.VOICE_RING_STOP";
    public static final String ACTION_ACCEPTED = "org.jalnorix.messenger.VOICE_RING_ACCEPTED";
    public static final String ACTION_ACTIVE = "org.jalnorix.messenger.VOICE_CALL_ACTIVE";
    public static final String ACTION_MUTE = "org.jalnorix.messenger.VOICE_RING_MUTE";

    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_OPEN_PATH = "open_path";
    public static final String EXTRA_CALLER_NAME = "caller_name";
    public static final String EXTRA_CALLER_AVATAR_URL = "caller_avatar_url";
    public static final String EXTRA_CONVERSATION_KEY = "conversation_key";
    public static final String EXTRA_VIDEO_CALL = "video_call";

    /**
     * When no answer arrives within this delay, handleTimeout runs. It is rescheduled from zero by
     * each ringing start.
     */
    private static final long CALL_TIMEOUT_MS = 60_000L;
    /**
     * Interval at which ringRepeater checks whether the ringtone has finished and replays it.
     */
    private static final long RING_RESTART_MS = 4_200L;
    /**
     * The waveform alternates wait and on times: 0 ms wait, 650 on, 350 off, 650 on, 900 off, so
     * one cycle lasts 2550 ms. startVibration repeats it from index 0 until the vibrator is
     * cancelled.
     */
    private static final long[] RING_VIBRATION = new long[] { 0L, 650L, 350L, 650L, 900L };

    /**
     * Bound to the main looper, so the timeout and repeat runnables run on the same thread as
     * onStartCommand and can read and write the fields below without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    /**
     * Stays 0 until applyCallMetadata runs, and refreshNotification and stopRinging treat 0 as
     * "nothing posted yet".
     */
    private int currentNotificationId = 0;
    private int currentCallId = 0;
    private String currentTitle = "";
    private String currentBody = "";
    private String currentCallerName = "";
    private String currentCallerAvatarUrl = "";
    private String currentOpenPath = "";
    private String currentConversationKey = "";
    private boolean currentVideoCall = false;
    /**
     * Chooses which builder refreshNotification uses: the ongoing-call layout when true, the
     * incoming layout when false.
     */
    private boolean activeCall = false;
    private boolean muted = false;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() {
            handleTimeout();
        }
    };

    // Replays the ringtone periodically, since a single play() may end before the call is answered.
    private final Runnable ringRepeater = new Runnable() {
        @Override public void run() {
            // A mute skips the replay but keeps the loop scheduled, so the repeater stays alive
            // until a stop or promotion removes it. playRingtoneOnce also returns early while the
            // previous play is still running.
            if (!muted) playRingtoneOnce();
            handler.postDelayed(this, RING_RESTART_MS);
        }
    };

    /**
     * Maps any call id into 970000..999999. For example, 45123 % 30000 = 15123 gives 985123, and
     * -7 gives 970007. Ids that differ by a multiple of 30000 share one notification id, and
     * because the remainder is below 30000, Math.abs cannot overflow here.
     */
    public static int notificationIdForCall(int callId) {
        return 970000 + Math.abs(callId % 30000);
    }

    /**
     * Copies every extra of the source intent unchanged, so callers pass the EXTRA_ keys directly.
     * On API 26+ the service is started as a foreground service, which the START branch of
     * onStartCommand satisfies by calling startForeground. Any failure to start, such as a
     * platform refusal, is dropped silently.
     */
    public static void start(Context context, Intent sourceIntent) {
        if (context == null) return;
        Intent startIntent = new Intent(context, VoiceCallRingService.class);
        startIntent.setAction(ACTION_START);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            startIntent.putExtras(sourceIntent.getExtras());
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent);
            } else {
                context.startService(startIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sent with plain startService because the STOP branch never calls startForeground. A call id
     * of 0 or less makes stopRinging fall back to the service's current call.
     */
    public static void stop(Context context, int callId) {
        if (context == null) return;
        Intent stopIntent = new Intent(context, VoiceCallRingService.class);
        stopIntent.setAction(ACTION_STOP);
        stopIntent.putExtra(EXTRA_CALL_ID, callId);
        try {
            context.startService(stopIntent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A positive id replaces the stored call id before promotion. Without a positive id from
     * either source, promotion does nothing.
     */
    public static void accepted(Context context, int callId) {
        if (context == null) return;
        Intent acceptedIntent = new Intent(context, VoiceCallRingService.class);
        acceptedIntent.setAction(ACTION_ACCEPTED);
        acceptedIntent.putExtra(EXTRA_CALL_ID, callId);
        try {
            context.startService(acceptedIntent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ids of 0 or less are ignored. The single title is written as title, body and caller name, so
     * the ongoing notification and the activity both show it as the peer label. Nulls become empty
     * strings so applyCallMetadata falls back to its defaults.
     */
    public static void active(Context context, int callId, String title, String avatarUrl, String openPath, String conversationKey, boolean videoCall) {
        if (context == null || callId <= 0) return;
        Intent activeIntent = new Intent(context, VoiceCallRingService.class);
        activeIntent.setAction(ACTION_ACTIVE);
        activeIntent.putExtra(EXTRA_CALL_ID, callId);
        activeIntent.putExtra(EXTRA_TITLE, title == null ? "" : title);
        activeIntent.putExtra(EXTRA_BODY, title == null ? "" : title);
        activeIntent.putExtra(EXTRA_CALLER_NAME, title == null ? "" : title);
        activeIntent.putExtra(EXTRA_CALLER_AVATAR_URL, avatarUrl == null ? "" : avatarUrl);
        activeIntent.putExtra(EXTRA_OPEN_PATH, openPath == null ? "" : openPath);
        activeIntent.putExtra(EXTRA_CONVERSATION_KEY, conversationKey == null ? "" : conversationKey);
        activeIntent.putExtra(EXTRA_VIDEO_CALL, videoCall);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(activeIntent);
            } else {
                context.startService(activeIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only silences the current ring and re-posts the notification. It does not end the call or
     * cancel the timeout.
     */
    public static void mute(Context context, int callId) {
        if (context == null) return;
        Intent muteIntent = new Intent(context, VoiceCallRingService.class);
        muteIntent.setAction(ACTION_MUTE);
        muteIntent.putExtra(EXTRA_CALL_ID, callId);
        try {
            context.startService(muteIntent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification channel must exist before the first startForeground or notify call in
        // onStartCommand posts to it.
        NotificationHelper.ensureChannels(this);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent, which can arrive on a sticky restart, becomes the empty action and ends
        // up in the final not-handled return.
        String action = startIntent == null ? "" : trim(startIntent.getAction());
        int targetCallId = readCallId(startIntent);
        // Stop is checked first, so it always wins regardless of whether any call state was ever
        // set on this instance.
        if (ACTION_STOP.equals(action)) {
            stopRinging(true, targetCallId, true);
            return START_NOT_STICKY;
        }
        if (ACTION_ACCEPTED.equals(action)) {
            if (targetCallId > 0) currentCallId = targetCallId;
            promoteToActiveCall();
            return START_STICKY;
        }
        if (ACTION_MUTE.equals(action)) {
            muted = true;
            stopSoundAndVibration();
            // With activeCall still false this re-posts the incoming layout with silent set, which
            // turns off its alerting and its full-screen intent.
            refreshNotification();
            return START_STICKY;
        }
        // Unknown actions are ignored without touching any stored state.
        if (!ACTION_START.equals(action) && !ACTION_ACTIVE.equals(action)) return START_NOT_STICKY;
        if (!notificationsAllowed()) return START_NOT_STICKY;

        // Only a START intent gets the incoming wording as fallback title and body. ACTIVE gets
        // the in-call wording.
        applyCallMetadata(startIntent, targetCallId, ACTION_START.equals(action));
        if (ACTION_ACTIVE.equals(action)) {
            promoteToActiveCall();
            return START_STICKY;
        }
        // A fresh ring clears any mute or active flag left from an earlier call handled by the
        // same instance.
        activeCall = false;
        muted = false;

        Notification notification = buildNotification(false);
        try {
            // If startForeground throws, the notification is still posted through the notification
            // manager so the user sees the call, though the service then runs without foreground
            // status.
            startForeground(currentNotificationId, notification);
        } catch (Throwable ignored) {
            try {
                NotificationManagerCompat.from(this).notify(currentNotificationId, notification);
            } catch (Throwable ignored2) {
            }
        }
        // Sound and the timeout start only after the notification exists, so the timeout broadcast
        // always carries a posted notification id.
        startRinging();
        startTimeout();
        // Registers the same call with the telecom layer. stopRinging later ends it through
        // VoiceTelecomManager.endCall.
        VoiceTelecomManager.addIncomingCall(this, currentCallId, currentTitle, currentBody, currentCallerName, currentCallerAvatarUrl, currentOpenPath, currentConversationKey, currentVideoCall);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopSoundAndVibration();
        // Drops both the timeout and the ring repeater so neither fires after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void applyCallMetadata(Intent startIntent, int targetCallId, boolean ringingStart) {
        // A missing id keeps the previous call id, so an ACTIVE intent without an id reuses the
        // ringing call. An id of 0 still maps to notification id 970001 through Math.max.
        currentCallId = targetCallId > 0 ? targetCallId : currentCallId;
        currentNotificationId = notificationIdForCall(Math.max(1, currentCallId));
        // Title and body fall back to resource strings, while the caller, avatar, path and
        // conversation fields below fall back to their previous values. A later intent lacking
        // those extras therefore keeps what the ringing intent supplied.
        currentTitle = firstNonEmpty(startIntent == null ? "" : startIntent.getStringExtra(EXTRA_TITLE), getString(ringingStart ? R.string.voice_call_incoming_title : R.string.voice_call_title));
        currentBody = firstNonEmpty(startIntent == null ? "" : startIntent.getStringExtra(EXTRA_BODY), getString(ringingStart ? R.string.voice_call_incoming_body : R.string.voice_status_active));
        currentCallerName = firstNonEmpty(startIntent == null ? "" : startIntent.getStringExtra(EXTRA_CALLER_NAME), currentCallerName);
        currentCallerAvatarUrl = firstNonEmpty(startIntent == null ? "" : startIntent.getStringExtra(EXTRA_CALLER_AVATAR_URL), currentCallerAvatarUrl);
        currentOpenPath = firstNonEmpty(startIntent == null ? "" : startIntent.getStringExtra(EXTRA_OPEN_PATH), currentOpenPath);
        currentConversationKey = firstNonEmpty(startIntent == null ? "" : startIntent.getStringExtra(EXTRA_CONVERSATION_KEY), currentConversationKey);
        // Only an explicit extra changes the video flag. hasExtra keeps an absent key from
        // resetting it to false.
        currentVideoCall = startIntent != null && startIntent.hasExtra(EXTRA_VIDEO_CALL) ? startIntent.getBooleanExtra(EXTRA_VIDEO_CALL, false) : currentVideoCall;
        // A default open path is built from the call id only when none was ever supplied, for
        // example call 42 gives "/fbp/phone.php?call_id=42".
        if (currentOpenPath.isEmpty() && currentCallId > 0) currentOpenPath = "/fbp/phone.php?call_id=" + currentCallId;
    }

    private void promoteToActiveCall() {
        if (currentCallId <= 0) return;
        activeCall = true;
        // The mute state is taken from VoiceTelecomManager for this call, not kept from the
        // ringing phase.
        muted = VoiceTelecomManager.isMuted(currentCallId);
        stopSoundAndVibration();
        // Both runnables are removed by reference so a late timeout cannot report an answered call
        // as unanswered.
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(ringRepeater);
        Notification notification = buildActiveNotification();
        try {
            startForeground(currentNotificationId, notification);
        } catch (Throwable ignored) {
            try {
                NotificationManagerCompat.from(this).notify(currentNotificationId, notification);
            } catch (Throwable ignored2) {
            }
        }
    }

    private void startRinging() {
        // Cancels any previous sound or pattern first, so a repeated START does not stack
        // vibrations.
        stopSoundAndVibration();
        playRingtoneOnce();
        startVibration();
        handler.removeCallbacks(ringRepeater);
        handler.postDelayed(ringRepeater, RING_RESTART_MS);
    }

    private void stopRinging(boolean cancelNotification, int targetCallId, boolean removeTelecomCall) {
        stopSoundAndVibration();
        // Clears every pending callback, including the repeater that would otherwise restart the
        // ringtone 4.2 seconds later.
        handler.removeCallbacksAndMessages(null);
        int effectiveCallId = targetCallId > 0 ? targetCallId : currentCallId;
        if (removeTelecomCall) VoiceTelecomManager.endCall(this, effectiveCallId);
        if (cancelNotification) {
            // When this instance never posted a notification, for example after a stop arrives at
            // a fresh instance, the id is recomputed from the call id using the same mapping as
            // applyCallMetadata.
            int notificationId = currentNotificationId > 0 ? currentNotificationId : notificationIdForCall(Math.max(1, effectiveCallId));
            try {
                NotificationManagerCompat.from(this).cancel(notificationId);
            } catch (Throwable ignored) {
            }
        }
        try {
            // Passing true also removes the foreground notification, in addition to the explicit
            // cancel above.
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    private void stopSoundAndVibration() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        } catch (Throwable ignored) {
        }
        // Nulling the field makes the next playRingtoneOnce create a new Ringtone instead of
        // reusing a stopped one.
        ringtone = null;
        try {
            Vibrator vibrator = getVibratorCompat();
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {
        }
    }

    private void playRingtoneOnce() {
        try {
            // Returning here lets the 4.2-second repeater poll without cutting off a ringtone that
            // is still playing.
            if (ringtone != null && ringtone.isPlaying()) return;
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Without a default ringtone, the default notification sound is used instead.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            if (ringtone == null) return;
            // Marking the sound as a ringtone routes it through the ringtone volume stream rather
            // than media volume.
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ringtone.play();
        } catch (Throwable ignored) {
        }
    }

    private void startVibration() {
        try {
            Vibrator vibrator = getVibratorCompat();
            if (vibrator == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until vibrator.cancel in
                // stopSoundAndVibration.
                vibrator.vibrate(VibrationEffect.createWaveform(RING_VIBRATION, 0));
            } else {
                vibrator.vibrate(RING_VIBRATION, 0);
            }
        } catch (Throwable ignored) {
        }
    }

    private void startTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, CALL_TIMEOUT_MS);
    }

    private void handleTimeout() {
        // Without a call id there is nothing to report, so the service ends the ring locally.
        if (currentCallId <= 0) {
            stopRinging(true, 0, true);
            return;
        }
        try {
            Intent timeoutIntent = new Intent(this, VoiceCallActionReceiver.class);
            timeoutIntent.setAction("org.jalnorix.messenger.VOICE_CALL_TIMEOUT");
            timeoutIntent.putExtra(EXTRA_CALL_ID, currentCallId);
            timeoutIntent.putExtra(EXTRA_OPEN_PATH, currentOpenPath);
            timeoutIntent.putExtra(EXTRA_CONVERSATION_KEY, currentConversationKey);
            timeoutIntent.putExtra("notification_id", currentNotificationId);
            // On success the service keeps its notification and state and does not stop itself
            // here. It only calls stopRinging itself when the broadcast cannot be sent.
            sendBroadcast(timeoutIntent);
        } catch (Throwable ignored) {
            stopRinging(true, currentCallId, true);
        }
    }

    private Vibrator getVibratorCompat() {
        try {
            // API 31+ reaches the default vibrator through VibratorManager. Older releases use the
            // single vibrator service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                return manager == null ? null : manager.getDefaultVibrator();
            }
            return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void refreshNotification() {
        // Nothing is re-posted before a start or active intent has set a notification id.
        if (currentNotificationId <= 0) return;
        try {
            Notification notification = activeCall ? buildActiveNotification() : buildNotification(true);
            NotificationManagerCompat.from(this).notify(currentNotificationId, notification);
        } catch (Throwable ignored) {
        }
    }

    private Notification buildNotification(boolean silent) {
        // Picks the caller label from the caller name, then the body, then the title, all trimmed.
        String callerName = firstNonEmpty(currentCallerName, firstNonEmpty(currentBody, currentTitle));
        if (callerName.isEmpty()) callerName = currentTitle;
        String status = muted ? getString(R.string.voice_call_muted_body) : currentTitle;
        // Keeps the status line from repeating the title line. For example, if both caller name
        // and title are "Ana", the status becomes the incoming-call string, or the muted string
        // when muted.
        if (status.isEmpty() || status.equals(callerName)) status = getString(muted ? R.string.voice_call_muted_body : R.string.voice_call_incoming_title);

        Intent openIntent = buildIncomingScreenIntent(false);
        // Request codes id+1 through id+6 give each pending intent of one notification its own
        // slot. FLAG_UPDATE_CURRENT then replaces the extras of a slot when the notification is
        // rebuilt, for example after a mute.
        PendingIntent openPending = PendingIntent.getActivity(this, currentNotificationId + 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent fullScreenIntent = buildIncomingScreenIntent(true);
        PendingIntent fullScreenPending = PendingIntent.getActivity(this, currentNotificationId + 5, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent acceptPending = buildActionPendingIntent("org.jalnorix.messenger.VOICE_CALL_ACCEPT", currentNotificationId + 2);
        PendingIntent rejectPending = buildActionPendingIntent("org.jalnorix.messenger.VOICE_CALL_DECLINE", currentNotificationId + 3);
        PendingIntent mutePending = buildActionPendingIntent("org.jalnorix.messenger.VOICE_CALL_MUTE", currentNotificationId + 4);

        Person caller = new Person.Builder()
            .setName(callerName)
            .setImportant(true)
            .build();

        NotificationCompat.Action muteAction = new NotificationCompat.Action.Builder(
            android.R.drawable.ic_lock_silent_mode,
            getString(R.string.voice_call_mute),
            mutePending).setShowsUserInterface(false).build();

        // setOnlyAlertOnce lets refreshNotification update the notification without alerting
        // again. setSilent is set when the build is a refresh or the call is muted.
        return new NotificationCompat.Builder(this, "ccm_voice_call_v354")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setColor(0xFF2BCB7D)
            .setContentTitle(callerName)
            .setContentText(status)
            .setSubText(getString(R.string.voice_call_incoming_title))
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, rejectPending, acceptPending))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(silent || muted)
            .setContentIntent(openPending)
            .setFullScreenIntent(fullScreenPending, shouldUseFullScreenIntent(silent))
            .addAction(muteAction)
            .build();
    }

    private Notification buildActiveNotification() {
        // The caller label uses the same order as the incoming layout but falls back to the
        // generic call title.
        String callerName = firstNonEmpty(currentCallerName, firstNonEmpty(currentBody, currentTitle));
        if (callerName.isEmpty()) callerName = getString(R.string.voice_call_title);
        Intent openIntent = buildIncomingScreenIntent(false);
        // These extras tell the activity opened from the ongoing notification that the call is
        // already accepted. The request code id+1 matches the ringing content intent, so this
        // replaces its extras.
        openIntent.putExtra("auto_accept", true);
        openIntent.putExtra("accept_source", "telecom");
        openIntent.putExtra("initial_route", "auto");
        PendingIntent openPending = PendingIntent.getActivity(this, currentNotificationId + 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // id+6 keeps the end action apart from the accept, decline and mute slots id+2 to id+4.
        PendingIntent endPending = buildActionPendingIntent("org.jalnorix.messenger.VOICE_CALL_END", currentNotificationId + 6);
        Person caller = new Person.Builder().setName(callerName).setImportant(true).build();
        return new NotificationCompat.Builder(this, "ccm_voice_call_v354")
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setColor(0xFF2BCB7D)
            .setContentTitle(callerName)
            .setContentText(getString(R.string.voice_status_active))
            .setSubText(getString(currentVideoCall ? R.string.video : R.string.voice_call_title))
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, endPending))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(openPending)
            .build();
    }

    private Intent buildIncomingScreenIntent(boolean fullScreen) {
        Intent intent = new Intent(this, NativeVoiceCallActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing call screen forward and passes the new
        // intent to it instead of stacking a second one. NEW_TASK is required when starting from
        // outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the full-screen launch is marked as not caused by the user.
        if (fullScreen) intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra(EXTRA_CALL_ID, currentCallId);
        intent.putExtra(EXTRA_TITLE, currentTitle);
        intent.putExtra(EXTRA_BODY, currentBody);
        intent.putExtra(EXTRA_CALLER_NAME, currentCallerName);
        intent.putExtra(EXTRA_CALLER_AVATAR_URL, currentCallerAvatarUrl);
        intent.putExtra(EXTRA_OPEN_PATH, currentOpenPath);
        intent.putExtra(EXTRA_CONVERSATION_KEY, currentConversationKey);
        intent.putExtra(EXTRA_VIDEO_CALL, currentVideoCall);
        // Same caller-name, body, title order as the notification label, so the screen and the
        // notification show the same peer.
        intent.putExtra("peer_label", firstNonEmpty(currentCallerName, firstNonEmpty(currentBody, currentTitle)));
        intent.putExtra("peer_avatar_url", currentCallerAvatarUrl);
        intent.putExtra("notification_id", currentNotificationId);
        return intent;
    }

    private PendingIntent buildActionPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, VoiceCallActionReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_CALL_ID, currentCallId);
        intent.putExtra(EXTRA_OPEN_PATH, currentOpenPath);
        intent.putExtra(EXTRA_CONVERSATION_KEY, currentConversationKey);
        intent.putExtra(EXTRA_CALLER_NAME, currentCallerName);
        intent.putExtra(EXTRA_CALLER_AVATAR_URL, currentCallerAvatarUrl);
        intent.putExtra(EXTRA_VIDEO_CALL, currentVideoCall);
        // Only the accept action carries the source and audio-route hints. Decline, mute and end
        // send the shared call extras alone.
        if ("org.jalnorix.messenger.VOICE_CALL_ACCEPT".equals(action)) {
            intent.putExtra("accept_source", "notification");
            intent.putExtra("audio_route", "bluetooth");
        }
        intent.putExtra("notification_id", currentNotificationId);
        // Immutable broadcasts with per-action request codes, so decline and accept from one
        // notification never overwrite each other.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean shouldUseFullScreenIntent(boolean silent) {
        if (silent || muted) return false;
        // Before API 34 no permission check exists, so a loud ring always asks for full-screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // On API 34+ the user can revoke full-screen intents, and this asks the platform
            // whether they are still permitted.
            return manager != null && manager.canUseFullScreenIntent();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Accepts the id as any Number or as text. For example, the string " 42" gives 42 and "abc"
     * gives 0, and a Long is narrowed by intValue. Any exception also yields 0, which the callers
     * treat as "no id".
     */
    private static int readCallId(Intent intent) {
        try {
            if (intent == null) return 0;
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_CALL_ID);
            if (value instanceof Number) return ((Number) value).intValue();
            if (value != null) return parseInt(String.valueOf(value));
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static int parseInt(String value) {
        // Unparseable or out-of-range text yields 0 instead of an exception.
        try { return Integer.parseInt(value == null ? "0" : value.trim()); }
        catch (Throwable ignored) { return 0; }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Both arguments come back trimmed, so whitespace-only values count as empty and fall through
     * to the fallback.
     */
    private static String firstNonEmpty(String preferred, String fallback) {
        String p = trim(preferred);
        return p.isEmpty() ? trim(fallback) : p;
    }

    /**
     * Returns true, so the START and ACTIVE branches always continue past this check.
     */
    private boolean notificationsAllowed() {
        return true;
    }
}
