package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image picker library's screen, which no registry here serves. It opens the
 * camera, the photo going to a new file in saveDir, or the gallery for the given MIME types, and
 * answers RESULT_OK with the image's Uri. An image larger than maxWidth x maxHeight is first
 * scaled down into a new JPEG in saveDir that keeps its EXIF orientation.
 */
public class PickerActivity extends Activity {
    private File saveDir;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveDir = new File(getIntent().getStringExtra("saveDir"));
        saveDir.mkdirs();
        Intent request;
        if (getIntent().getBooleanExtra("camera", false)) {
            photo = new File(saveDir, System.currentTimeMillis() + ".jpg");
            request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        } else {
            request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, getIntent().getStringArrayExtra("mimeTypes"));
        }
        startActivityForResult(request, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = photo != null ? Uri.fromFile(photo) : data == null ? null : data.getData();
        if (resultCode == RESULT_OK && uri != null) {
            try {
                setResult(RESULT_OK, new Intent().setData(fit(uri)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    private Uri fit(Uri uri) throws IOException {
        Bitmap bitmap;
        String orientation;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        float scale = Math.min((float) getIntent().getIntExtra("maxWidth", 0) / bitmap.getWidth(),
                (float) getIntent().getIntExtra("maxHeight", 0) / bitmap.getHeight());
        if (scale >= 1) {
            return uri;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttribute(ExifInterface.TAG_ORIENTATION);
        }
        File file = new File(saveDir, System.currentTimeMillis() + "_fit.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true)
                    .compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return Uri.fromFile(file);
    }
}
