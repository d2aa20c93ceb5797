/*
 * Builds a settings screen of labelled switches and keeps each one in step with where its value is
 * stored: push preferences, the spoken-notification helper, the location reporter, or keys in the
 * default SharedPreferences. Map-filter switches go through toggleMenuOption, which flips the
 * stored boolean and then asks the host activity, held as a TogglePinsListener from onAttach to
 * onDetach, to redraw the map. onViewCreated also wires buttons that push whole-screen fragments
 * through MainActivity and fills in the version, username and messaging token. The host activity
 * must implement TogglePinsListener and be a MainActivity for those buttons to work.
 */
package au.gov.priravex.tmr.traffic.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.LocationReporter;
import au.gov.priravex.tmr.traffic.data.PushReceiver;
import au.gov.priravex.tmr.traffic.data.TTSHelper;
import au.gov.priravex.tmr.traffic.fragments.debug.CitsDebugLoggerFragment;
import au.gov.priravex.tmr.traffic.util.Config;

import com.google.firebase.messaging.FirebaseMessaging;

public class SettingsFragment extends Fragment
{
    /**
     * Keys in the default SharedPreferences; code that reads them must use the same defaults as
     * setUpSettings, where reopened roads and future events fall back to false and the other map
     * keys to true.
     */
    public static final String SETTINGS_SHOW_AREA_ALERTS = "show_area_alerts";
    public static final String SETTINGS_SHOW_BRIDGES = "settings_show_bridges";
    public static final String SETTINGS_SHOW_CONGESTION = "show_congestion";
    public static final String SETTINGS_SHOW_FUTURE_EVENTS = "show_future_events";
    public static final String SETTINGS_SHOW_GOOGLE_TRAFFIC = "show_google_traffic";
    public static final String SETTINGS_SHOW_LOADING_ZONES = "show_loading_zones";
    public static final String SETTINGS_SHOW_REOPENED_ROADS = "show_reopened_roads";
    public static final String SETTINGS_SHOW_REST_AREAS = "show_rest_areas";
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private TogglePinsListener mListener;

    /**
     * Implemented by the host activity; showMapTraffic is called only for the traffic key and
     * applyMapContentFilter for every other key.
     */
    public interface TogglePinsListener
    {
        void applyMapContentFilter();
        void showMapTraffic();
    }

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    /**
     * Seeds each switch from its stored value and attaches a listener that writes changes back.
     */
    private void setUpSettings(View fragment)
    {
        final Analytics analytics = MoveCellar.getInstance(getActivity(), Analytics.class);
        final PushReceiver.PushPreferences pushPreferences = MoveCellar.getInstance(getActivity()).getInstance(PushReceiver.class).getPreferences();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Turning notifications on or off also shows or hides the notification sub-menu, since
        // updateNotificationSettingsVisibility reads this same switch.
        setUpSettingsItem(fragment.findViewById(R.id.settings_notifications), getString(R.string.notifications), pushPreferences.hasNotifications(),
                (buttonView, isChecked) -> {
                    PushReceiver pushReceiver = MoveCellar.getInstance(getActivity(), PushReceiver.class);
                    pushReceiver.setPreferences(getActivity(), pushReceiver.getPreferences().setNotifications(isChecked));
                    analytics.recordEvent("SettingsNotificationsRoute", isChecked);
                    updateNotificationSettingsVisibility(fragment);
                }
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_spoken), getString(R.string.speak_notifications), MoveCellar.getInstance(getActivity(), TTSHelper.class).isEnabled(),
                (buttonView, isChecked) -> {
                    MoveCellar.getInstance(getActivity(), TTSHelper.class).setEnabled(getActivity(), isChecked);
                    analytics.recordEvent("SettingsSpokenNotifications", isChecked);
                }
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_share_data), getString(R.string.share_my_data), MoveCellar.getInstance(getActivity(), LocationReporter.class).isEnabled(),
                (buttonView, isChecked) -> {
                    MoveCellar.getInstance(getActivity(), LocationReporter.class).setEnabled(getActivity(), isChecked);
                    analytics.recordEvent("SettingsShareData", isChecked);
                }
        );

        // The isChecked value is ignored: toggleMenuOption flips whatever is stored, which matches
        // the switch because both start from the same key and default.
        setUpSettingsItem(fragment.findViewById(R.id.settings_reopened_roads), getString(R.string.reopened_roads), sharedPreferences.getBoolean(SETTINGS_SHOW_REOPENED_ROADS, false),
            (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_REOPENED_ROADS, false)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_future_events), getString(R.string.future_events), sharedPreferences.getBoolean(SETTINGS_SHOW_FUTURE_EVENTS, false),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_FUTURE_EVENTS, false)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_area_alerts), getString(R.string.area_alerts), sharedPreferences.getBoolean(SETTINGS_SHOW_AREA_ALERTS, true),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_AREA_ALERTS, true)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_google_traffic), getString(R.string.google_traffic), sharedPreferences.getBoolean(SETTINGS_SHOW_GOOGLE_TRAFFIC, true),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_GOOGLE_TRAFFIC, true)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_point_congestion), getString(R.string.selection_congestion), sharedPreferences.getBoolean(SETTINGS_SHOW_CONGESTION, true),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_CONGESTION, true)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_bridges), getString(R.string.selection_bridge_closure), sharedPreferences.getBoolean(SETTINGS_SHOW_BRIDGES, true),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_BRIDGES, true)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_loading_zones), getString(R.string.loading_zones), sharedPreferences.getBoolean(SETTINGS_SHOW_LOADING_ZONES, true),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_LOADING_ZONES, true)
        );

        setUpSettingsItem(fragment.findViewById(R.id.settings_rest_areas), getString(R.string.rest_areas), sharedPreferences.getBoolean(SETTINGS_SHOW_REST_AREAS, true),
                (buttonView, isChecked) -> toggleMenuOption(SETTINGS_SHOW_REST_AREAS, true)
        );

        // A debug-only switch keyed by a literal string; it uses the same flip-and-refresh path as
        // the map filters.
        setUpSettingsItem(fragment.findViewById(R.id.settings_cits_config_dev), getString(R.string.display_live_api_toggle), sharedPreferences.getBoolean("cits_config_toggle", true),
            (buttonView, isChecked) -> toggleMenuOption("cits_config_toggle", true)
        );

        fragment.findViewById(R.id.settings_cits_config_dev).setVisibility(Config.isDebug() ? View.VISIBLE : View.GONE);

        // Run once after all switches are seeded so the sub-menu matches the initial notification
        // state.
        updateNotificationSettingsVisibility(fragment);
    }

    /**
     * Expects a row layout containing a text view with id text and a switch with id switch_compat.
     */
    private void setUpSettingsItem(View view, String title, boolean checked, CompoundButton.OnCheckedChangeListener listener)
    {
        ((TextView)view.findViewById(R.id.text)).setText(title);
        SwitchCompat switchCompat = view.findViewById(R.id.switch_compat);
        switchCompat.setSaveEnabled(false); // Switch state comes from preferences, not saved view state.
        switchCompat.setChecked(checked);
        // The listener is set after setChecked, so seeding the initial state does not fire it and
        // write the preference back.
        switchCompat.setOnCheckedChangeListener(listener);
    }

    /**
     * Flips the stored boolean instead of using the switch state. Example: with rest areas never
     * set, the default true is read and false is stored; the next tap reads false and stores true.
     * defaultValue must match the one used to seed the switch, or the first tap would store the
     * value the switch is leaving.
     */
    private void toggleMenuOption(String prefName, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean currentValue = prefs.getBoolean(prefName, defaultValue);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // later reads already see the new value.
        prefs.edit().putBoolean(prefName, !currentValue).apply();
        if(prefName.equals(SETTINGS_SHOW_GOOGLE_TRAFFIC)) {
            mListener.showMapTraffic();
        } else {
            mListener.applyMapContentFilter();
        }
    }

    /**
     * Shows the notification sub-menu only while the notifications switch is on; it reads the
     * switch rather than the stored preference.
     */
    private void updateNotificationSettingsVisibility(View fragment)
    {
        SwitchCompat switchCompat = fragment.findViewById(R.id.settings_notifications).findViewById(R.id.switch_compat);
        fragment.findViewById(R.id.sub_menu_notifications).setVisibility(switchCompat.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        MoveCellar moveCellar = MoveCellar.getInstance(activity);

        setUpSettings(view);

        // Close goes through the activity's back handling, so it leaves the screen the same way as
        // the system back button.
        view.findViewById(R.id.button_close).setOnClickListener(v -> getActivity().onBackPressed());

        // These buttons cast the activity to MainActivity, so they only work inside it.
        view.findViewById(R.id.notification_settings).setOnClickListener(v -> ((MainActivity) getActivity()).pushWholeScreenFragment(NotificationSettingsFragment.newInstance(), "NotifSettings"));

        view.findViewById(R.id.nationalHeavyVehicleBtn).setOnClickListener(v -> ((MainActivity) getActivity()).pushWholeScreenFragment(RestrictionSettingsFragment.newInstance(), "RestrSettings"));

        if (Config.isDebug()) {
            ((FrameLayout) view.findViewById(R.id.debugLoggerContainer)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.debugLoggerLabel)).setVisibility(View.VISIBLE);
            view.findViewById(R.id.debugLoggerBtn).setOnClickListener(v -> ((MainActivity) getActivity()).pushWholeScreenFragment(CitsDebugLoggerFragment.newInstance(), "DebugLogger"));
        }

        // These buttons are wired only when the activity is a View.OnClickListener; the place and
        // webcam buttons hand clicks straight to it, while the alert button calls provideFeedback
        // instead.
        if (activity instanceof View.OnClickListener) {

            View buttonAlertConfig = view.findViewById(R.id.button_alert_config);
            // findViewById returns null when the layout has no such view, so each button is
            // checked before use.
            if (buttonAlertConfig != null) {
                buttonAlertConfig.setOnClickListener(v -> ((MainActivity) getActivity()).provideFeedback());
            }

            View buttonPlaceConfig = view.findViewById(R.id.button_place_config );
            if (buttonPlaceConfig != null) {
                buttonPlaceConfig.setOnClickListener((View.OnClickListener) activity);
            }

            View buttonWebcamConfig = view.findViewById(R.id.button_webcam_config);
            if (buttonWebcamConfig != null) {
                buttonWebcamConfig.setOnClickListener((View.OnClickListener) activity);
            }
        }

        ((TextView)view.findViewById(R.id.version)).setText(moveCellar.getVersion());
        String username = moveCellar.getCellarUsernameForSettings();
        ((TextView)view.findViewById(R.id.username)).setText(username);
        CL.d(username);

        // The instanceof test also skips a missing view; the token arrives asynchronously and is
        // written into the view only on success.
        View firebaseToken = view.findViewById(R.id.firebase_token);
        if(firebaseToken instanceof TextView) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> ((TextView) firebaseToken).setText(token));
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement TogglePinsListener.
        mListener = (TogglePinsListener) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mListener = null;
    }
}
