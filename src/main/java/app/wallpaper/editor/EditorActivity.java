package app.wallpaper.editor;

/**
 * The launcher activity.
 */
public class EditorActivity extends WallpaperEditorActivity {
}
