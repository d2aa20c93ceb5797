/*
 * Shows a screen of switches, one per map restriction layer, each backed by a boolean in the app's
 * default shared preferences. When the view is created, each switch gets a label, its stored value
 * (or a per-key default: true for the first six rows set up, false for the other seven) and a
 * listener. When a switch changes, its stored boolean is flipped, then the host activity is asked
 * to reapply its map content filter. The host is held as a pin-toggle listener only between
 * onAttach and onDetach.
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
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.R;

public class RestrictionSettingsFragment extends Fragment {
    public static final String TAG = "RestrSettings";
    /**
     * Preference keys. Each value is a boolean read with getBoolean when the screen is built and
     * negated by toggleMenuOption when its switch changes.
     */
    public static final String SETTINGS_SHOW_RESTRICTIONS_HML_NATIONAL_HIGHWAYS = "settings_show_restrictions_hml_national_highways";
    public static final String SETTINGS_SHOW_RESTRICTIONS_NO_ROAD_TRAINS_OR_BDOUBLES = "settings_show_restrictions_no_road_trains_or_bdoubles";
    public static final String SETTINGS_SHOW_RESTRICTIONS_HML_OTHER_DECLARED_ROADS = "settings_show_restrictions_hml_other_declared_roads";
    public static final String SETTINGS_SHOW_RESTRICTIONS_HML_LOCAL_AUTHORITY_ROADS = "settings_show_restrictions_hml_local_authority_roads";
    public static final String SETTINGS_SHOW_RESTRICTIONS_23METRE_BDOUBLES_ONLY = "settings_show_restrictions_23metre_bdoubles_only";
    public static final String SETTINGS_SHOW_RESTRICTIONS_25METRE_BDOUBLES_AND_LOWER = "settings_show_restrictions_25metre_bdoubles_and_lower";
    public static final String SETTINGS_SHOW_RESTRICTIONS_TYPE1_ROAD_TRAINS_AND_LOWER = "settings_show_restrictions_type1_road_trains_and_lower";
    public static final String SETTINGS_SHOW_RESTRICTIONS_TYPE2_ROAD_TRAINS_AND_LOWER = "settings_show_restrictions_type2_road_trains_and_lower";
    public static final String SETTINGS_SHOW_RESTRICTIONS_APPROVED_2BPBS_ROUTE = "settings_show_restrictions_approved_2bpbs_route";
    public static final String SETTINGS_SHOW_RESTRICTIONS_ASSESSED_2BPBS_ROUTE = "settings_show_restrictions_assessed_2bpbs_route";
    public static final String SETTINGS_SHOW_RESTRICTIONS_ASSESSED_3BPBS_ROUTE = "settings_show_restrictions_assessed_3bpbs_route";
    public static final String SETTINGS_SHOW_RESTRICTIONS_ASSESSED_4BPBS_ROUTE = "settings_show_restrictions_assessed_4bpbs_route";
    public static final String SETTINGS_SHOW_RESTRICTIONS_QUADAXLE_SEMITRAILERS = "settings_show_restrictions_quadaxle_semitrailers";

    /**
     * Host activity seen as a TogglePinsListener. It is null before onAttach and after onDetach,
     * so every use must check it, as toggleMenuOption does.
     */
    private SettingsFragment.TogglePinsListener mListener;

    public static RestrictionSettingsFragment newInstance() {
        return new RestrictionSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host activity, not the passed context. An activity that does not implement
        // TogglePinsListener makes this throw ClassCastException as soon as the fragment attaches.
        mListener = (SettingsFragment.TogglePinsListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.restrictionsettings, container, false);

        View backButton = fragmentView.findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> getActivity().onBackPressed());

        setUpRestrictionToggles(fragmentView);

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here means a late preference change cannot call back into an
        // activity the fragment has left.
        mListener = null;
    }

    private void setUpRestrictionToggle(View toggle, String title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        ((TextView) toggle.findViewById(R.id.toggleText)).setText(title);
        SwitchCompat toggleVal = (SwitchCompat) toggle.findViewById(R.id.toggleVal);
        // Every switch shares one view id, so its state is always read from the preferences.
        toggleVal.setSaveEnabled(false);
        // The checked state is set before the listener is attached, so showing the stored value
        // does not fire the listener and flip the preference.
        toggleVal.setChecked(checked);
        toggleVal.setOnCheckedChangeListener(listener);
    }

    /**
     * Each row reads its shown state with the same default that its listener later passes to
     * toggleMenuOption. Keeping the two defaults equal for a key makes the first change of an
     * unset key store the value the switch now shows. Example: type 1 road trains is unset, so it
     * reads false and the switch shows off. The user turns it on, toggleMenuOption reads false
     * again and stores true.
     */
    private void setUpRestrictionToggles(View fragmentView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener ignores isChecked and negates the stored value instead. The switch and the
        // preference stay in step only while every change to this key goes through this listener.
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_hmlNational), getString(R.string.restriction_10), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_HML_NATIONAL_HIGHWAYS, true), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_HML_NATIONAL_HIGHWAYS, true);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_noHMPB), getString(R.string.restriction_12), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_NO_ROAD_TRAINS_OR_BDOUBLES, true), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_NO_ROAD_TRAINS_OR_BDOUBLES, true);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_hpmvOther), getString(R.string.restriction_11), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_HML_OTHER_DECLARED_ROADS, true), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_HML_OTHER_DECLARED_ROADS, true);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_hpmvLocal), getString(R.string.restriction_9), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_HML_LOCAL_AUTHORITY_ROADS, true), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_HML_LOCAL_AUTHORITY_ROADS, true);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_23mBDouble), getString(R.string.restriction_3), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_23METRE_BDOUBLES_ONLY, true), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_23METRE_BDOUBLES_ONLY, true);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_25mBDouble), getString(R.string.restriction_4), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_25METRE_BDOUBLES_AND_LOWER, true), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_25METRE_BDOUBLES_AND_LOWER, true);
        }));
        // From here the defaults are false, so these switches start off when no value is stored
        // for their key.
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_type1RoadTrains), getString(R.string.restriction_14), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_TYPE1_ROAD_TRAINS_AND_LOWER, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_TYPE1_ROAD_TRAINS_AND_LOWER, false);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_type2RoadTrains), getString(R.string.restriction_15), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_TYPE2_ROAD_TRAINS_AND_LOWER, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_TYPE2_ROAD_TRAINS_AND_LOWER, false);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_2bfull), getString(R.string.restriction_1), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_APPROVED_2BPBS_ROUTE, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_APPROVED_2BPBS_ROUTE, false);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_2b), getString(R.string.restriction_2), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_ASSESSED_2BPBS_ROUTE, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_ASSESSED_2BPBS_ROUTE, false);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_3b), getString(R.string.restriction_5), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_ASSESSED_3BPBS_ROUTE, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_ASSESSED_3BPBS_ROUTE, false);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_4b), getString(R.string.restriction_6), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_ASSESSED_4BPBS_ROUTE, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_ASSESSED_4BPBS_ROUTE, false);
        }));
        setUpRestrictionToggle(fragmentView.findViewById(R.id.switch_4axlesemis), getString(R.string.restriction_13), prefs.getBoolean(SETTINGS_SHOW_RESTRICTIONS_QUADAXLE_SEMITRAILERS, false), ((buttonView, isChecked) -> {
            toggleMenuOption(SETTINGS_SHOW_RESTRICTIONS_QUADAXLE_SEMITRAILERS, false);
        }));
    }

    /**
     * Flips rather than sets: it reads the current value, falling back to defaultValue when the
     * key is unset, and writes the opposite.
     */
    private void toggleMenuOption(String prefsText, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean showRestriction = prefs.getBoolean(prefsText, defaultValue);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the map filter called below already reads the new value.
        prefs.edit().putBoolean(prefsText, !showRestriction).apply();

        // mListener is cleared in onDetach. The check skips the map refresh when no activity is
        // attached, but the preference change above is still kept.
        if (mListener != null) {
            mListener.applyMapContentFilter();
        }
    }
}
