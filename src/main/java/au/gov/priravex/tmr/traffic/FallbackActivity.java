package au.gov.priravex.tmr.traffic;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Opened by MainActivity when Google Play services is missing or out of date. It offers Play
 * services' own fix and, once services are available, starts MainActivity again with
 * EXTRA_BOOL_SKIP_FALLBACK set, so the two screens cannot open each other in a loop.
 */
public class FallbackActivity extends FragmentActivity {

    private static final int REQUEST_RESOLVE = 1;

    private Dialog dialog;

    @Override
    protected void onResume() {
        super.onResume();

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_BOOL_SKIP_FALLBACK, true));
            finish();
        } else if (dialog == null) {
            // Errors the user cannot fix get no dialog; the error is shown as text instead.
            dialog = availability.getErrorDialog(this, code, REQUEST_RESOLVE, d -> finish());
            if (dialog != null) {
                dialog.show();
            } else {
                TextView text = new TextView(this);
                text.setText(availability.getErrorString(code));
                setContentView(text);
            }
        }
    }
}
