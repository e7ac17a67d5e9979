/*
 * Robolectric tests start the editor through Launcher, then check the option row, the
 * OptionAdapter grid, the stored settings and the images in WallpaperStore. The helpers locate
 * options in the grid, tap them and pick dialog items, write EXIF-tagged JPEGs, and poll with
 * until for work that finishes later. Picker and permission results are delivered either by
 * running those activities under Robolectric or directly with callOnActivityResult. Each test
 * expects no saved images at first, so the first image it saves is style 3.
 */
package app.wallpaper.editor;

import static app.wallpaper.editor.Launcher.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.wallpaper.core.AppUi;
import app.wallpaper.core.PurchaseManager;
import app.wallpaper.core.WallpaperStore;
import app.wallpaper.settings.MagicTouchSettings;
import app.wallpaper.styles.OptionAdapter;
import app.wallpaper.styles.StyleCategory;
import app.wallpaper.styles.StyleRepository;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.github.dhaval2404.imagepicker.PickerActivity;
import me.tankery.permission.PermissionRequestActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;
    private RecyclerView grid;
    private OptionAdapter adapter;

    @Before
    public void open() throws Exception {
        open(new Intent());
    }

    private void open(Intent extras) throws Exception {
        // The activity, its grid and the grid's adapter are cached for the helpers below.
        controller = Launcher.launch(extras);
        editor = controller.get();
        grid = editor.findViewById(R.id.recycler_customize);
        adapter = (OptionAdapter) grid.getAdapter();
    }

    /**
     * Tests compare this with positionOf to see which category the grid has scrolled to.
     */
    private int firstVisible() {
        return ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private Object setting(String key) {
        // Reads through the activity's own AppSettings, so it sees what OptionAdapter wrote.
        return editor.prefs.get(key);
    }

    /**
     * Drawables are compared by their centre pixel; a drawable that is not a BitmapDrawable fails
     * the cast.
     */
    private static int color(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int color(int drawableRes) {
        return color(app.getDrawable(drawableRes));
    }

    private boolean highlighted(int option) {
        // An option in the category row counts as highlighted when its background's centre pixel
        // matches the selected background's.
        return color(editor.optionViews.get(option).getBackground()) == color(R.drawable.option_background_selected);
    }

    /**
     * The scale the thumbnail's animation ends at.
     */
    private float scale(int option) {
        Animation animation = editor.optionViews.get(option).getAnimation();
        Transformation transformation = new Transformation();
        float[] values = new float[9];
        // Starts the animation at time 0 and evaluates it at its duration, giving its final
        // transformation.
        animation.initialize(1, 1, 1, 1);
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), transformation);
        transformation.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private int tint(int option) {
        ImageView image = editor.optionViews.get(option).findViewById(R.id.image_option);
        // The tint is read back from the PorterDuff filter on the option's image.
        return ((PorterDuffColorFilter) image.getColorFilter()).getColor();
    }

    /**
     * Taps option i of category c in the grid, and picks item choice of the dialog it opens, if any.
     */
    private void tapOption(int c, int i, int choice) {
        int position = adapter.positionOfOption(StyleRepository.all().get(c), i);
        // Scrolls and waits first, because a RecyclerView only has holders for rows it has laid
        // out.
        grid.scrollToPosition(position);
        until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A negative choice means the tap opens no dialog.
        if (choice >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        }
        // Runs work the tap posted to the main thread before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A width x height JPEG, blue with a red top-left quarter, tagged with the EXIF orientation.
     */
    private static Uri writeImage(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // For a 40x20 image, red covers the 20x10 block at the top left.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height / 2f, red);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is added after compress, which writes the image without it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    private Intent picked(int orientation) throws Exception {
        // Always 40x20, in a cache file named after the orientation, such as 6.jpg.
        return new Intent().setData(writeImage(new File(app.getCacheDir(), orientation + ".jpg"), 40, 20, orientation));
    }

    /**
     * Category 1's title sits at style+4 because category 0 holds a title, styles 0 to style, and
     * two actions; for style 3 that is 1 + 4 + 2, so row 7.
     */
    private Bitmap savedImage(int style) {
        // Selected, and listed in the grid before the two actions.
        until(() -> setting("background_style_v3").equals(style) && adapter.positionOf(1) == style + 4);
        return BitmapFactory.decodeFile(WallpaperStore.getStyle(style).file.getPath());
    }

    private boolean tracked(String message) {
        // Matches by prefix, so "image set" counts whatever path follows it.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void opensWithTheRowTheGridAndTheSavedBackdrop() {
        // One view per category in the option row, and the first is highlighted, tinted and scaled
        // to 1.25.
        assertEquals(StyleRepository.all().size(), editor.optionViews.size());
        until(() -> highlighted(0) && tint(0) == app.getColor(R.color.option_tint_selected));
        assertEquals(1.25f, scale(0), 0.001f);
        assertFalse(highlighted(1));
        int rows = 0;
        for (StyleCategory category : StyleRepository.all()) {
            // One title row per category plus its options, the same layout clearSelection builds.
            rows += 1 + category.getOptions().size();
        }
        assertEquals(rows, adapter.getItemCount());
        // Category 1's title spans the 3 columns, and its first option spans one.
        assertEquals(3, adapter.spanSize(adapter.positionOf(1)));
        assertEquals(1, adapter.spanSize(adapter.positionOf(1) + 1));
        assertSame(AppUi.typeface(), editor.doneButton.getTypeface());
        assertSame(AppUi.typeface(), editor.previewButton.getTypeface());
        // The default setting 0 makes style_1 the backdrop.
        assertEquals(color(R.drawable.style_1), color(editor.findViewById(R.id.parent).getBackground()));
    }

    @Test
    public void tappingACategoryScrollsTheGridToIt() {
        // Taps category 1 in the option row; the grid should scroll its title to the top.
        editor.optionViews.get(1).performClick();
        until(() -> firstVisible() == adapter.positionOf(1));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("Preview", editor.previewButton.getText().toString());
        assertTrue(tracked("option opened"));
    }

    @Test
    public void scrollingTheGridMovesTheHighlight() {
        until(() -> highlighted(0));
        // The last row belongs to the last category, so the row highlight should move to it.
        grid.scrollToPosition(adapter.getItemCount() - 1);
        until(() -> highlighted(1));
        assertFalse(highlighted(0));
        assertEquals(1.0f, scale(0), 0.001f);
    }

    @Test
    public void previewHidesTheEditorAndEditBringsItBack() {
        View parent = editor.findViewById(R.id.parent);
        editor.previewButton.performClick();
        for (View view : new View[]{editor.itemsLayout, grid, editor.overlayView}) {
            assertEquals(View.GONE, view.getVisibility());
        }
        assertEquals("Edit", editor.previewButton.getText().toString());
        // Preview enables the backdrop, and going back to editing disables it again.
        assertTrue(parent.isEnabled());
        editor.previewButton.performClick();
        for (View view : new View[]{editor.itemsLayout, grid, editor.overlayView}) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        assertEquals("Preview", editor.previewButton.getText().toString());
        assertFalse(parent.isEnabled());
        // With a purchase count of 1, a preview tap still leaves the backdrop disabled; finally
        // resets the shared singleton for other tests.
        PurchaseManager.instance.setCount(1);
        try {
            parent.setEnabled(true);
            editor.previewButton.performClick();
            assertFalse(parent.isEnabled());
        } finally {
            PurchaseManager.instance.setCount(0);
        }
    }

    @Test
    public void backLeavesPreviewFirstThenTheEditor() {
        editor.previewButton.performClick();
        // The first back only leaves preview; the second logs "back" and finishes.
        editor.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(tracked("back"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void doneClosesTheEditor() {
        editor.doneButton.performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void pickingAStyleSavesItAndTheBackdropFollows() {
        // Option 2 of category 0 is the third built-in style, so the setting becomes 2 and the
        // backdrop shows style_3.
        tapOption(0, 2, -1);
        until(() -> setting("background_style_v3").equals(2)
                && color(editor.findViewById(R.id.parent).getBackground()) == color(R.drawable.style_3));
    }

    @Test
    public void cameraPhotoIsTurnedScaledSavedAndSelected() throws Exception {
        // Option 3 of category 0 is the first action, after the three built-in styles; choice 0 is
        // expected to start a camera capture.
        tapOption(0, 3, 0);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick.intent).setup().get();
        Intent capture = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes a 40x20 image tagged with orientation 6 at the capture's output path, then
        // completes the capture.
        writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20, 6);
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        // The picker's own result is passed back to the editor under the pick request.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Turned to 20x40, then scaled by max(320 / 20, 470 / 40) to cover the 320x470 screen.
        Bitmap saved = savedImage(3);
        // max(16, 11.75) is 16, so the turned 20x40 image becomes 320x640.
        assertEquals(320, saved.getWidth());
        assertEquals(640, saved.getHeight());
        assertEquals(WallpaperStore.ImageSource.CAMERA, WallpaperStore.getStyle(3).source);
        // Afterwards the grid is expected to show row 1, just below category 0's title, at the
        // top.
        until(() -> firstVisible() == 1);
    }

    @Test
    public void galleryAsksForStorageFirst() throws Exception {
        // Choice 1 is expected to start a permission request with code 1106 before any picker.
        tapOption(0, 3, 1);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1106, request.requestCode);
        PermissionRequestActivity asking = Robolectric.buildActivity(PermissionRequestActivity.class, request.intent).setup().get();
        // A denial passed back to the editor should produce the storage toast.
        asking.onRequestPermissionsResult(1, ImagePickerActivity.storagePermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(editor).receiveResult(request.intent, shadowOf(asking).getResultCode(), null);
        assertEquals("Allow permission for storage access!", ShadowToast.getTextOfLatestToast());
        // Clears started activities so the next check sees only the gallery start.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(app).grantPermissions(ImagePickerActivity.storagePermissions);
        // Once granted, a successful 1106 result starts the picker without the camera.
        shadowOf(editor).callOnActivityResult(1106, Activity.RESULT_OK, null);
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertFalse(gallery.getBooleanExtra("camera", true));
        // An image returned with code 2404 is saved as a GALLERY style, index 3.
        shadowOf(editor).callOnActivityResult(2404, Activity.RESULT_OK, picked(1));
        savedImage(3);
        assertEquals(WallpaperStore.ImageSource.GALLERY, WallpaperStore.getStyle(3).source);

        // Code 1105 is expected to start the picker with the camera.
        shadowOf(editor).callOnActivityResult(1105, Activity.RESULT_OK, null);
        assertTrue(shadowOf(editor).getNextStartedActivity().getBooleanExtra("camera", false));
    }

    @Test
    public void deleteRemovesOnlyCameraAndGalleryImages() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // saveBitmap returns the new count, so minus one gives the index: 3 for the gallery image
        // and 4 for the daily one.
        int gallery = WallpaperStore.saveBitmap(image, WallpaperStore.ImageSource.GALLERY) - 1;
        int daily = WallpaperStore.saveBitmap(image, WallpaperStore.ImageSource.DAILY) - 1;
        File file = WallpaperStore.getStyle(gallery).file;
        // Rebuilds the rows so the grid lists the two new styles.
        adapter.clearSelection();
        // With styles 0 to 4 listed, option daily+2 (6) is the delete action; the setting is still
        // 0, a built-in style.
        tapOption(0, daily + 2, -1);
        until(() -> "We cannot delete default images".equals(ShadowToast.getTextOfLatestToast()));
        editor.prefs.putInt("background_style_v3", daily);
        tapOption(0, daily + 2, -1);
        // DAILY images are refused with their own message.
        until(() -> "We cannot delete purchased wallpapers at this time".equals(ShadowToast.getTextOfLatestToast()));
        editor.prefs.putInt("background_style_v3", gallery);
        tapOption(0, daily + 2, -1);
        // Deleting the gallery image removes its file and resets the setting to 0.
        until(() -> !file.exists() && setting("background_style_v3").equals(0));
        // After the removal, the DAILY image moves down into index 3.
        assertEquals(WallpaperStore.ImageSource.DAILY, WallpaperStore.getStyle(gallery).source);
    }

    @Test
    public void magicTouchSavesAndPlaysTheSound() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri sound = Uri.parse(MagicTouchSettings.soundUri(1));
        // Registers the notification sound with Robolectric's media player, with a 100 ms duration
        // and no preparation delay, so it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        // A stored volume of 0.5 should reach the player's left channel.
        editor.prefs.put("magictouch_volume_v4", 0.5f);
        // Category 1's only option, choice 1: stored and played at once.
        tapOption(1, 0, 1);
        assertEquals(1, setting("magictouch_sound_v3"));
        assertTrue(players.get(0).isPlaying());
        assertEquals(0.5f, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getLeftVolume(), 0);
        // Choice 0 is no sound, so the setting becomes 0 and no second player is made.
        tapOption(1, 0, 0);
        assertEquals(0, setting("magictouch_sound_v3"));
        assertEquals(1, players.size());
    }

    @Test
    public void pauseCoversTheEditorAndResumeAppliesTheStartingStyle() throws Exception {
        View overlay = editor.findViewById(R.id.view_background_overlay);
        // Pausing shows the overlay over the editor, and resuming hides it.
        controller.pause();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        controller.resume();
        assertEquals(View.GONE, overlay.getVisibility());

        // Reopening with a background_style_v3 extra of 2 should store 2 and scroll the grid to
        // row 1.
        open(new Intent().putExtra("background_style_v3", 2));
        until(() -> setting("background_style_v3").equals(2) && firstVisible() == 1);
    }

    @Test
    public void storagePermissionCallsServeOtherScreens() {
        // Robolectric grants no storage permission until the test does.
        assertFalse(ImagePickerActivity.hasStoragePermission(editor));
        ImagePickerActivity.requestStoragePermission(editor, 7);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(7, request.requestCode);
        assertEquals(PermissionRequestActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(app).grantPermissions(ImagePickerActivity.storagePermissions);
        assertTrue(ImagePickerActivity.hasStoragePermission(editor));
    }

    @Test
    public void choicesLastAfterReopening() throws Exception {
        // A cancelled result saves nothing, so the following successful one becomes style 3.
        shadowOf(editor).callOnActivityResult(2404, Activity.RESULT_CANCELED, picked(1));
        shadowOf(editor).callOnActivityResult(2404, Activity.RESULT_OK, picked(1));
        savedImage(3);
        tapOption(1, 0, 2);
        // Fully destroys the activity, so the reopened one must read everything back from storage.
        controller.pause().stop().destroy();

        open(new Intent());
        // Three built-in styles plus the one saved image.
        assertEquals(4, WallpaperStore.all().size());
        assertEquals(3, setting("background_style_v3"));
        assertEquals(2, setting("magictouch_sound_v3"));
        // The 40x20 image with orientation 1 is scaled by max(320 / 40, 470 / 20) = 23.5, giving a
        // width of 940.
        assertEquals(940, ((BitmapDrawable) editor.findViewById(R.id.parent).getBackground()).getBitmap().getWidth());
    }

    /**
     * EXIF 3, 6 and 8 turn the red top-left quarter by 180, 90 and 270 degrees; 1 leaves it. The
     * image is then scaled to cover the 320x470 screen.
     */
    @Test
    public void exifOrientationTurnsTheImage() throws Exception {
        // Each case lists the orientation, the expected width and height, and the halves (0 first,
        // 1 second) holding red along x and y.
        int[][] cases = {{1, 940, 470, 0, 0}, {3, 940, 470, 1, 1}, {6, 320, 640, 1, 0}, {8, 320, 640, 0, 1}};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            shadowOf(editor).callOnActivityResult(2404, Activity.RESULT_OK, picked(c[0]));
            // Each save is the newest image, so case i becomes style 3 + i.
            Bitmap saved = savedImage(3 + i);
            assertEquals(c[1], saved.getWidth());
            assertEquals(c[2], saved.getHeight());
            // Samples the centre of the expected red quarter; for orientation 6 at 320x640 that is
            // x = 80 + 160 = 240, y = 160.
            int pixel = saved.getPixel(c[1] / 4 + c[3] * c[1] / 2, c[2] / 4 + c[4] * c[2] / 2);
            assertTrue("orientation " + c[0], Color.red(pixel) > 200 && Color.blue(pixel) < 50);
        }
    }
}
