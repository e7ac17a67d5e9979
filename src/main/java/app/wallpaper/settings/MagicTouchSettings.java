package app.wallpaper.settings;

import android.provider.Settings;

/**
 * The magic touch sounds: choice 0 is none, the others are the system's default sounds.
 */
public final class MagicTouchSettings {
    private static final String[] soundUris = {"",
            Settings.System.DEFAULT_NOTIFICATION_URI.toString(),
            Settings.System.DEFAULT_RINGTONE_URI.toString(),
            Settings.System.DEFAULT_ALARM_ALERT_URI.toString()};

    public static int styleCount() {
        return soundUris.length;
    }

    /**
     * "" for none, for no choice and for one out of range.
     */
    public static String soundUri(Integer index) {
        if (index == null || index < 0 || index >= soundUris.length) {
            return "";
        }
        return soundUris[index];
    }

    /**
     * The player volume, kept within 0 to 1.
     */
    public static float volume(Float stored) {
        return stored == null ? 1.0f : Math.max(0.0f, Math.min(1.0f, stored));
    }
}
