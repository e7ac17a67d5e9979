package app.wallpaper.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: each event is a line in Logcat.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    private static String imagePath;

    public static void logOptionOpened() {
        Log.i(TAG, "option opened");
    }

    public static void setImagePath(String path) {
        imagePath = path;
    }

    public static void logImageSet() {
        Log.i(TAG, "image set: " + imagePath);
    }

    public static void logBack() {
        Log.i(TAG, "back");
    }
}
