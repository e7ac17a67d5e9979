/*
 * Flattens the StyleCategory lists into grid rows held in two parallel lists, which clearSelection
 * rebuilds and every position lookup reads. Each cell is a plain TextView: a title row shows its
 * category's title, and an option row shows a name or a style image and reacts to taps. A tapped
 * style is written as background_style_v3, and the grid is redrawn so the highlight moves. A
 * tapped action opens a choice dialog or hands the current style index to its delete listener.
 * attachTo must run before any tap, because clicks are mapped back to rows through the attached
 * RecyclerView.
 */
package app.wallpaper.styles;

import app.wallpaper.core.WallpaperStore;
import app.wallpaper.editor.R;
import app.wallpaper.settings.AppSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The option grid: per category a title row spanning the 3 columns, then its options. The style
 * saved as background_style_v3 is highlighted.
 */
public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final AppSettings settings;
    /**
     * Stays empty until setData, so the row lists start empty.
     */
    private List<StyleCategory> categories = new ArrayList<>();
    /**
     * Per row its option, null for a title row, and its category's index.
     */
    private final List<StyleOption> rowOptions = new ArrayList<>();
    /**
     * Same length as rowOptions; entry i is the category index of row i.
     */
    private final List<Integer> rowCategories = new ArrayList<>();
    private RecyclerView recyclerView;

    public OptionAdapter(Context context, AppSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public void setData(List<StyleCategory> categories) {
        this.categories = categories;
        clearSelection();
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Spans for a 3-column grid: a title row takes all 3, an option takes 1.
     */
    public int spanSize(int position) {
        return rowOptions.get(position) == null ? 3 : 1;
    }

    public int positionOf(int categoryIndex) {
        // Returns the first row tagged with that category, which is its title row because
        // clearSelection adds the title before the options; returns -1 when none is tagged.
        return rowCategories.indexOf(categoryIndex);
    }

    public int styleIndexAt(int position) {
        // Returns the category index stored for that row.
        return rowCategories.get(position);
    }

    public int positionOfOption(StyleCategory category, int optionIndex) {
        // Title row plus one plus the option's index; for example, with the second title at row 7,
        // option 2 of that category is row 10.
        return positionOf(categories.indexOf(category)) + 1 + optionIndex;
    }

    /**
     * Rebuilds the rows, as styles may have been saved or removed, and redraws them.
     */
    public void clearSelection() {
        rowOptions.clear();
        rowCategories.clear();
        // Adds a title row with a null option for each category, then its options, all tagged with
        // the category index; three styles and two actions make rows 0 to 5 for category 0.
        for (int i = 0; i < categories.size(); i++) {
            rowOptions.add(null);
            rowCategories.add(i);
            // getOptions makes new style options from disk on each call, so saved or removed
            // images appear after a rebuild.
            for (StyleOption option : categories.get(i).getOptions()) {
                rowOptions.add(option);
                rowCategories.add(i);
            }
        }
        notifyDataSetChanged();
    }

    private int dp(int value) {
        // Converts dp to pixels by the screen density, truncating; at density 2, 120 dp is 240 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A style is saved and highlighted. An action with choices asks for one, saves it under its key
     * if it has one and hands it on; Delete image hands on the current style.
     */
    private void onOptionClicked(View view) {
        // Only option rows get this listener, so the option here is never a title row's null.
        StyleOption option = rowOptions.get(recyclerView.getChildAdapterPosition(view));
        if (option.choices != null) {
            // The dialog item's index is the choice. When choiceKey is set, the choice is stored
            // before the listener runs, so the listener can read the saved value.
            new AlertDialog.Builder(context).setTitle(option.name).setItems(option.choices, (dialog, which) -> {
                if (option.choiceKey != null) {
                    settings.put(option.choiceKey, which);
                }
                option.choiceListener.accept(which);
            }).show();
        } else if (option.style == null) {
            // An action without choices is the delete action. It receives the saved style's index,
            // not a row of its own.
            option.deleteListener.accept(WallpaperStore.getCurrentStyleIndex());
        } else {
            // Stores the style's list index; notifyDataSetChanged rebinds every row, so
            // onBindViewHolder moves the highlight.
            settings.put("background_style_v3", option.styleIndex);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return rowOptions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is a title row and 1 is an option; onCreateViewHolder branches on the same values.
        return rowOptions.get(position) == null ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Option cells are 120 dp tall; title cells wrap their text.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewType == 1 ? dp(120) : ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setPadding(dp(6), dp(6), dp(6), dp(6));
        if (viewType == 1) {
            view.setOnClickListener(this::onOptionClicked);
        } else {
            view.setTextSize(18);
        }
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        StyleOption option = rowOptions.get(position);
        if (option == null) {
            view.setText(categories.get(rowCategories.get(position)).getTitle());
            return;
        }
        view.setText(option.name);
        // Action rows have no style and so no image. setCompoundDrawables draws with the
        // drawable's own bounds, so the bounds are set to 45 by 80 dp first.
        Drawable image = option.style == null ? null : option.style.loadImage(context);
        if (image != null) {
            image.setBounds(0, 0, dp(45), dp(80));
        }
        view.setCompoundDrawables(null, image, null, null);
        // Reads the setting on every bind, so the highlight follows background_style_v3 after each
        // redraw; action rows are never highlighted.
        boolean selected = option.style != null && option.styleIndex == (Integer) settings.get("background_style_v3");
        view.setBackgroundResource(selected ? R.drawable.option_background_selected : R.drawable.option_background);
    }
}
