/*
 * Builds the two categories once, on the first all() call, from string and array resources read
 * through AppContext, so AppContext must be set by then. The first category lists the styles and
 * carries the image choice and the delete action. The second holds one sound choice stored under
 * magictouch_sound_v3. Every later call returns the same list and option objects.
 */
package app.wallpaper.styles;

import app.wallpaper.core.AppContext;
import app.wallpaper.editor.R;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

/**
 * The style categories, built once so that listeners set on their actions stay.
 */
public final class StyleRepository {
    private static List<StyleCategory> categories;

    public static synchronized List<StyleCategory> all() {
        // Synchronized, so concurrent first calls still build a single list.
        if (categories == null) {
            Resources resources = AppContext.get().getResources();
            // The image choice has no key, so the picked source only reaches its listener. The
            // delete action has no choices, which is what OptionAdapter treats as deletion.
            categories = Arrays.asList(
                    new StyleCategory(resources.getString(R.string.default_style), R.drawable.category_styles, true,
                            new StyleOption(resources.getString(R.string.choose_image), resources.getStringArray(R.array.image_sources), null),
                            new StyleOption(resources.getString(R.string.delete_image), null, null)),
                    new StyleCategory(resources.getString(R.string.magic_touch), R.drawable.category_magic_touch, false,
                            new StyleOption(resources.getString(R.string.magic_touch), resources.getStringArray(R.array.magic_touch_sounds), "magictouch_sound_v3")));
        }
        return categories;
    }
}
