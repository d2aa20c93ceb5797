/*
 * Blocks the app until fine location permission is granted, then opens MainActivity and finishes.
 * startIfNeeded launches it only when the permission is missing. On creation it explains the
 * request in a dialog and asks for fine and coarse location. If the request is denied and the
 * system will no longer show a rationale, the next tap opens the app's system settings page
 * instead. Returning from that page re-checks the permission.
 */
package au.gov.priravex.tmr.traffic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RequestLocationPermissionActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static final int REQUEST_SETTINGS_ACTIVITY = 2;

    /**
     * Only fine location counts; a grant of coarse location alone still leaves this false.
     */
    private static boolean isLocationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when it launched this activity, so the caller can stop its own start-up.
     */
    public static boolean startIfNeeded(Context context) {
        boolean needs = !isLocationPermissionGranted(context);
        if (needs) {
            context.startActivity(new Intent(context, RequestLocationPermissionActivity.class));
        }
        return needs;
    }

    /**
     * Finishing removes this screen from the back stack.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Set once further requests would be refused without showing anything; from then on the button
     * leads to settings.
     */
    private boolean mOpenAppSettings;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the permission is checked again directly, and if it is still
        // missing the user stays on this screen.
        if (requestCode == REQUEST_SETTINGS_ACTIVITY) {
            if (isLocationPermissionGranted(this)) {
                startMainActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_location_permission);
        ((TextView) findViewById(R.id.request_to_access_location_message)).setText(
                getString(R.string.request_to_access_location_message, getString(R.string.app_name)));

        Button permit = findViewById(R.id.request_to_access_location_permit_button);
        permit.setOnClickListener(v -> {
            // If the location permission has been denied and can no longer be requested,
            // redirect to settings so users can enable the location permission.
            if (!mOpenAppSettings) {
                new AlertDialog.Builder(RequestLocationPermissionActivity.this)
                        .setTitle("QLDTraffic app requires your permission")
                        .setMessage("QLDTraffic app uses your calendar and location to provide you with information " +
                                "about incidents that may affect your upcoming appointments and routes.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            // Both permissions are requested, but the result is judged on fine
                            // location alone.
                            ActivityCompat.requestPermissions(RequestLocationPermissionActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                        })
                        .show();
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_SETTINGS_ACTIVITY);
            }
        });
        // Clicking the button programmatically shows the explanation dialog as soon as the screen
        // opens.
        permit.performClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // grantResults follows the order of the request, so index 0 is fine location. An empty
            // array counts as not granted.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMainActivity();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                mOpenAppSettings = true;
            }
        }
    }
}
