package p1;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Stand-in for the image picker library's builder, which no registry here serves. l() starts
 * PickerActivity, whose result comes back to the activity's onActivityResult.
 */
public class a_2 {
    private final Activity activity;
    private final Intent intent;

    private a_2(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, PickerActivity.class);
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    public a_2 i(int maxWidth, int maxHeight) {
        intent.putExtra("maxWidth", maxWidth).putExtra("maxHeight", maxHeight);
        return this;
    }

    public a_2 j(File saveDir) {
        intent.putExtra("saveDir", saveDir.getPath());
        return this;
    }

    /** Camera only. */
    public a_2 e() {
        intent.putExtra("camera", true);
        return this;
    }

    /** Gallery only. */
    public a_2 g() {
        intent.putExtra("camera", false);
        return this;
    }

    public a_2 f(String[] mimeTypes) {
        intent.putExtra("mimeTypes", mimeTypes);
        return this;
    }

    public void l() {
        activity.startActivityForResult(intent, 2404);
    }
}
