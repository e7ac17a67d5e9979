package app.wallpaper.styles;

import app.wallpaper.core.WallpaperStore;

import java.util.function.IntConsumer;

/**
 * A cell of the option grid: a style (no name) or a named action. An action with choices asks for
 * one of them and, when it has a key, saves it there.
 */
public class StyleOption {
    final String name;
    final WallpaperStore.StyleInfo style;
    final int styleIndex;
    final String[] choices;
    final String choiceKey;
    IntConsumer deleteListener;
    IntConsumer choiceListener;

    StyleOption(WallpaperStore.StyleInfo style, int styleIndex) {
        this(null, style, styleIndex, null, null);
    }

    StyleOption(String name, String[] choices, String choiceKey) {
        this(name, null, -1, choices, choiceKey);
    }

    private StyleOption(String name, WallpaperStore.StyleInfo style, int styleIndex, String[] choices, String choiceKey) {
        this.name = name;
        this.style = style;
        this.styleIndex = styleIndex;
        this.choices = choices;
        this.choiceKey = choiceKey;
    }

    public String getName() {
        return name;
    }

    /**
     * A saved style's file, else null.
     */
    public String getPath() {
        return style == null || style.file == null ? null : style.file.getPath();
    }

    public void setDeleteListener(IntConsumer listener) {
        this.deleteListener = listener;
    }

    public void setChoiceListener(IntConsumer listener) {
        this.choiceListener = listener;
    }
}
