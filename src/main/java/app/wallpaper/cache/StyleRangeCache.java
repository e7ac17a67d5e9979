package app.wallpaper.cache;

import app.wallpaper.core.AppPreferences;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the range given for each setting until flush writes them as "from,to" under key_range.
 */
public final class StyleRangeCache {
    private static final Map<String, String> ranges = new HashMap<>();

    public static synchronized void setRange(String key, int from, int to) {
        ranges.put(key, from + "," + to);
    }

    public static synchronized void flush() {
        SharedPreferences.Editor editor = AppPreferences.get().edit();
        for (Map.Entry<String, String> range : ranges.entrySet()) {
            editor.putString(range.getKey() + "_range", range.getValue());
        }
        editor.apply();
    }
}
