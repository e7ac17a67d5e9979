/*
 * Runs the wallpaper editor screen: a row of category thumbnails, a three-column grid of style
 * options, and Preview and Done buttons. A single-thread executor does the loading and saving,
 * while view work from those tasks is posted to a main-thread Handler. Startup runs onPrefsReady
 * on the executor, which posts finishInit; that sets up views, binds buttons and loads options in
 * the background. Loading posts one addOptionView per category and then buildOptionList, so the
 * row is built only after every thumbnail exists. Images picked through the parent class are saved
 * via WallpaperStore, and the resulting style index is stored in preferences and scrolled to.
 */
package app.wallpaper.editor;

import app.wallpaper.analytics.Tracker;
import app.wallpaper.cache.StyleRangeCache;
import app.wallpaper.core.AppContext;
import app.wallpaper.core.AppPreferences;
import app.wallpaper.core.AppUi;
import app.wallpaper.core.PurchaseManager;
import app.wallpaper.core.WallpaperStore;
import app.wallpaper.settings.AppSettings;
import app.wallpaper.settings.MagicTouchSettings;
import app.wallpaper.styles.OptionAdapter;
import app.wallpaper.styles.StyleCategory;
import app.wallpaper.styles.StyleOption;
import app.wallpaper.styles.StyleRepository;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WallpaperEditorActivity extends EditorBaseActivity {
    /**
     * Tells the grid how many of its three columns each item spans by asking the adapter, which it
     * holds only weakly.
     */
    private static final class AdapterSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private WeakReference<OptionAdapter> adapterRef;

        AdapterSpanLookup(OptionAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public int getSpanSize(int position) {
            return this.adapterRef.get().spanSize(position);
        }
    }

    protected ConstraintLayout parentLayout;
    protected Button doneButton;
    protected Button previewButton;
    protected View overlayView;
    protected LinearLayout itemsLayout;
    /**
     * One thumbnail view per category, in category order. updateSelection indexes it by category
     * index, addOptionView appends to it, and buildOptionList lays it out.
     */
    protected final List<View> optionViews = new ArrayList<>();
    private View backgroundOverlay;
    private RecyclerView recyclerView;
    private OptionAdapter optionAdapter;

    /**
     * A single thread runs background tasks one at a time in submission order, so saves, deletions
     * and option loading never overlap each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created during activity construction, so its posts run on the main thread in the order they
     * were posted.
     */
    protected Handler handler = new Handler();

    /**
     * Style index taken from the launching intent; -1 means none. restoreSavedStyle applies it
     * once and resets it.
     */
    private int pendingStyleIndex = -1;
    /**
     * Category currently highlighted in the thumbnail row; -1 means none.
     */
    private int selectedIndex = -1;

    private static void applyAnimatedColor(ImageView imageView, ValueAnimator valueAnimator) {
        imageView.setColorFilter((Integer) valueAnimator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
    }

    private void postResetOptionView(View view) {
        handler.post(() -> resetOptionView(view));
    }

    private void postScrollToPosition(int position) {
        handler.post(() -> smoothScrollToPosition(position));
    }

    private void postAnimateOption(View view, int duration, float scaleBefore, float scaleAfter, int colorBefore, int colorAfter) {
        handler.post(() -> {
            animateOptionSelection(scaleBefore, scaleAfter, duration, view, colorBefore, colorAfter);
        });
    }

    private void postBindButtonListeners() {
        handler.post(() -> bindButtonListeners());
    }

    private void loadOptionItemsInBackground() {
        executor.execute(() -> loadOptionItems());
    }

    /**
     * RELATIVE_TO_SELF at 0.5f scales around the view's centre. setFillAfter keeps the final scale
     * once it ends. The tint animation runs alongside for the same duration.
     */
    private static void animateOptionSelection(float scaleBefore, float scaleAfter, int duration, View view, int colorBefore, int colorAfter) {
        ImageView imageView = view.findViewById(R.id.image_option);
        ScaleAnimation animation = new ScaleAnimation(scaleBefore, scaleAfter, scaleBefore, scaleAfter, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);

        ValueAnimator colorAnimator = new ValueAnimator();
        colorAnimator.setIntValues(colorBefore, colorAfter);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.addUpdateListener(valueAnimator -> applyAnimatedColor(imageView, valueAnimator));

        colorAnimator.setDuration(duration);
        colorAnimator.start();
    }

    /**
     * The button label doubles as the mode flag. "Preview" hides the row, grid and overlay and
     * switches the label to "Edit", and any other label restores them.
     */
    private void togglePreview(View view) {
        if (this.previewButton.getText().equals("Preview")) {
            this.itemsLayout.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.GONE);
            this.overlayView.setVisibility(View.GONE);
            this.previewButton.setText("Edit");
            // In preview, editing is enabled only when the purchase count is zero or less.
            // Returning to edit mode always disables it.
            if (PurchaseManager.instance.getCount().intValue() <= 0) {
                setEditingEnabled(true);
            } else {
                setEditingEnabled(false);
            }
        } else {
            this.itemsLayout.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.overlayView.setVisibility(View.VISIBLE);
            this.previewButton.setText("Preview");
            setEditingEnabled(false);
        }
    }

    private void onDoneClicked(View view) {
        finishEditing();
    }

    private void bindButtonListeners() {
        this.previewButton.setOnClickListener(view -> togglePreview(view));
        this.doneButton.setOnClickListener(view -> onDoneClicked(view));
    }

    private void onMagicTouchSelected(int position) {
        playMagicTouchSound();
    }

    /**
     * Shows the grid again and scrolls it to the first grid position belonging to the tapped
     * category.
     */
    private void onOptionClicked(int position, View view) {
        Tracker.logOptionOpened();
        this.recyclerView.setVisibility(View.VISIBLE);
        this.previewButton.setText("Preview");
        if (this.optionAdapter != null) {
            postScrollToPosition(this.optionAdapter.positionOf(position));
        }
    }

    /**
     * Inflated without attaching; buildOptionList adds it to the row later. The tint reset is
     * posted, so it runs after the current task finishes.
     */
    private void addOptionView(int position) {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.option_item, this.itemsLayout, false);
        postResetOptionView(view);
        StyleRepository.all().get(position).loadThumbnail(view.findViewById(R.id.image_option));
        this.optionViews.add(view);
        view.setOnClickListener(v -> onOptionClicked(position, v));
    }

    /**
     * Must run after every addOptionView task. loadOptionItems guarantees this by posting it last
     * to the same Handler.
     */
    private void buildOptionList() {
        this.itemsLayout.removeAllViews();
        // Few options: anchor the selector row to the half guideline, otherwise above the preview button
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this.parentLayout);
        if (this.optionViews.size() <= 3) {
            constraintSet.connect(R.id.layout_selector_items, ConstraintSet.BOTTOM, R.id.guideline_half, ConstraintSet.BOTTOM, 0);
        } else {
            constraintSet.connect(R.id.layout_selector_items, ConstraintSet.BOTTOM, R.id.button_preview, ConstraintSet.TOP, 0);
        }
        constraintSet.applyTo(this.parentLayout);

        // Weighted zero-width spacers spread the thumbnails evenly, with none after the last.
        // Three views give view, space, view, space, view.
        for (int i = 0; i < this.optionViews.size(); i++) {
            View optionView = this.optionViews.get(i);
            this.itemsLayout.addView(optionView);
            if (i != this.optionViews.size() - 1) {
                Space space = new Space(this);
                space.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1.0f));
                this.itemsLayout.addView(space);
            }
        }

        // Highlights the first category once the row is built.
        postUpdateSelection(0);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        this.optionAdapter = new OptionAdapter(this, this.prefs);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.optionAdapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While the grid scrolls, the category of the first visible item becomes the
                // highlighted thumbnail.
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (WallpaperEditorActivity.this.optionAdapter != null) {
                    int selection = WallpaperEditorActivity.this.optionAdapter.styleIndexAt(firstVisible);
                    WallpaperEditorActivity.this.postUpdateSelection(selection);
                }
            }
        });

        this.recyclerView.setLayoutManager(layoutManager);
        this.optionAdapter.setData(StyleRepository.all());
        this.optionAdapter.attachTo(this.recyclerView);
        layoutManager.setSpanSizeLookup(new AdapterSpanLookup(this.optionAdapter));
    }

    /**
     * Runs on the executor. It attaches listeners by matching each option's name against string
     * resources: one for delete, one for choosing an image, and one for either magic-touch name.
     * Options with other names, null names or null entries get none.
     */
    private void loadOptionItems() {
        for (int i = 0; i < StyleRepository.all().size(); i++) {
            for (StyleOption option : StyleRepository.all().get(i).getOptions()) {
                if (option != null && option.getName() != null) {
                    if (option.getName().equals(AppContext.get().getResources().getString(R.string.delete_image))) {
                        option.setDeleteListener((style) -> postDeleteImage(style));
                    } else if (option.getName().equals(getResources().getString(R.string.choose_image))) {
                        option.setChoiceListener((choice) -> postDialogChoice(option, choice));
                    } else if (option.getName().equals(getResources().getString(R.string.magic_touch))
                            || option.getName().equals(getResources().getString(R.string.magic_touch_alt))) {
                        option.setChoiceListener((choice) -> onMagicTouchSelected(choice));
                    }
                }
            }
            // Copies the loop index so each posted task adds its own category.
            final int styleIndex = i;
            handler.post(() -> addOptionView(styleIndex));
        }
        handler.post(() -> buildOptionList());
    }

    /**
     * Only camera and gallery images are removed. The style is then saved with its index negated,
     * which saveStyleSelection handles as a deletion; style 3, for example, is passed as -3.
     */
    private void deleteImage(int styleIndex) {
        WallpaperStore.StyleInfo info = WallpaperStore.getStyle(styleIndex);
        if (info == null) {
            return;
        }
        switch (info.source) {
            case GALLERY:
            case CAMERA:
                WallpaperStore.removeImage(info);
                saveStyleInBackground(-styleIndex);
                return;
            case DAILY:
                AppUi.showMessage(this, "We cannot delete purchased wallpapers at this time");
                return;
            default:
                AppUi.showMessage(this, "We cannot delete default images");
                return;
        }
    }

    private void postDeleteImage(int styleIndex) {
        handler.post(() -> deleteImage(styleIndex));
    }

    /**
     * Choice 0 opens the camera and 1 the gallery, and any other value does nothing. When the
     * option has a path, it is logged before opening.
     */
    private void onDialogChoice(int choice, StyleOption option) {
        switch (choice) {
            case 0:
                if (option.getPath() != null) {
                    Tracker.setImagePath(option.getPath());
                    Tracker.logImageSet();
                }
                openCamera();
                break;
            case 1:
                if (option.getPath() != null) {
                    Tracker.setImagePath(option.getPath());
                    Tracker.logImageSet();
                }
                openGallery();
                break;
            default:
                break;
        }
    }

    private void postDialogChoice(StyleOption option, int choice) {
        handler.post(() -> onDialogChoice(choice, option));
    }

    /**
     * Runs as a post from setUpViews, so these fields stay null until that task has executed.
     */
    private void findViews() {
        this.parentLayout = findViewById(R.id.parent);
        this.itemsLayout = findViewById(R.id.layout_selector_items);
        this.recyclerView = findViewById(R.id.recycler_customize);
        this.doneButton = findViewById(R.id.button_done);
        this.previewButton = findViewById(R.id.button_preview);
        this.overlayView = findViewById(R.id.view_overlay);
        this.doneButton.setTypeface(AppUi.typeface());
        this.previewButton.setTypeface(AppUi.typeface());
    }

    private void scrollToStyle(StyleCategory category, int styleIndex) {
        if (this.optionAdapter != null) {
            postScrollToPosition(this.optionAdapter.positionOfOption(category, styleIndex));
        }
    }

    /**
     * Stores the pending index, then scrolls within the first category whose title matches the
     * default style, ignoring case. Resetting to -1 makes this happen at most once per intent
     * value.
     */
    private void restoreSavedStyle() {
        if (this.pendingStyleIndex != -1) {
            this.prefs.putInt("background_style_v3", this.pendingStyleIndex);

            for (int i = 0; i < StyleRepository.all().size(); i++) {
                StyleCategory category = StyleRepository.all().get(i);
                if (category.getTitle().equalsIgnoreCase(getString(R.string.default_style))) {
                    int styleIndex = this.pendingStyleIndex;
                    handler.post(() -> scrollToStyle(category, styleIndex));
                    break;
                }
            }

            this.pendingStyleIndex = -1;
        }
    }

    private void postRestoreSavedStyle() {
        handler.post(() -> restoreSavedStyle());
    }

    /**
     * The intent's style index is read after the loading task is queued, so restoreSavedStyle sees
     * it only when run after this point.
     */
    private void finishInit() {
        setUpState();
        setUpViews();
        postBindButtonListeners();
        loadOptionItemsInBackground();
        this.pendingStyleIndex = getIntent().getIntExtra("background_style_v3", -1);
    }

    /**
     * Runs on the executor. It creates the preferences and registers the change listener before
     * posting the view setup to the main thread.
     */
    private void onPrefsReady() {
        this.prefs = AppSettings.create();
        AppPreferences.get().registerOnSharedPreferenceChangeListener(this.prefsChangeListener);
        handler.post(() -> finishInit());
    }

    /**
     * Runs on the executor. The store returns the index of the new style, which is then saved as
     * the selection.
     */
    private void saveBitmapAsStyle(Bitmap bitmap, WallpaperStore.ImageSource source) {
        int styleIndex = WallpaperStore.saveBitmap(bitmap, source);
        saveStyleInBackground(styleIndex);
    }

    /**
     * Does nothing when the index is unchanged. Otherwise the old thumbnail gets the plain
     * background and shrinks from 1.25 to 1.0 while its tint fades to the deselected colour. The
     * new thumbnail does the reverse over the same 200 ms.
     */
    private void updateSelection(int updatedIndex) {
        int previousIndex = this.selectedIndex;
        this.selectedIndex = updatedIndex;
        if (previousIndex != updatedIndex) {
            int deselectedColor = getResources().getColor(R.color.option_tint);
            int selectedColor = getResources().getColor(R.color.option_tint_selected);

            // Wait until the option views have been added
            while (this.optionViews.size() < previousIndex || this.optionViews.size() < updatedIndex) {
            }

            if (previousIndex != -1) {
                View previousView = this.optionViews.get(previousIndex);
                previousView.setBackgroundResource(R.drawable.option_background);
                postAnimateOption(previousView, 200, 1.25f, 1.0f, selectedColor, deselectedColor);
            }

            if (updatedIndex != -1) {
                View updatedView = this.optionViews.get(updatedIndex);
                updatedView.setBackgroundResource(R.drawable.option_background_selected);
                postAnimateOption(updatedView, 200, 1.0f, 1.25f, deselectedColor, selectedColor);
            }
        }
    }

    private void resetOptionView(View view) {
        ImageView imageView = view.findViewById(R.id.image_option);
        view.setBackgroundResource(R.drawable.option_background);
        imageView.setColorFilter(getResources().getColor(R.color.option_tint), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * SNAP_TO_START aligns the target item with the top of the grid. An IllegalArgumentException
     * from starting the scroll is only printed.
     */
    private void smoothScrollToPosition(int position) {
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);

        try {
            this.recyclerView.getLayoutManager().startSmoothScroll(scroller);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the default-style category's index, or 0 if none matches, and scrolls to its first
     * grid position plus styleIndex. If that category starts at grid position 10 and styleIndex is
     * 2, the target is 12.
     */
    private void scrollToSavedStyle(int styleIndex) {
        if (this.optionAdapter != null) {
            this.optionAdapter.clearSelection();
        }

        int defaultStylePosition = 0;

        for (int i = 0; i < StyleRepository.all().size(); i++) {
            if (StyleRepository.all().get(i).getTitle().equalsIgnoreCase(getString(R.string.default_style))) {
                defaultStylePosition = i;
                break;
            }
        }

        if (this.optionAdapter != null) {
            postScrollToPosition(this.optionAdapter.positionOf(defaultStylePosition) + styleIndex);
        }
    }

    /**
     * Runs on the executor. It writes the store's current index to both settings objects and
     * refreshes the cached range for the key from styleCount minus one up to Integer.MAX_VALUE.
     */
    private void saveStyleSelection(int styleIndex) {
        AppSettings.shared().put("background_style_v3", WallpaperStore.getCurrentStyleIndex());
        this.prefs.put("background_style_v3", WallpaperStore.getCurrentStyleIndex());

        int rangeEnd = MagicTouchSettings.styleCount() - 1;
        StyleRangeCache.setRange("background_style_v3", rangeEnd, Integer.MAX_VALUE);
        StyleRangeCache.flush();

        // A non-negative index is shifted down by one, so 5 becomes 4, while a negative index from
        // a deletion is kept as it is.
        int adjustedIndex = styleIndex >= 0 ? styleIndex - 1 : styleIndex;

        // Compares against the value just written above. Deleting the current style, for example
        // -3 when 3 is stored, resets the selection to 0.
        if (-styleIndex == (Integer) this.prefs.get("background_style_v3")) {
            adjustedIndex = 0;
        }

        // A negative result is not stored, but it is still passed on to the scroll below.
        if (adjustedIndex >= 0) {
            this.prefs.putInt("background_style_v3", adjustedIndex);
        }

        int selectedStyle = adjustedIndex;
        handler.post(() -> scrollToSavedStyle(selectedStyle));
    }

    private void loadSavedStyleInBackground() {
        executor.execute(() -> postRestoreSavedStyle());
    }

    /**
     * An empty URI means no sound is configured, and a null player means it could not be created.
     * In both cases nothing plays. A player is released once its sound ends.
     */
    private void playMagicTouchSound() {
        // Both preference values are cast from the generic getter. The sound index picks the sound
        // URI and the volume value is mapped through MagicTouchSettings.
        Integer soundIndex = (Integer) this.prefs.get("magictouch_sound_v3");
        String soundUri = MagicTouchSettings.soundUri(soundIndex);

        if ("".equals(soundUri)) {
            return;
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(AppContext.get(), Uri.parse(soundUri));
        if (mediaPlayer == null) {
            return;
        }

        float volume = MagicTouchSettings.volume((Float) this.prefs.get("magictouch_volume_v4"));
        mediaPlayer.setVolume(volume, volume);
        // Each player releases itself when playback finishes, so overlapping taps each get their
        // own player.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    private void postUpdateSelection(int index) {
        handler.post(() -> updateSelection(index));
    }

    /**
     * Looks the overlay up on first use and caches it. If the layout lacks the view, the call does
     * nothing.
     */
    public void setOverlayVisibility(int visibility) {
        if (this.backgroundOverlay == null) {
            this.backgroundOverlay = findViewById(R.id.view_background_overlay);
        }
        if (this.backgroundOverlay != null) {
            this.backgroundOverlay.setVisibility(visibility);
        }
    }

    protected void saveStyleInBackground(int styleIndex) {
        executor.execute(() -> saveStyleSelection(styleIndex));
    }

    @Override
    protected void onImageDecoded(Context context, Bitmap bitmap, WallpaperStore.ImageSource source) {
        // Saving the bitmap runs on the executor, keeping store writes off the main thread.
        executor.execute(() -> saveBitmapAsStyle(bitmap, source));
    }

    @Override
    protected void setUpViews() {
        super.setUpViews();
        // Posted so the lookups run after the current main-thread task rather than immediately.
        handler.post(() -> findViews());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1106 is the gallery permission request code and 1105 the camera one. A grant retries the
        // action.
        if (requestCode != 1105) {
            if (requestCode == 1106) {
                if (resultCode == RESULT_OK) {
                    openGallery();
                } else {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == RESULT_OK) {
            openCamera();
        } else {
            Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // In preview mode the grid is hidden, so Back clicks the Edit button to return to editing
        // instead of leaving the screen.
        if (this.recyclerView != null && this.recyclerView.getVisibility() != View.VISIBLE) {
            this.previewButton.callOnClick();
        } else {
            Tracker.logBack();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_editor);
        // Preference setup runs on the executor, and everything that needs views follows through
        // posts from it.
        executor.execute(() -> onPrefsReady());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The overlay covers the screen while paused and is hidden again in onResume.
        setOverlayVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queues restoring the pending style behind any earlier executor work.
        loadSavedStyleInBackground();
        setOverlayVisibility(View.GONE);
    }
}
