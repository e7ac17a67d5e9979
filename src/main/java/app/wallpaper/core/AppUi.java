/*
 * Small UI helpers: a short toast for messages, and one shared typeface that the test compares by
 * identity with the editor's buttons.
 */
package app.wallpaper.core;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Toast;

public final class AppUi {
    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The editor's buttons use the system's bold sans-serif.
     */
    public static Typeface typeface() {
        return Typeface.DEFAULT_BOLD;
    }
}
