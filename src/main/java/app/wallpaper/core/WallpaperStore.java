/*
 * Presents background styles as one indexed list: the three built-in drawables at indexes 0 to 2,
 * then saved PNG files in name order. all() rebuilds the list from disk on every call, so an index
 * stays valid only until an image is saved or removed. saveBitmap writes a new file and returns
 * the new list size. The current index is read from the shared settings.
 */
package app.wallpaper.core;

import app.wallpaper.editor.R;
import app.wallpaper.settings.AppSettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The background styles: the default images shipped as resources, then the saved images, PNG files
 * named time_SOURCE.png in the app's files folder, oldest first.
 */
public final class WallpaperStore {
    public enum ImageSource { DEFAULT, CAMERA, GALLERY, DAILY }

    private static final int[] defaultImages = {R.drawable.style_1, R.drawable.style_2, R.drawable.style_3};

    public static final class StyleInfo {
        public final ImageSource source;
        public final File file;
        private final int imageRes;

        StyleInfo(ImageSource source, File file, int imageRes) {
            this.source = source;
            this.file = file;
            this.imageRes = imageRes;
        }

        public Drawable loadImage(Context context) {
            // Built-in styles carry a resource id and no file; saved ones are decoded from their
            // path on each call.
            return file == null ? context.getDrawable(imageRes) : Drawable.createFromPath(file.getPath());
        }
    }

    private static File directory() {
        File directory = new File(AppContext.get().getFilesDir(), "styles");
        // Creating the folder first means listFiles lists a real directory rather than returning
        // null for a missing one.
        directory.mkdirs();
        return directory;
    }

    public static List<StyleInfo> all() {
        List<StyleInfo> styles = new ArrayList<>();
        for (int imageRes : defaultImages) {
            styles.add(new StyleInfo(ImageSource.DEFAULT, null, imageRes));
        }
        File[] files = directory().listFiles();
        // Names start with the save time in milliseconds, so name order is save order.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            // Takes the text between the first underscore and the ".png" suffix; for example
            // "123_GALLERY.png" gives "GALLERY". valueOf throws for text that matches no
            // ImageSource.
            styles.add(new StyleInfo(ImageSource.valueOf(name.substring(name.indexOf('_') + 1, name.length() - 4)), file, 0));
        }
        return styles;
    }

    public static StyleInfo getStyle(int index) {
        List<StyleInfo> styles = all();
        return index >= 0 && index < styles.size() ? styles.get(index) : null;
    }

    public static void removeImage(StyleInfo info) {
        info.file.delete();
    }

    /**
     * Returns the style count after adding, so the new style's index is one less.
     */
    public static synchronized int saveBitmap(Bitmap bitmap, ImageSource source) {
        File file;
        // Starts at the current time and steps one millisecond forward while that name exists, so
        // two saves in the same millisecond get different files.
        for (long time = System.currentTimeMillis(); (file = new File(directory(), time + "_" + source + ".png")).exists(); time++) {
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Lists again from disk; the new file sorts last, so its index is this count minus one.
        return all().size();
    }

    public static int getCurrentStyleIndex() {
        return (Integer) AppSettings.shared().get("background_style_v3");
    }
}
