package me.tankery.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Stand-in for the permission request library, which no registry here serves. Asks for the
 * permissions and answers RESULT_OK when all are granted; otherwise it shows the settings message
 * and answers RESULT_CANCELED.
 */
public class PermissionRequestActivity extends Activity {
    public static void start(Activity activity, int requestCode, String[] permissions, String rationale, String settingsMessage) {
        activity.startActivityForResult(new Intent(activity, PermissionRequestActivity.class)
                .putExtra("permissions", permissions).putExtra("message", settingsMessage), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            Toast.makeText(this, getIntent().getStringExtra("message"), Toast.LENGTH_LONG).show();
        }
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
