/*
 * Turns the stored UI preferences in SessionStore into configuration and style choices. wrap
 * builds a context whose locale, night-mode bits and font scale follow the settings;
 * resolveThemeResId picks one of eight styles from the skin and the effective darkness;
 * resolveNightMode maps the mode to an AppCompatDelegate constant. Each call makes a new
 * SessionStore and reads current values, so nothing is cached here.
 */
package org.jalnorix.messenger;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

public final class UiPrefs {
    private UiPrefs() {
    }

    /**
     * Works on a copy of the configuration, so the base resources are not changed. An empty or
     * "system" locale keeps the current one, and any mode other than "light" or "dark" keeps the
     * system night bits. Locale.setDefault changes the default for the whole process.
     */
    public static Context wrap(Context base) {
        SessionStore store = new SessionStore(base);
        Configuration config = new Configuration(base.getResources().getConfiguration());

        String localeCode = store.getLocaleCode();
        if (localeCode != null && !localeCode.isEmpty() && !"system".equalsIgnoreCase(localeCode)) {
            // forLanguageTag expects BCP 47 hyphens, so "bg_BG" becomes "bg-BG".
            Locale locale = Locale.forLanguageTag(localeCode.replace('_', '-'));
            Locale.setDefault(locale);
            config.setLocale(locale);
        }

        String themeMode = store.getThemeMode();
        if ("light".equalsIgnoreCase(themeMode)) {
            // Clears only the night bits before setting them, so the other uiMode bits stay as
            // they were.
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        } else if ("dark".equalsIgnoreCase(themeMode)) {
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        }

        config.fontScale = store.resolveFontScale();
        Context updated = base.createConfigurationContext(config);
        return new ContextWrapper(updated);
    }

    /**
     * Skin and darkness are independent: skin "compact_dark" with mode "light" gives
     * Light_Compact, and an unknown skin gives the plain style.
     */
    public static int resolveThemeResId(Context context) {
        SessionStore store = new SessionStore(context);
        boolean dark = isDarkEffective(context, store.getThemeMode());
        String skin = store.getMessengerSkin();
        if ("soft_glass".equalsIgnoreCase(skin)) {
            return dark ? R.style.Theme_JalnoRixMessenger_Dark_SoftGlass : R.style.Theme_JalnoRixMessenger_Light_SoftGlass;
        }
        if ("compact_dark".equalsIgnoreCase(skin)) {
            return dark ? R.style.Theme_JalnoRixMessenger_Dark_Compact : R.style.Theme_JalnoRixMessenger_Light_Compact;
        }
        if ("family_warm".equalsIgnoreCase(skin)) {
            return dark ? R.style.Theme_JalnoRixMessenger_Dark_FamilyWarm : R.style.Theme_JalnoRixMessenger_Light_FamilyWarm;
        }
        return dark ? R.style.Theme_JalnoRixMessenger_Dark : R.style.Theme_JalnoRixMessenger_Light;
    }

    public static boolean isDarkThemeActive(Context context) {
        // Derived from the resolved style, so it always matches what resolveThemeResId picks.
        return isDarkThemeResId(resolveThemeResId(context));
    }

    public static boolean isLightThemeActive(Context context) {
        return !isDarkThemeActive(context);
    }

    public static boolean isDarkThemeResId(int themeResId) {
        return themeResId == R.style.Theme_JalnoRixMessenger_Dark
                || themeResId == R.style.Theme_JalnoRixMessenger_Dark_SoftGlass
                || themeResId == R.style.Theme_JalnoRixMessenger_Dark_Compact
                || themeResId == R.style.Theme_JalnoRixMessenger_Dark_FamilyWarm;
    }

    /**
     * Any value other than "dark" or "system", including an unset one, gives MODE_NIGHT_NO,
     * whereas isDarkEffective follows the configuration for such values.
     */
    public static int resolveNightMode(Context context) {
        SessionStore store = new SessionStore(context);
        String themeMode = store.getThemeMode();
        if ("dark".equalsIgnoreCase(themeMode)) return AppCompatDelegate.MODE_NIGHT_YES;
        if ("system".equalsIgnoreCase(themeMode)) return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * "system" or any other value falls through to the night bits of the current configuration.
     */
    private static boolean isDarkEffective(Context context, String themeMode) {
        if ("dark".equalsIgnoreCase(themeMode)) return true;
        if ("light".equalsIgnoreCase(themeMode)) return false;
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
