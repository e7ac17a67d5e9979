/*
 * Opens the private "wallpaper" preferences file through AppContext, so AppContext must be set
 * before any call.
 */
package app.wallpaper.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {
    public static SharedPreferences get() {
        return AppContext.get().getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
    }
}
