package app.wallpaper.editor;

import app.wallpaper.core.WallpaperStore;
import app.wallpaper.settings.AppSettings;

import android.content.SharedPreferences;

/**
 * The editor's backdrop: the saved style shows behind it and follows every settings change.
 */
public abstract class EditorBaseActivity extends ImagePickerActivity {
    protected AppSettings prefs;
    protected final SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = (preferences, key) -> runOnUiThread(this::setUpState);

    protected void setUpState() {
        WallpaperStore.StyleInfo style = WallpaperStore.getStyle(WallpaperStore.getCurrentStyleIndex());
        if (style != null) {
            findViewById(R.id.parent).setBackground(style.loadImage(this));
        }
    }

    protected void setUpViews() {
    }

    protected void setEditingEnabled(boolean enabled) {
        findViewById(R.id.parent).setEnabled(enabled);
    }

    /**
     * Done: the editor answers RESULT_OK and closes.
     */
    protected void finishEditing() {
        setResult(RESULT_OK);
        finish();
    }
}
