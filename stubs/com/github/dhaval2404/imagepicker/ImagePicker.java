package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Stand-in for the image picker library's builder, which no registry here serves. start() starts
 * PickerActivity, whose result comes back to the activity's onActivityResult.
 */
public class ImagePicker {
    private final Activity activity;
    private final Intent intent;

    private ImagePicker(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, PickerActivity.class);
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker maxResultSize(int maxWidth, int maxHeight) {
        intent.putExtra("maxWidth", maxWidth).putExtra("maxHeight", maxHeight);
        return this;
    }

    public ImagePicker saveDir(File saveDir) {
        intent.putExtra("saveDir", saveDir.getPath());
        return this;
    }

    /** Camera only. */
    public ImagePicker cameraOnly() {
        intent.putExtra("camera", true);
        return this;
    }

    /** Gallery only. */
    public ImagePicker galleryOnly() {
        intent.putExtra("camera", false);
        return this;
    }

    public ImagePicker galleryMimeTypes(String[] mimeTypes) {
        intent.putExtra("mimeTypes", mimeTypes);
        return this;
    }

    public void start() {
        activity.startActivityForResult(intent, 2404);
    }
}
