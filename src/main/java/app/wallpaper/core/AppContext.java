/*
 * Holds one process-wide context for other classes to read through get; get returns null until set
 * has run.
 */
package app.wallpaper.core;

import android.content.Context;

/**
 * The application context, set by BaseActivity.
 */
public final class AppContext {
    private static Context context;

    public static Context get() {
        return context;
    }

    public static void set(Context applicationContext) {
        context = applicationContext;
    }
}
