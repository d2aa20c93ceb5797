/*
 * Covers the screens before the map: onboarding and its replay from settings, the location
 * permission gate, and the start-up checks for Play services, calendar and notifications.
 * Robolectric records started activities without launching them, so each test takes the intent the
 * app started through lastStarted and builds the next activity from it itself. This chains main to
 * tour to main, main to gate to main, and main to fallback. Each activity brought to resumed is
 * added to resumed, so the @After method can pause it and sign out of Firebase before the next
 * test.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import au.gov.priravex.tmr.traffic.fragments.HomeFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import host.PlayServicesHost;
import host.ReplacementServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The screens before the map: onboarding and its replay, the location gate and the start-up checks. */
public class StartJobsTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The launcher intent a home screen tap would send; tests copy it with new Intent(launcher)
     * before adding extras, so the field itself stays unchanged.
     */
    private final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    /**
     * Activities that reached resumed; any left out would keep their refresh jobs running after
     * the test.
     */
    private final List<Activity> resumed = new ArrayList<>();

    @After
    public void signOut() {
        // the paused screens stop their refresh jobs, which would otherwise run on into later tests
        for (Activity activity : resumed) {
            // Pauses each resumed activity through the instrumentation, running its onPause.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        // Sign-in state is held in the FirebaseAuth instance, so it is cleared here to keep it out
        // of later tests.
        FirebaseAuth.getInstance().signOut();
    }

    /** The first onboarding's choices are stored; the tour button in settings replays the walkthrough, which ends on the Home tab. */
    @Test
    public void onboardingIsStoredAndReplaysFromSettings() throws Exception {
        MainActivity main = startAtHome();
        resumed.add(main);
        SharedPreferences prefs = main.getCellar().getPreferences();
        // These values were written by the onboarding that startAtHome goes through.
        assertEquals(1, prefs.getInt("agreed_terms_version", -1));
        assertTrue(prefs.getBoolean("completed_tutorial", false));
        assertTrue("share anonymous data was ticked", prefs.getBoolean("location_reporting_enabled", false));
        assertEquals(1.1f, prefs.getFloat("lastAdvertisedNewFeaturesVersion", 0), 0);

        clickView(R.id.ft_settings);
        clickView(R.id.ft_tutorial);
        // The tour button finishes MainActivity and starts OnboardActivity, which the test builds
        // from the intent started last.
        assertTrue(main.isFinishing());
        OnboardActivity tour = Robolectric.buildActivity(OnboardActivity.class, lastStarted()).setup().get();
        assertTrue(tour.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnboardActivity.WalkthroughFragment);
        // Four clicks move the pager from page 0 to page 4, which is checked below.
        for (int page = 1; page < 5; page++) {
            tour.findViewById(R.id.walkthrough_next).performClick();
            idle();
        }
        assertEquals(4, ((ViewPager) tour.findViewById(R.id.onscreen_pager)).getCurrentItem());
        tour.findViewById(R.id.close_walkthrough).performClick();
        assertTrue(tour.isFinishing());

        // Closing the walkthrough starts MainActivity with the tab action.
        Intent home = lastStarted();
        assertEquals(MainActivity.LAUNCH_ACTION_TAB, home.getAction());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        resumed.add(again);
        idleUntil(() -> again.isLaidOut(), "the main screen's layout");
        assertTrue(again.getMenuFragment() instanceof HomeFragment);
        // A null action afterwards shows that the activity consumed the tab action.
        assertNull("the tab action was handled once", again.getIntent().getAction());
    }

    /** Without location the gate explains and asks; once denied for good, its button opens the app's settings, and granting there continues. */
    @Test
    public void locationGateAsksThenSendsToSettings() throws Exception {
        // This test skips startAtHome, so it sets up Firebase itself.
        FirebaseApp.initializeApp(app);
        finishedOnboarding();
        // Only create runs: without location permission MainActivity finishes at once and starts
        // the gate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        assertTrue(main.isFinishing());
        RequestLocationPermissionActivity gate = Robolectric.buildActivity(RequestLocationPermissionActivity.class, lastStarted()).setup().get();
        assertEquals(app.getString(R.string.request_to_access_location_message, app.getString(R.string.app_name)),
                ((TextView) gate.findViewById(R.id.request_to_access_location_message)).getText().toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the permission request posted by the dialog's button run.
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        // Denying both leaves the gate open, and its button now leads to the app's settings
        // instead of asking again.
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(gate.isFinishing());

        gate.findViewById(R.id.request_to_access_location_permit_button).performClick();
        // The settings screen is started for a result, so the gate regains control through
        // onActivityResult.
        Intent settings = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Permission is granted before the result arrives, and the result is RESULT_CANCELED, so
        // the gate continues by checking the permission rather than the result code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(gate).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(gate.isFinishing());
        assertEquals(MainActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    /** Without Play services the fallback screen opens (unless skipped); with them, calendar and notifications are asked for with a reason, and the answers are stored and synced. */
    @Test
    public void startUpChecksSendToFallbackOrAskForPermissions() throws Exception {
        // A fresh server in a temporary directory, so the notification choice written during this
        // test can be read back from it.
        ReplacementServer server = ReplacementServer.start(Files.createTempDirectory("start-checks").toFile());
        FirebaseApp.initializeApp(app);
        finishedOnboarding();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlayServicesHost.setAvailability(ConnectionResult.SERVICE_MISSING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        assertTrue(main.isFinishing());
        assertEquals(FallbackActivity.class.getName(), lastStarted().getComponent().getClassName());
        // With the skip extra MainActivity still finishes but starts nothing, which lastStarted
        // returning null confirms.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(launcher).putExtra(MainActivity.EXTRA_BOOL_SKIP_FALLBACK, true)).create().get();
        assertTrue(main.isFinishing());
        assertNull(lastStarted());

        PlayServicesHost.setAvailability(ConnectionResult.SUCCESS);
        // Asking for a rationale makes the app show the reason dialog before requesting the
        // permissions.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        // setup runs MainActivity through create, start and resume.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        resumed.add(started);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) reason.findViewById(android.R.id.message)).getText().toString();
        assertEquals(app.getString(R.string.reason_permission, app.getString(R.string.app_name)), message);
        assertTrue(message, message.contains("calendar") && message.contains("notifications"));
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(started).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        started.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The default true means a false here can only come from the app writing the denial.
        assertFalse(started.getCellar().getPreferences().getBoolean("show_calendar_events", true));
        idleUntil(() -> {
            try {
                // The stored file maps devices to their settings; only the first device's entry is
                // checked.
                Map<?, ?> devices = (Map<?, ?>) server.read("push_preferences.json");
                return devices != null && Boolean.FALSE.equals(((Map<?, ?>) devices.values().iterator().next()).get("receive_notifications"));
            } catch (java.io.IOException e) {
                // An IOException, such as the file not existing yet, counts as not synced yet, so
                // the wait continues.
                return false;
            }
        }, "the notification choice on the server");
        // The traffic channel exists even though notifications were denied.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("traffic"));
    }

    /** A user who went through onboarding before. */
    private void finishedOnboarding() {
        // commit writes synchronously, so the values are in place before MainActivity is built.
        MoveCellar.getInstance(app).getPreferences().edit().putInt("agreed_terms_version", 1).putBoolean("completed_tutorial", true).commit();
    }

    /** The activity the app started last (the earlier ones are dropped), or null. */
    private Intent lastStarted() {
        // Runs pending main-looper tasks first, so starts posted by the app have happened.
        idle();
        Intent last = shadowOf(app).getNextStartedActivity();
        // Clearing the queue means the next call sees only activities started after this one; with
        // none started it returns null.
        shadowOf(app).clearNextStartedActivities();
        return last;
    }
}
