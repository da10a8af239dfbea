/*
 * Shows the settings screen, loading each saved preference from one SessionStore into its control
 * and writing the user's change back from that control's listener. Most visual changes (theme,
 * skin, font, language, applied remote theme) confirm with a snackbar and then call recreate() so
 * the screen is rebuilt under the new setting. Remote themes are fetched and downloaded on
 * background executors; their results come back through runOnUiThread into the remoteThemes list,
 * which must stay index-aligned with the remote spinner for the apply button to work. The
 * notification and voice-call switches also start a background device-preference sync, and logout
 * wipes the session and returns to login.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Every bind method reads from and writes to the same store field, so onCreate must create it
 * before the first bind call.
 */
public class SettingsActivity extends BaseActivity {
    private SessionStore store;
    /**
     * Mirrors the remote spinner's items by position when themes are loaded; when the list is
     * empty the spinner shows one placeholder label instead, and apply refuses to act. Only
     * modified inside runOnUiThread blocks and read from click handlers, so it is touched on the
     * main thread.
     */
    private final List<ThemePackageRepository.ThemeRef> remoteThemes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        // Top padding comes from the status bar alone and bottom from all system bars, with no
        // side padding. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, bars.bottom);
            return insets;
        });
        findViewById(R.id.settingsBackButton).setOnClickListener(v -> finish());
        store = new SessionStore(this);
        bindTheme();
        bindSkin();
        bindFont();
        bindLanguage();
        bindLocation();
        bindNotifications();
        bindNotificationSystemButtons();
        bindVoiceCallHandler();
        bindLogout();
        // Runs last, after every control has its adapter and listeners in place.
        CustomTheme.applySettings(this);
    }

    private void bindTheme() {
        String mode = store.getThemeMode();
        RadioGroup group = findViewById(R.id.themeGroup);
        // Any stored value other than "dark" or "system", including null, selects the light
        // button.
        group.check("dark".equalsIgnoreCase(mode) ? R.id.themeDark : "system".equalsIgnoreCase(mode) ? R.id.themeSystem : R.id.themeLight);
        // The listener is attached after check(), so restoring the saved mode does not trigger a
        // save and recreate loop.
        group.setOnCheckedChangeListener((g, checked) -> {
            if (checked == R.id.themeDark) store.setThemeMode("dark");
            else store.setThemeMode(checked == R.id.themeSystem ? "system" : "light");
            Snackbar.make(g, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
            recreate();
        });
    }

    private void bindSkin() {
        Spinner skin = findViewById(R.id.skinSpinner);
        // Returning here also skips the remote-theme spinner and buttons below, so they stay
        // unwired when the skin spinner is missing from the layout.
        if (skin == null) return;
        String[] labels = new String[]{
                getString(R.string.skin_default),
                getString(R.string.skin_soft_glass),
                getString(R.string.skin_compact_dark),
                getString(R.string.skin_family_warm)
        };
        // Index-aligned with labels: position 2 is shown as the compact-dark label and stored as
        // "compact_dark".
        String[] values = new String[]{"default", "soft_glass", "compact_dark", "family_warm"};
        skin.setAdapter(themedSpinnerAdapter(labels));
        String current = store.getMessengerSkin();
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            // No break, so the last match wins; a stored value matching nothing, such as a
            // "custom:" skin, leaves position 0.
            if (values[i].equalsIgnoreCase(current)) selected = i;
        }
        // Ignore selection callbacks fired before the spinner has been laid out.
        final boolean[] ready = new boolean[]{false};
        skin.setSelection(selected, false);
        // The posted runnable runs after the pending layout pass, so only selections made after
        // that point are treated as user choices.
        skin.post(() -> ready[0] = true);
        skin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (!ready[0]) return;
                String nextSkin = values[position];
                // Reselecting the stored skin does nothing, which stops a recreate from firing
                // when the value has not changed.
                if (nextSkin.equalsIgnoreCase(store.getMessengerSkin())) return;
                store.setMessengerSkin(nextSkin);
                Snackbar.make(skin, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
                recreate();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        Spinner remoteSkin = findViewById(R.id.remoteThemeSpinner);
        Button refreshButton = findViewById(R.id.themeRefreshButton);
        Button applyButton = findViewById(R.id.themeApplyButton);
        if (remoteSkin != null) {
            remoteSkin.setAdapter(themedSpinnerAdapter(new String[]{getString(R.string.remote_theme_loading)}));
            loadRemoteThemes(remoteSkin, false);
        }
        if (refreshButton != null) {
            // remoteSkin may be null here; loadRemoteThemes returns early in that case, so the
            // button then does nothing.
            refreshButton.setOnClickListener(v -> loadRemoteThemes(remoteSkin, true));
        }
        if (applyButton != null) {
            applyButton.setOnClickListener(v -> applySelectedRemoteTheme(remoteSkin));
        }
    }

    private void loadRemoteThemes(@Nullable Spinner remoteSkin, boolean showLoadedMessage) {
        if (remoteSkin == null) return;
        remoteSkin.setAdapter(themedSpinnerAdapter(new String[]{getString(R.string.remote_theme_loading)}));
        // The fetch runs off the main thread; every view and list update is posted back with
        // runOnUiThread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                List<ThemePackageRepository.ThemeRef> loaded = new ThemePackageRepository(this).fetchRemoteThemes();
                runOnUiThread(() -> {
                    remoteThemes.clear();
                    remoteThemes.addAll(loaded);
                    String[] labels;
                    // An empty result shows one "none" label while remoteThemes stays empty, so
                    // positions no longer line up and apply shows the none message.
                    if (loaded.isEmpty()) {
                        labels = new String[]{getString(R.string.remote_theme_none)};
                    } else {
                        labels = new String[loaded.size()];
                        for (int i = 0; i < loaded.size(); i++) labels[i] = loaded.get(i).name;
                    }
                    remoteSkin.setAdapter(themedSpinnerAdapter(labels));
                    String currentId = store.getCustomThemeId();
                    // Preselects the theme whose id matches the stored custom theme id, ignoring
                    // case; with no match or a null id the spinner stays on the first entry.
                    for (int i = 0; i < loaded.size(); i++) {
                        if (loaded.get(i).id.equalsIgnoreCase(currentId)) {
                            remoteSkin.setSelection(i, false);
                            break;
                        }
                    }
                    if (showLoadedMessage) Snackbar.make(remoteSkin, R.string.remote_theme_loaded, Snackbar.LENGTH_SHORT).show();
                    CustomTheme.applySettings(this);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    remoteThemes.clear();
                    remoteSkin.setAdapter(themedSpinnerAdapter(new String[]{getString(R.string.remote_theme_none)}));
                    Snackbar.make(remoteSkin, getString(R.string.remote_theme_failed), Snackbar.LENGTH_LONG).show();
                });
            }
        });
    }

    private void applySelectedRemoteTheme(@Nullable Spinner remoteSkin) {
        if (remoteSkin == null || remoteThemes.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), R.string.remote_theme_none, Snackbar.LENGTH_SHORT).show();
            return;
        }
        int selected = remoteSkin.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected; that and any stale index
        // fall back to the first theme.
        if (selected < 0 || selected >= remoteThemes.size()) selected = 0;
        // The theme is picked on the main thread before the background task starts, so a refresh
        // that clears remoteThemes meanwhile does not affect the download.
        ThemePackageRepository.ThemeRef selectedTheme = remoteThemes.get(selected);
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                String themeId = new ThemePackageRepository(this).downloadTheme(selectedTheme);
                // The skin is stored as "custom:" plus the theme id. This value matches
                // none of the built-in skin values, so the skin spinner shows "default"
                // afterwards.
                store.setMessengerSkin("custom:" + themeId);
                runOnUiThread(() -> {
                    Snackbar.make(remoteSkin, R.string.remote_theme_applied, Snackbar.LENGTH_SHORT).show();
                    recreate();
                });
            } catch (Exception e) {
                // Covers both a failed download and a failed store write; if downloadTheme throws,
                // the stored skin is left as it was.
                runOnUiThread(() -> Snackbar.make(remoteSkin, getString(R.string.remote_theme_failed), Snackbar.LENGTH_LONG).show());
            }
        });
    }

    private void bindFont() {
        SeekBar seek = findViewById(R.id.fontSeek);
        TextView value = findViewById(R.id.fontValueText);
        // setProgress is called before the listener is attached, so restoring the saved step does
        // not write it back.
        seek.setProgress(store.getFontScaleStep());
        value.setText(getString(R.string.font_scale_value, store.resolveFontPercent()));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is saved and the percent label refreshed live; the costly recreate
                // waits for the drag to end in onStopTrackingTouch.
                store.setFontScaleStep(progress);
                value.setText(getString(R.string.font_scale_value, store.resolveFontPercent()));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                Snackbar.make(seekBar, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
                recreate();
            }
        });
    }

    private void bindLanguage() {
        Spinner spinner = findViewById(R.id.languageSpinner);
        String[] labels = new String[]{
                getString(R.string.lang_system),
                getString(R.string.lang_bg),
                getString(R.string.lang_en),
                getString(R.string.lang_de),
                getString(R.string.lang_fr),
                getString(R.string.lang_ru)
        };
        String[] values = new String[]{"system", "bg", "en", "de", "fr", "ru"};
        // Closed items only get the text colour; dropdown rows also get a background and 14dp
        // padding, for example 28 px at density 2.0 and 37 px at density 2.625 after rounding.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                styleText(v, false);
                return v;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                styleText(v, true);
                return v;
            }
            private void styleText(View v, boolean dropdown) {
                if (!(v instanceof TextView)) return;
                TextView tv = (TextView) v;
                CustomTheme.Palette palette = CustomTheme.palette(SettingsActivity.this);
                int text;
                int bg;
                // A non-null custom palette wins; otherwise both colours come from the current
                // theme's ccSurfaceColor and ccTextColor attributes.
                if (palette != null) {
                    text = palette.text;
                    bg = dropdown ? palette.surface : palette.buttonBg;
                } else {
                    TypedValue surface = new TypedValue();
                    TypedValue textColorValue = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ccSurfaceColor, surface, true);
                    getTheme().resolveAttribute(R.attr.ccTextColor, textColorValue, true);
                    text = textColorValue.data;
                    bg = surface.data;
                }
                tv.setTextColor(text);
                if (dropdown) {
                    tv.setBackgroundColor(bg);
                    int pad = Math.round(14 * getResources().getDisplayMetrics().density);
                    tv.setPadding(pad, pad, pad, pad);
                }
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        String current = store.getLocaleCode();
        int selected = 0;
        // Last match wins and an unknown code falls back to position 0, "system".
        for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(current)) selected = i;
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                String locale = values[position];
                // Unlike the skin spinner there is no ready flag; the initial selection callback
                // is absorbed here because its value equals the stored locale.
                if (locale.equalsIgnoreCase(store.getLocaleCode())) return;
                store.setLocaleCode(locale);
                Snackbar.make(spinner, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
                recreate();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
    }

    /**
     * Builds the adapter used for the skin and remote-theme spinners, so their items follow the
     * custom palette when one is set, else the theme attributes.
     */
    private ArrayAdapter<String> themedSpinnerAdapter(String[] labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                styleText(v, false);
                return v;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                styleText(v, true);
                return v;
            }
            private void styleText(View v, boolean dropdown) {
                if (!(v instanceof TextView)) return;
                TextView tv = (TextView) v;
                CustomTheme.Palette palette = CustomTheme.palette(SettingsActivity.this);
                int text;
                int bg;
                if (palette != null) {
                    text = palette.text;
                    bg = dropdown ? palette.surface : palette.buttonBg;
                } else {
                    TypedValue surface = new TypedValue();
                    TypedValue textColorValue = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ccSurfaceColor, surface, true);
                    getTheme().resolveAttribute(R.attr.ccTextColor, textColorValue, true);
                    text = textColorValue.data;
                    bg = surface.data;
                }
                tv.setTextColor(text);
                if (dropdown) {
                    tv.setBackgroundColor(bg);
                    int pad = Math.round(14 * getResources().getDisplayMetrics().density);
                    tv.setPadding(pad, pad, pad, pad);
                }
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void bindLocation() {
        SwitchCompat parking = findViewById(R.id.autoParkingSwitch);
        if (parking == null) return;
        parking.setChecked(store.isAutoParkingEnabled());
        parking.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The permission request is asynchronous and the preference is saved below regardless
            // of whether the user later grants it.
            if (isChecked && !ParkingLocationHelper.hasLocationPermission(this)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 42);
            }
            store.setAutoParkingEnabled(isChecked);
            Snackbar.make(buttonView, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
        });
    }

    private void bindNotifications() {
        SwitchCompat enabledSwitch = findViewById(R.id.notificationsSwitch);
        TextView summary = findViewById(R.id.notificationSummaryText);
        if (enabledSwitch == null || summary == null) return;
        // The summary text depends on whether the wrapper app is installed, checked once when the
        // screen is built.
        summary.setText(getString(NotificationHelper.isWrapperInstalled(this)
                ? R.string.notifications_preview_wrapper_present
                : R.string.notifications_preview));
        enabledSwitch.setChecked(store.areNotificationsEnabled());
        enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
            // versions no request is made and enabling just saves the flag.
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
            }
            store.setNotificationsEnabled(isChecked);
            // The flag is written to the store before the background sync is started.
            syncDevicePrefsAsync();
            // Push registration is attempted only when turning notifications on, not when turning
            // them off.
            if (isChecked) FirebasePushHelper.maybeFetchAndRegister(this);
            Snackbar.make(buttonView, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
        });
    }

    private void bindNotificationSystemButtons() {
        Button notificationSettings = findViewById(R.id.systemNotificationSettingsButton);
        if (notificationSettings != null) {
            notificationSettings.setOnClickListener(v -> openAppNotificationSettings());
        }
        Button fullScreenSettings = findViewById(R.id.fullScreenCallSettingsButton);
        if (fullScreenSettings != null) {
            fullScreenSettings.setOnClickListener(v -> openFullScreenCallSettings());
        }
    }

    private void openAppNotificationSettings() {
        try {
            // Opens the per-app notification page keyed by EXTRA_APP_PACKAGE; if starting it
            // throws, for example when no activity handles the action, the general app-details
            // page is opened instead.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } catch (Throwable ignored) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallback.setData(Uri.parse("package:" + getPackageName()));
            startActivity(fallback);
        }
    }

    private void openFullScreenCallSettings() {
        // The full-screen-intent permission page exists only from API 34 (UPSIDE_DOWN_CAKE); on
        // older versions, or if launching it throws, the app notification settings open instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            } catch (Throwable ignored) {
            }
        }
        openAppNotificationSettings();
    }

    private void bindVoiceCallHandler() {
        SwitchCompat handlerSwitch = findViewById(R.id.voiceHandlerSwitch);
        TextView summary = findViewById(R.id.voiceHandlerSummaryText);
        if (handlerSwitch == null || summary == null) return;
        boolean wrapperInstalled = NotificationHelper.isWrapperInstalled(this);
        summary.setText(wrapperInstalled
                ? R.string.voice_handler_preview_wrapper_present
                : R.string.voice_handler_preview);
        // The switch is set before its listener is attached, so showing the saved state writes
        // nothing.
        handlerSwitch.setChecked(store.shouldHandleVoiceCallsHere());
        handlerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checked means calls are handled in this app and stores "other"; unchecked hands them
            // to the wrapper and stores "wrapper".
            store.setVoiceCallHandler(isChecked ? "other" : "wrapper");
            syncDevicePrefsAsync();
            if (isChecked) FirebasePushHelper.maybeFetchAndRegister(this);
            Snackbar.make(buttonView, R.string.chat_settings_saved, Snackbar.LENGTH_SHORT).show();
        });
    }

    private void bindLogout() {
        View logout = findViewById(R.id.settingsLogoutButton);
        if (logout == null) return;
        logout.setOnClickListener(v -> {
            // The push registration cache is cleared before the session store is wiped, then login
            // is started and this screen is finished.
            FirebasePushHelper.clearRegistrationCache(this);
            store.clear();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    private void syncDevicePrefsAsync() {
        // Each call gets its own executor; the device is registered before its preferences are
        // synced, then any pending push token is sent. Any Throwable is swallowed, so a failed
        // sync shows nothing on screen and is not retried here.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(this);
                api.registerDevice();
                api.syncDevicePrefs();
                FirebasePushHelper.registerPendingToken(this);
            } catch (Throwable ignored) {
            }
        });
    }
}
