/*
 * Reads and writes int and float settings in AppPreferences, choosing the typed call from the
 * value's class. get falls back to the key's default in the map below. shared gives one lazily
 * built instance, while create makes new ones; all of them read the same preferences file.
 */
package app.wallpaper.settings;

import app.wallpaper.core.AppPreferences;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * Typed settings stored in AppPreferences. Each key's default gives its type.
 */
public final class AppSettings {
    /**
     * Only keys listed here work with get, which needs a default to pick the type.
     */
    private static final Map<String, Object> defaults = Map.of(
            "background_style_v3", 0,
            "magictouch_sound_v3", 0,
            "magictouch_volume_v4", 1.0f);
    private static AppSettings shared;

    public static AppSettings create() {
        return new AppSettings();
    }

    public static synchronized AppSettings shared() {
        if (shared == null) {
            shared = create();
        }
        return shared;
    }

    public Object get(String key) {
        Object value = defaults.get(key);
        if (value instanceof Float) {
            return AppPreferences.get().getFloat(key, (Float) value);
        }
        // Any non-Float default is read as an int; for example, background_style_v3 returns 0
        // until it is set.
        return AppPreferences.get().getInt(key, (Integer) value);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = AppPreferences.get().edit();
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putInt(key, (Integer) value);
        }
        // apply updates the in-memory preferences at once, so a following get already sees the
        // value.
        editor.apply();
    }

    public void putInt(String key, int value) {
        put(key, value);
    }
}
