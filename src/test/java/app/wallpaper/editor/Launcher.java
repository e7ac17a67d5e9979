/*
 * Robolectric test that resolves the package's launch intent, builds the activity named in it
 * through setup(), and runs the main looper until the customize grid shows children. start() then
 * idles one more second and draws the window's decor view into a PNG; launch() fails if the grid
 * stays empty for ten seconds.
 */
package app.wallpaper.editor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone's launcher would: the MAIN/LAUNCHER activity of the manifest, run
 * until the editor has settled. `mvn test -Dtest=Launcher` saves its window as target/editor.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @SuppressWarnings("unchecked")
    static ActivityController<EditorActivity> launch(Intent extras) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // putExtras copies the caller's extras into the launch intent; the empty Intent passed by
        // start() adds none.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(
                (Class<EditorActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recycler_customize);
        // The grid may still be empty right after setup(), so the looper is stepped until it has a
        // child.
        until(() -> grid.getChildCount() > 0);
        return controller;
    }

    /**
     * Runs the main looper until done holds, for 10 seconds at most.
     */
    static void until(BooleanSupplier done) {
        // The deadline uses real time: each step advances only the looper's clock by 50 ms, so the
        // number of steps depends on how fast the check passes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void start() throws Exception {
        View window = launch(new Intent()).get().getWindow().getDecorView();
        // One more second of looper time lets pending posted work run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/editor.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
