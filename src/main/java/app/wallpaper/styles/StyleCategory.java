/*
 * Groups options under a title and a thumbnail. getOptions returns a new list on each call. When
 * listsStyles is set, the list holds one StyleOption per current WallpaperStore style, followed by
 * the fixed actions. The action objects are the same on every call, so listeners set on them
 * persist, while the style options are new each time.
 */
package app.wallpaper.styles;

import app.wallpaper.core.WallpaperStore;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A titled group of options. The styles category lists WallpaperStore's current styles before its
 * actions, so it follows images being saved and removed.
 */
public class StyleCategory {
    private final String title;
    private final int thumbnailRes;
    private final boolean listsStyles;
    private final List<StyleOption> actions;

    StyleCategory(String title, int thumbnailRes, boolean listsStyles, StyleOption... actions) {
        this.title = title;
        this.thumbnailRes = thumbnailRes;
        this.listsStyles = listsStyles;
        // Wraps the varargs array in a fixed-size list; no actions gives an empty list.
        this.actions = Arrays.asList(actions);
    }

    public String getTitle() {
        return title;
    }

    public List<StyleOption> getOptions() {
        List<StyleOption> options = new ArrayList<>();
        if (listsStyles) {
            List<WallpaperStore.StyleInfo> styles = WallpaperStore.all();
            for (int i = 0; i < styles.size(); i++) {
                // i is the style's index in WallpaperStore.all(), the value stored as
                // background_style_v3 when the option is tapped.
                options.add(new StyleOption(styles.get(i), i));
            }
        }
        options.addAll(actions);
        return options;
    }

    public void loadThumbnail(ImageView imageView) {
        imageView.setImageResource(thumbnailRes);
    }
}
