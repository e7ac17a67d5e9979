package app.wallpaper.base;

import app.wallpaper.core.AppContext;

import android.app.Activity;
import android.os.Bundle;

/**
 * Root of the app's activities. Hands the application context to AppContext when created.
 */
public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.set(getApplicationContext());
        super.onCreate(savedInstanceState);
    }
}
