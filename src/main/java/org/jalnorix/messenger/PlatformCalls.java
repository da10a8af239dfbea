/*
 * Static helpers that each forward one call to an Android framework constructor or method:
 * notification channels, picture-in-picture parameters and mode, receiver registration with flags,
 * audio focus requests, lock-screen and screen-on flags, and connection properties. Callers pass
 * the target object as the first argument and get the framework's return value back unchanged.
 */
package org.jalnorix.messenger;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

public final class PlatformCalls {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Uses the registerReceiver form that takes flags, such as the exported or not-exported
     * choice, passing them through as given.
     */
    public static Intent registerReceiver(BaseActivity baseActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return baseActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void m_2() {
    }

    public static void setPictureInPictureParams(NativeVoiceCallActivity nativeVoiceCallActivity, PictureInPictureParams pictureInPictureParams) {
        nativeVoiceCallActivity.setPictureInPictureParams(pictureInPictureParams);
    }

    /**
     * Lets the activity show on top of the lock screen when true.
     */
    public static void setShowWhenLocked(NativeVoiceCallActivity nativeVoiceCallActivity, boolean showWhenLocked) {
        nativeVoiceCallActivity.setShowWhenLocked(showWhenLocked);
    }

    public static void setConnectionProperties(VoiceCallConnection voiceCallConnection, int properties) {
        voiceCallConnection.setConnectionProperties(properties);
    }

    /**
     * Reports whether the activity is currently shown in picture-in-picture.
     */
    public static boolean isInPictureInPictureMode(NativeVoiceCallActivity nativeVoiceCallActivity) {
        return nativeVoiceCallActivity.isInPictureInPictureMode();
    }

    /**
     * Returns the framework's result, which is true only when the activity actually entered
     * picture-in-picture.
     */
    public static boolean enterPictureInPictureMode(NativeVoiceCallActivity nativeVoiceCallActivity, PictureInPictureParams pictureInPictureParams) {
        return nativeVoiceCallActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static void m$1() {
    }

    /**
     * When true, the screen turns on as this activity comes to the front.
     */
    public static void setTurnScreenOn(NativeVoiceCallActivity nativeVoiceCallActivity, boolean turnScreenOn) {
        nativeVoiceCallActivity.setTurnScreenOn(turnScreenOn);
    }
}
