package app.wallpaper.image;

import app.wallpaper.core.AppContext;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public final class ImageUtils {
    /**
     * Null when the image can't be read.
     */
    public static Bitmap decodeBitmap(Uri uri) {
        try (InputStream in = AppContext.get().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file behind a file: Uri, or a content: Uri's MediaStore data column; null when there is
     * none.
     */
    public static String resolvePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = AppContext.get().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
