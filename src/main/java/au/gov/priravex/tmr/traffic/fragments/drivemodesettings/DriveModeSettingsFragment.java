package au.gov.priravex.tmr.traffic.fragments.drivemodesettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment displays all the CITS alert types available and allows user
 * to choice which alert they receive in drive mode
 */
public class DriveModeSettingsFragment extends Fragment implements OnItemClickListener {

	public static final String TAG = "DriveModeSettingsFragment";
	private RecyclerView mRecyclerView;
	private SharedPreferences defaultPrefs;

	public static DriveModeSettingsFragment newInstance () {
		return new DriveModeSettingsFragment();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drive_mode_settings, container, false);

		view.findViewById(R.id.fragment_drive_mode_settings_close).setOnClickListener(v -> closeSettingsFragment());
		// Must be set before loadDataAndUpdateUI, which reads these preferences to build the rows.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final TextView DONE = view.findViewById(R.id.done_drive_mode_settings);
		// closes settings fragment
		DONE.setOnClickListener(v -> saveDriveModeSettings());
		mRecyclerView = view.findViewById(R.id.my_recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

		loadDataAndUpdateUI();

		return view;
	}

	/**
	 * The stored value is flipped here rather than taken from the row. Its default must stay true,
	 * as in fetchCitsInfo, or a never-set alert shown as on would be stored as on again.
	 */
	@Override
	public void onItemClick (CitsAlert alert) {
		// fetching item's onOff state from preferences
		boolean isChecked = defaultPrefs.getBoolean(alert.name(), true);
		// inverting user's selection state, selected <--> not selected
		defaultPrefs.edit().putBoolean(alert.name(), !isChecked).apply();
		// rebuild the rows from the saved states so rebound rows show the new selection
		mRecyclerView.swapAdapter(new DriveModeSettingsAdapter(setupCitsIncidents(), this), false);

		// notify analytics that a type of CITS has been activated or deactivated
		Analytics analytics = MoveCellar.getInstance(getContext(), Analytics.class);
		// The event text is the enum name plus the new state, e.g. "Hazard Off" after turning
		// Hazard off.
		analytics.recordCitsEvent(alert.name() + " " + (!isChecked ? "On" : "Off"));
	}

	private void closeSettingsFragment () {
		getActivity().onBackPressed();
	}

	/**
	 * Each click is already saved with apply(), so Done only closes the screen, the same as the
	 * close button.
	 */
	private void saveDriveModeSettings () {
		getActivity().onBackPressed();
	}

	private void loadDataAndUpdateUI () {
		DriveModeSettingsAdapter myModeSettingsAdapter = new DriveModeSettingsAdapter(setupCitsIncidents(), this);
		mRecyclerView.setAdapter(myModeSettingsAdapter);
	}

	/**
	 * fetches and return CitAlert info
	 *
	 * @param alert CITS enum
	 *
	 * @return {@link Pair}
	 * @see Pair
	 */
	private Pair<CitsAlert, Boolean> fetchCitsInfo (CitsAlert alert) {
		// Alerts never toggled default to on. Keys are the enum names, so renaming a constant
		// loses its saved choice.
		return new Pair<>(alert, defaultPrefs.getBoolean(alert.name(), true));
	}

	/**
	 * fills a list with CITS data,
	 *
	 * @return ArrayList with linked information
	 * @see Pair
	 */
	private ArrayList<Pair<CitsAlert, Boolean>> setupCitsIncidents () {
		// This order is the row order on screen, and only these eleven types can be switched here.
		// The copy into an ArrayList matches the adapter's parameter type, since Arrays.asList
		// returns a fixed-size List.
		return new ArrayList<>(Arrays.asList(
			// Flooded Road
			fetchCitsInfo(CitsAlert.FloodedRoad),
			// Congestion
			fetchCitsInfo(CitsAlert.Congestion1),
			// Hazard
			fetchCitsInfo(CitsAlert.Hazard),
			// Intersection Approach
			fetchCitsInfo(CitsAlert.IntersectionApproach1),
			// Overtaking Lane
			fetchCitsInfo(CitsAlert.OvertakingLane1),
			// Rest Area
			fetchCitsInfo(CitsAlert.RestArea1),
			// Curve Warning
			fetchCitsInfo(CitsAlert.CurveWarning1),
			// School Zone
			fetchCitsInfo(CitsAlert.SchoolZone1),
			// Crash
			fetchCitsInfo(CitsAlert.Crash),
			// Special Event
			fetchCitsInfo(CitsAlert.SpecialEvent),
			// Road Works
			fetchCitsInfo(CitsAlert.Roadworks1)));
	}
}
