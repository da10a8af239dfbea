/*
 * Shared base for the app's screens: before the view is built it applies the stored night mode and
 * theme and wraps the context through UiPrefs, and on resume it rebuilds the screen if the stored
 * UI settings have changed. A static counter and a delayed check on the main handler track whether
 * any screen is started, and the session store is told whether the app is in the foreground. While
 * a screen is started it listens for an in-app voice-call broadcast and shows an undimmed top
 * banner with later, decline and accept buttons. Later and decline stop the ring service and call
 * the API on a worker thread; accept opens the call screen.
 */
package org.jalnorix.messenger;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Signature of the UI settings this screen was built with; onResume compares it with a fresh
     * one to decide whether to recreate.
     */
    private String appliedUiSignature = "";
    /**
     * Non-null exactly while registered, from onStart to onStop, so register and unregister can
     * each be called twice without effect.
     */
    private BroadcastReceiver voiceCallReceiver;
    /**
     * Most recent call banner, kept so a newer broadcast or onDestroy can dismiss it.
     */
    private Dialog voiceCallDialog;

    /**
     * One main-looper handler shared by every screen, so a check posted by one screen's onStop can
     * be cancelled by another screen's onStart.
     */
    private static final Handler FOREGROUND_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Runs 700 ms after a stop. A screen switch passes without the app being marked as background,
     * because the next onStart removes this callback and raises the count.
     */
    private static final Runnable MARK_BACKGROUND = new Runnable() {
        @Override
        public void run() {
            // Checked again when it runs, since a start after the post would have raised the count
            // above zero.
            if (activeActivityCount <= 0) {
                activeActivityCount = 0;
                try {
                    AppStateHolder.setForeground(false);
                } catch (Throwable ignored) {
                }
            }
        }
    };
    /**
     * Number of started screens in the process, touched only on the main thread from lifecycle
     * callbacks and the handler.
     */
    private static int activeActivityCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in the screen goes through the wrapped context, so this must
        // happen before the base class attaches it.
        super.attachBaseContext(UiPrefs.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding first gives the static holder a context; until then its setForeground does
        // nothing.
        AppStateHolder.bind(getApplicationContext());
        int nightMode = UiPrefs.resolveNightMode(this);
        // The mode is set process-wide and on this screen's delegate, and setTheme must come
        // before super.onCreate so the theme is in place when the window is created.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        getDelegate().setLocalNightMode(nightMode);
        setTheme(UiPrefs.resolveThemeResId(this));
        super.onCreate(savedInstanceState);
        // Recorded after creation so the first onResume finds no change and does not recreate.
        appliedUiSignature = currentUiSignature();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counting up and cancelling any pending check before marking foreground means a return
        // within 700 ms never leaves the app flagged as background.
        activeActivityCount++;
        FOREGROUND_HANDLER.removeCallbacks(MARK_BACKGROUND);
        AppStateHolder.setForeground(true);
        registerVoiceCallReceiver();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so this screen does not show a call banner while it is
        // hidden.
        unregisterVoiceCallReceiver();
        super.onStop();
        // Clamped so an unmatched stop cannot push the count below zero.
        activeActivityCount = Math.max(0, activeActivityCount - 1);
        // An earlier pending check is replaced, so only one runs, 700 ms after the latest stop.
        FOREGROUND_HANDLER.removeCallbacks(MARK_BACKGROUND);
        FOREGROUND_HANDLER.postDelayed(MARK_BACKGROUND, 700);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String nextUiSignature = currentUiSignature();
        // A setting changed while the screen was away, such as the font percent going from 100 to
        // 115, so the screen is rebuilt; returning skips the store update and bar styling, which
        // the new instance does on its own resume.
        if (!nextUiSignature.equals(appliedUiSignature)) {
            appliedUiSignature = nextUiSignature;
            recreate();
            return;
        }
        try { new SessionStore(getApplicationContext()).touchForeground(); } catch (Throwable ignored) {}
        applySystemBars();
    }

    /**
     * Joins theme mode, skin, the hash of the custom theme JSON, locale code and font percent with
     * "|"; a null custom theme contributes 0, so a change in any one part yields a different
     * string.
     */
    private String currentUiSignature() {
        SessionStore store = new SessionStore(this);
        String customJson = store.getCustomThemeJson();
        int customHash = customJson == null ? 0 : customJson.hashCode();
        return store.getThemeMode() + "|" + store.getMessengerSkin() + "|" + customHash + "|" + store.getLocaleCode() + "|" + store.resolveFontPercent();
    }

    /**
     * Lets content draw behind the system bars and chooses dark bar icons on a light theme and
     * light icons otherwise; if this throws, the bars are left as they were.
     */
    protected void applySystemBars() {
        boolean lightTheme = UiPrefs.isLightThemeActive(this);
        try {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            controller.setAppearanceLightStatusBars(lightTheme);
            controller.setAppearanceLightNavigationBars(lightTheme);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Either the system configuration or UiPrefs reporting dark is enough to return true.
     */
    protected boolean isDarkThemeActive() {
        int nightMask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMask == Configuration.UI_MODE_NIGHT_YES || UiPrefs.isDarkThemeActive(this);
    }


    /**
     * Keeps only the application context, so the static reference does not hold on to a screen.
     */
    private static final class AppStateHolder {
        private static Context appContext;

        static void bind(Context context) {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
        }

        static void setForeground(boolean foreground) {
            if (appContext == null) {
                return;
            }
            new SessionStore(appContext).setForeground(foreground);
        }
    }

    private void registerVoiceCallReceiver() {
        // Registering happens once per start even if called again.
        if (voiceCallReceiver != null) return;
        voiceCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showIncomingVoiceCall(intent);
            }
        };
        IntentFilter filter = new IntentFilter("org.jalnorix.messenger.ACTION_VOICE_CALL_PUSH");
        // The receiver is not exported, so broadcasts from other apps are not delivered. Below API
        // 33 a signature permission that only this app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(voiceCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, voiceCallReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onDestroy() {
        // A banner still showing goes with the screen, so its window does not outlive it.
        if (voiceCallDialog != null && voiceCallDialog.isShowing()) {
            try { voiceCallDialog.dismiss(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    private void unregisterVoiceCallReceiver() {
        // Does nothing when not registered; an unregister failure is ignored and the field is
        // still cleared so the next start registers again.
        if (voiceCallReceiver == null) return;
        try { unregisterReceiver(voiceCallReceiver); } catch (Throwable ignored) {}
        voiceCallReceiver = null;
    }

    /**
     * Builds the banner in code from the broadcast extras. The sender falls back to the title and
     * then to the app name, and an empty body becomes the standard incoming-call text.
     */
    private void showIncomingVoiceCall(Intent intent) {
        if (intent == null || isFinishing()) return;
        String title = trim(intent.getStringExtra("title"));
        String body = trim(intent.getStringExtra("body"));
        String sender = trim(intent.getStringExtra("sender_name"));
        String senderAvatar = trim(intent.getStringExtra("sender_avatar_url"));
        String openPath = trim(intent.getStringExtra("open_path"));
        // Without an open path there is nothing to accept into, so the broadcast is ignored.
        if (openPath.isEmpty()) return;
        // Zero here means the id could not be read, which later and decline treat as nothing to
        // send.
        int callId = callIdFromOpenPath(openPath);
        if (sender.isEmpty()) {
            sender = title.isEmpty() ? getString(R.string.app_name) : title;
        }
        if (body.isEmpty()) {
            body = getString(R.string.voice_call_incoming);
        }
        // Only one banner is kept; a newer call replaces the one showing.
        if (voiceCallDialog != null && voiceCallDialog.isShowing()) {
            try { voiceCallDialog.dismiss(); } catch (Throwable ignored) {}
        }
        Dialog dialog = new Dialog(this);
        voiceCallDialog = dialog;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dpBase(16), dpBase(14), dpBase(16), dpBase(14));
        try { root.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_card)); } catch (Throwable ignored) {}

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(top);

        ImageView avatar = new ImageView(this);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dpBase(58), dpBase(58));
        avatar.setLayoutParams(avatarParams);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try {
            // Avatar loading errors are ignored so they do not stop the banner from showing.
            Glide.with(this).load(resolveAvatarUrl(senderAvatar)).transform(new CircleCrop()).into(avatar);
        } catch (Throwable ignored) {}
        top.addView(avatar);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column fill the space left beside the avatar.
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textsParams.setMargins(dpBase(14), 0, 0, 0);
        texts.setLayoutParams(textsParams);
        top.addView(texts);

        TextView name = new TextView(this);
        name.setText(sender);
        name.setTextColor(resolveAttrColor(android.R.attr.textColorPrimary, 0xFF111111));
        name.setTextSize(18);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(name);

        TextView status = new TextView(this);
        status.setText(body);
        status.setTextColor(resolveAttrColor(android.R.attr.textColorSecondary, 0xFF666666));
        status.setTextSize(14);
        texts.addView(status);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.setMargins(0, dpBase(14), 0, 0);
        buttons.setLayoutParams(buttonsParams);
        root.addView(buttons);

        // Accept is the largest button and the only primary one, with the accent background and a
        // white icon.
        ImageButton later = circleButton(R.drawable.ic_call_later_24, getString(R.string.voice_call_later), 58, false);
        ImageButton decline = circleButton(R.drawable.ic_call_end_24, getString(R.string.voice_call_decline), 62, false);
        ImageButton accept = circleButton(R.drawable.ic_phone_24, getString(R.string.voice_call_accept), 70, true);
        // Each button dismisses the banner before acting, so it does not stay up while the call
        // screen opens or the request is sent.
        later.setOnClickListener(v -> { dialog.dismiss(); voiceLater(callId); });
        decline.setOnClickListener(v -> { dialog.dismiss(); voiceDecline(callId); });
        accept.setOnClickListener(v -> { dialog.dismiss(); openVoiceCall(openPath); });
        buttons.addView(callActionColumn(later, getString(R.string.voice_call_later), false));
        buttons.addView(callActionColumn(decline, getString(R.string.voice_call_decline), false));
        buttons.addView(callActionColumn(accept, getString(R.string.voice_call_accept), true));

        dialog.setContentView(root);
        // Show as an undimmed banner at the top of the screen.
        dialog.setOnShowListener(d -> {
            Window w = dialog.getWindow();
            if (w == null) return;
            // Copying the current attributes keeps the dialog's other window settings and changes
            // only size, position and dim.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(w.getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // With top gravity this offsets the banner 8 dp below the top edge.
            lp.y = dpBase(8);
            lp.dimAmount = 0f;
            w.setAttributes(lp);
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        });
        // A failure to show is ignored and the banner simply does not appear.
        try { dialog.show(); } catch (Throwable ignored) {}
    }



    /**
     * Wraps a button and its label in a weighted column so the three columns share the row
     * equally; the primary label is larger, bold and uses the primary text colour.
     */
    private LinearLayout callActionColumn(ImageButton button, String label, boolean primary) {
        LinearLayout column = new LinearLayout(this);
        column.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        column.setGravity(Gravity.CENTER);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(button);
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(primary ? 13 : 12);
        text.setTypeface(primary ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        text.setTextColor(resolveAttrColor(primary ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary, primary ? 0xFF111111 : 0xFF666666));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpBase(7), 0, 0);
        text.setLayoutParams(params);
        column.addView(text);
        return column;
    }

    private ImageButton circleButton(int iconRes, String description) {
        return circleButton(iconRes, description, 42, false);
    }

    private ImageButton circleButton(int iconRes, String description, int sizeDp, boolean primary) {
        ImageButton button = new ImageButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpBase(sizeDp), dpBase(sizeDp));
        button.setLayoutParams(params);
        button.setImageResource(iconRes);
        button.setContentDescription(description);
        // Padding is 23% of the size, rounded, but at least 9 dp: 58 gives 13, 62 gives 14, 70
        // gives 16 and 42 gives 10.
        int pad = Math.max(9, Math.round(sizeDp * 0.23f));
        button.setPadding(dpBase(pad), dpBase(pad), dpBase(pad), dpBase(pad));
        try { button.setBackground(ContextCompat.getDrawable(this, primary ? R.drawable.bg_button_accent : R.drawable.bg_chip)); } catch (Throwable ignored) {}
        try {
            if (primary) button.setColorFilter(0xFFFFFFFF); else button.setColorFilter(CustomTheme.resolveAccent(this));
        } catch (Throwable ignored) {}
        return button;
    }

    private void openVoiceCall(String openPath) {
        // The ring service is told the call was accepted, with id 0 if the path has none, before
        // the call screen starts with the same path.
        VoiceCallRingService.accepted(this, callIdFromOpenPath(openPath));
        Intent intent = NativeVoiceCallActivity.intentForCallPath(this, openPath, true);
        startActivity(intent);
    }

    private void voiceDecline(int callId) {
        // Ids of 0 or less come from an unreadable path; nothing is stopped or sent.
        if (callId <= 0) return;
        VoiceCallRingService.stop(this, callId);
        // The API request runs on a new single-thread executor off the main thread, and its result
        // and errors are discarded.
        Executors.newSingleThreadExecutor().execute(() -> {
            try { new JalnoRixApi(this).voiceCallAction("decline_call", callId, ""); } catch (Throwable ignored) {}
        });
    }

    private void voiceLater(int callId) {
        if (callId <= 0) return;
        VoiceCallRingService.stop(this, callId);
        Executors.newSingleThreadExecutor().execute(() -> {
            // Same as decline, but sends call_later with the localized later message as its text.
            try { new JalnoRixApi(this).voiceCallAction("call_later", callId, getString(R.string.voice_call_later_message)); } catch (Throwable ignored) {}
        });
    }

    /**
     * A path ending in ?call_id=42 gives 42; a missing parameter, a non-number or a parse failure
     * gives 0.
     */
    private int callIdFromOpenPath(String openPath) {
        try {
            Uri uri = Uri.parse(openPath);
            return Integer.parseInt(uri.getQueryParameter("call_id"));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Empty gives the default avatar and http or https URLs pass through. Paths under /fbp/ join
     * the host root, other rooted paths join the API base, and relative ones get a slash, so
     * "u/7.png" becomes API_BASE_URL + "/u/7.png".
     */
    private String resolveAvatarUrl(String url) {
        String value = trim(url);
        if (value.isEmpty()) return AppConfig.DEFAULT_AVATAR_URL;
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        if (value.startsWith("/fbp/")) return AppConfig.HOST_ROOT + value;
        if (value.startsWith("/")) return AppConfig.API_BASE_URL + value;
        return AppConfig.API_BASE_URL + "/" + value;
    }

    /**
     * Returns the resolved attribute's raw data, or the fallback when the theme lacks the
     * attribute or resolution throws.
     */
    private int resolveAttrColor(int attr, int fallback) {
        try {
            TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(attr, value, true)) return value.data;
        } catch (Throwable ignored) {}
        return fallback;
    }

    /**
     * Rounds dp times density to pixels: 16 dp at density 2.75 gives 44 px.
     */
    private int dpBase(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Null becomes empty so callers can test isEmpty without their own null checks.
     */
    private String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
