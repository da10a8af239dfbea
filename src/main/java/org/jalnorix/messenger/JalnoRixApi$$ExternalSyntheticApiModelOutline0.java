package org.jalnorix.messenger;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

/**
 * Each method forwards to exactly one platform constructor or method and adds no logic of its own.
 * Overloads that share a name differ only by parameter types.
 */
public final class JalnoRixApi$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String cid, CharSequence cname, int cimportance) {
        return new NotificationChannel(cid, cname, cimportance);
    }

    public static PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * The three-argument registerReceiver carries receiver export flags. It returns the matching
     * sticky intent, or null when there is none.
     */
    public static Intent m(BaseActivity baseActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return baseActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * Same call as the BaseActivity overload, typed for MainActivity.
     */
    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void m_2() {
    }

    public static void m(NativeVoiceCallActivity nativeVoiceCallActivity, PictureInPictureParams pictureInPictureParams) {
        nativeVoiceCallActivity.setPictureInPictureParams(pictureInPictureParams);
    }

    public static void m(NativeVoiceCallActivity nativeVoiceCallActivity, boolean showWhenLocked) {
        nativeVoiceCallActivity.setShowWhenLocked(showWhenLocked);
    }

    public static void m(VoiceCallConnection voiceCallConnection, int properties) {
        voiceCallConnection.setConnectionProperties(properties);
    }

    public static boolean m(NativeVoiceCallActivity nativeVoiceCallActivity) {
        return nativeVoiceCallActivity.isInPictureInPictureMode();
    }

    /**
     * The result says whether the activity actually entered picture-in-picture. False means the
     * request was refused.
     */
    public static boolean m_3(NativeVoiceCallActivity nativeVoiceCallActivity, PictureInPictureParams pictureInPictureParams) {
        return nativeVoiceCallActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static void m$1() {
    }

    public static void m$1(NativeVoiceCallActivity nativeVoiceCallActivity, boolean turnScreenOn) {
        nativeVoiceCallActivity.setTurnScreenOn(turnScreenOn);
    }
}
