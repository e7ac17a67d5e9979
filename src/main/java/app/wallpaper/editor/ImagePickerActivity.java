/*
 * Lets a subclass get an image from the camera or the gallery through the ImagePicker library. It
 * then decodes the image, applies its EXIF rotation, scales it to cover the display and hands it
 * to the abstract onImageDecoded. openCamera and openGallery record the source in sourceType
 * before starting the picker, and onActivityResult reads that field to tag the returned image. The
 * field is therefore the state shared between starting a pick and receiving its result. Opening
 * the gallery first checks storage permission and, when it is missing, requests it with code 1106
 * and returns without opening.
 */
package app.wallpaper.editor;

import app.wallpaper.base.BaseActivity;
import app.wallpaper.core.WallpaperStore;
import app.wallpaper.image.ImageUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.github.dhaval2404.imagepicker.ImagePicker;

import me.tankery.permission.PermissionRequestActivity;

public abstract class ImagePickerActivity extends BaseActivity {
    public static final String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Starts as CAMERA, so a result that arrives before either open method has run is tagged as a
     * camera image.
     */
    private WallpaperStore.ImageSource sourceType = WallpaperStore.ImageSource.CAMERA;

    /**
     * Below API 23 there are no runtime permissions, so access counts as granted.
     */
    public static boolean hasStoragePermission(Activity activity) {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Collects every listed permission not yet granted, and access counts as granted only when
        // none remain.
        List<String> requiredPermissions = new ArrayList<>();
        for (String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permission);
            }
        }

        if (requiredPermissions.isEmpty()) {
            hasPermission = true;
        }

        return hasPermission;
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        // Shows the permission library's screen with a rationale message and a message pointing to
        // settings. The outcome comes back to onActivityResult under requestCode.
        PermissionRequestActivity.start(activity, requestCode, storagePermissions,
                "We need permissions to load images from storage and camera.",
                "Please go to settings and enable WRITE PERMISSION to add images!");
    }

    /**
     * Any failure before the rotation step, other than a null bitmap or an unreadable EXIF,
     * propagates to the caller, where onActivityResult turns it into a toast.
     */
    private void decodeImageUri(Uri imageUri, WallpaperStore.ImageSource source) {
        Bitmap bitmap = ImageUtils.decodeBitmap(imageUri);
        if (bitmap == null) {
            Toast.makeText(this, "Could not load the image!", Toast.LENGTH_SHORT).show();
            return;
        }

        String filePath;
        ExifInterface exif = null;
        try {
            // Prefers a resolved file path and falls back to the URI's own path component, so
            // ExifInterface always receives some path to open.
            String resolvedPath = ImageUtils.resolvePath(imageUri);
            if (resolvedPath == null) {
                filePath = imageUri.getPath();
            } else {
                filePath = resolvedPath;
            }
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without EXIF data the decoded bitmap goes on as it is, neither rotated nor scaled to the
        // display.
        if (exif == null) {
            onImageDecoded(getApplicationContext(), bitmap, source);
            return;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        // Other orientations, including the default, are left as is.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90.0f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180.0f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270.0f);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotatedBitmap == null) {
            return;
        }

        float width = (float) rotatedBitmap.getWidth();
        float height = (float) rotatedBitmap.getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The larger of the two ratios makes the image cover the whole display in both dimensions.
        // For example, a 1080x1920 display and a 540x1200 image give ratios 2.0 and 1.6. Scale 2.0
        // yields 1080x2400, overfilling the height rather than leaving a gap.
        float scale = Math.max(((float) metrics.widthPixels) / width, ((float) metrics.heightPixels) / height);
        // The int casts truncate, so a result can be up to one pixel smaller than width times
        // scale.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, (int) (width * scale), (int) (height * scale), true);
        onImageDecoded(getApplicationContext(), scaledBitmap, source);
    }

    protected void openCamera() {
        this.sourceType = WallpaperStore.ImageSource.CAMERA;

        try {
            // Caps the result at 1080x1920 and saves it under the app's external
            // Pictures/Wallpapers folder. Any exception from starting the picker is caught and
            // ignored, so nothing opens and nothing is shown.
            ImagePicker.with(this)
                    .maxResultSize(1080, 1920)
                    .saveDir(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Wallpapers"))
                    .cameraOnly()
                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                    .start();
        } catch (Exception e) {
        }
    }

    protected void openGallery() {
        if (!hasStoragePermission(this)) {
            requestStoragePermission(this, 1106);
            return;
        }

        // Set only after permission is confirmed, so a pending permission request leaves the
        // previous source in place.
        this.sourceType = WallpaperStore.ImageSource.GALLERY;

        try {
            ImagePicker.with(this)
                    .maxResultSize(1080, 1920)
                    .saveDir(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Wallpapers"))
                    .galleryOnly()
                    .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                    .start();
        } catch (Exception e) {
        }
    }

    /**
     * Receives the final bitmap with the application context rather than the activity, together
     * with the source recorded when the pick started.
     */
    protected abstract void onImageDecoded(Context context, Bitmap bitmap, WallpaperStore.ImageSource imageSource);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying data is decoded, and a failure while decoding is shown.
        if (resultCode == RESULT_OK && data != null) {
            try {
                // Uses whatever source the most recent open call stored.
                decodeImageUri(data.getData(), this.sourceType);
            } catch (Exception e) {
                Toast.makeText(this, "Could not load the image!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
